/*
 * Unregisters the device through Registrar with no prior check. Any exception passes to the
 * caller.
 */
package com.pelvatix.notifications.units;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.pushed.api.Registrar;

public class UnregisterDeviceUnit extends BaseTaskUnit {
    @Override
    public void doWork(Context context, Uri uri, Bundle flags) throws Exception {
        Registrar.unregisterDevice(context);
    }
}
