/*
 * Keeps local Device rows in step with the list from Bhr4Facade and sends queued Device updates to
 * it. The normal SyncUnit cycle runs only when the extras hold no WPS pairing status, or hold
 * status 4. In the second case it first waits five seconds.
 */
package com.pelvatix.bhr4.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.bhr4.models.Device;
import com.pelvatix.bhr4.models.Wps;
import com.pelvatix.bhr4.services.Bhr4Facade;

import java.util.List;

public class DeviceUnit extends SyncUnit<Device> {

    public DeviceUnit() {
        super(Device.class);
    }

    @Override
    protected List<Device> getRemoteItems(Context context) throws Exception {
        return Bhr4Facade.get().getDevices();
    }

    @Override
    public void doWork(Context context, Uri contentUri, Bundle extras) throws Exception {

        // Any other status in the extras skips the whole run, so queued Device operations also
        // stay pending until a later run.
        if(!extras.containsKey(WpsPollUnit.WPS_PAIRING_STATUS) || extras.getInt(WpsPollUnit.WPS_PAIRING_STATUS) == Wps.WPS_PAIRING_STATUS_SUCCESS){

            if(extras.containsKey(WpsPollUnit.WPS_PAIRING_STATUS) && extras.getInt(WpsPollUnit.WPS_PAIRING_STATUS) == Wps.WPS_PAIRING_STATUS_SUCCESS){
                // wait before syncing after a WPS pairing status of 4
                Thread.sleep(5000);
            }

            super.doWork(context, contentUri, extras);
        }
    }

    @Override
    protected void doRemoteUpdate(Device device) throws Exception {
        Bhr4Facade.get().updateDevice(device);
    }

}
