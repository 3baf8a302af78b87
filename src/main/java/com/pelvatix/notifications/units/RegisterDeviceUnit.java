/*
 * Registers the device through Registrar, but only when it is not already registered.
 */
package com.pelvatix.notifications.units;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.pushed.api.Registrar;

public class RegisterDeviceUnit extends BaseTaskUnit {
    @Override
    public void doWork(Context context, Uri uri, Bundle flags) throws Exception {
        try{
            if(!Registrar.isRegistered(context)) {
                Registrar.registerDevice(context);
            }
        }catch(Exception e) {
        	e.printStackTrace();
            // Rethrows after printing, so the failure still reaches the caller of doWork.
            throw e;
        }
    }
}
