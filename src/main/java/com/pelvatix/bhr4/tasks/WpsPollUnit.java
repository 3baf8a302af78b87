/*
 * Reads WPS info from Bhr4Facade and writes the pairing status into the extras Bundle under
 * WPS_PAIRING_STATUS, plus the device string under WPS_MAC_ID when there is one. DeviceUnit reads
 * the same status key to decide whether to sync.
 */
package com.pelvatix.bhr4.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.bhr4.models.Wps;
import com.pelvatix.bhr4.services.Bhr4Facade;
import com.pelvatix.jibe.BaseTaskUnit;

public class WpsPollUnit extends BaseTaskUnit{

    public static final String WPS_PAIRING_STATUS = "com.pelvatix.bhr4.tasks.WpsPollUnit.WPS_PAIRING_STATUS";
    public static final String WPS_MAC_ID = "com.pelvatix.bhr4.tasks.WpsPollUnit.WPS_MAC_ID";

    @Override
    public String getLastRunCacheKey(Context context, Uri contentUri, Bundle extras) {
        return "";
    }

    @Override
    public boolean shouldDoWork(Context context, Uri contentUri, Bundle extras, Long millisSinceLastRun)
            throws Exception {
        return true;
    }

    @Override
    public void doWork(Context context, Uri contentUri, Bundle extras) throws Exception {

        Wps item = Bhr4Facade.get().getWPSInfo();
        // The status is always written and replaces any earlier value, so the Bundle holds only
        // the latest poll.
        extras.putInt(WPS_PAIRING_STATUS, item.lastStatus);

        // Status 4 is kept only with a non-empty device. For example, lastStatus 4 with an empty
        // device leaves status 2 and no new MAC entry, so DeviceUnit then skips its sync.
        if(item.lastStatus == Wps.WPS_PAIRING_STATUS_SUCCESS){
            if(!item.device.isEmpty()){
                extras.putString(WPS_MAC_ID, item.device);
            } else {
                // no paired device reported, so report status 2 instead
                extras.putInt(WPS_PAIRING_STATUS, Wps.WPS_PAIRING_STATUS_PAIRING);
            }

        }
    }
}
