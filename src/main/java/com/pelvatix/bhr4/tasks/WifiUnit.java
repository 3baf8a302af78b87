/*
 * Syncs Wifi rows from Bhr4Facade and forwards queued Wifi updates, the only command it sends.
 */
package com.pelvatix.bhr4.tasks;

import android.content.Context;

import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.models.Wifi;
import com.pelvatix.bhr4.services.Bhr4Facade;

import java.util.List;

public class WifiUnit extends SyncUnit<Wifi> {

    public WifiUnit() {
        super(Wifi.class);
    }

    @Override
    protected List<Wifi> getRemoteItems(Context context) throws Exception {
        return Bhr4Facade.get().getWifis();
    }

    @Override
    protected void doRemoteUpdate(Wifi wifi) throws Exception {
        // The sleep runs on the sync thread after every update, so three queued updates hold back
        // the following pull by about sixty seconds.
        Bhr4Facade.get().updateWifi(wifi);
        // delay further processing after a wifi update
        Thread.sleep(Bhr4Contracts.BHR4_WIFI_UPDATE_DELAY);
    }
}
