package com.pelvatix.util.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvatix.host.Phone;
import com.pelvatix.standin.StandIns;
import com.pelvatix.util.apps.AppItem;
import com.pelvatix.util.apps.AppListWorker;
import com.pelvatix.util.upgrade.AppUpgradeItem.AppUpgradeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpgradeManagerTest {

    @Test
    public void theAppListWorkerStoresTheFamilysAppsAndTheUpgradeOnOffer() throws Exception {
        StandIns.startAll();
        Application app = RuntimeEnvironment.getApplication();
        // The Phone is used only for its pump, which drives the asynchronous work below.
        Phone phone = new Phone(app);
        // installed from Amazon's store, so the feed links to that store
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");

        // The worker runs asynchronously, so the flag is polled and runUntil's result is asserted.
        AppUpgradeManager.launchAppListWorker(app);
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppUpgradeManager.checkIfUpgradeAvailable();
            }
        }, 20000));
        // the installed version 1 stays supported; version 2 is on offer
        AppUpgradeItem upgrade = AppUpgradeManager.retrieveAppUpgradeInformation(app);
        assertEquals(AppUpgradeType.AppUpgradeType_OptionalUpgrade, upgrade.getUpgradeType());
        assertEquals("Version 2 of com.pelvatix.oxygen is available.", upgrade.getUpgradeMsg());
        // The store URL follows the installer package set above.
        assertEquals("amzn://apps/android?p=com.pelvatix.oxygen", upgrade.getStoreUrl());

        // a later worker reads the app list the first one kept: this app first, then the others by title
        final AppListWorker reader = new AppListWorker(app);
        // A second worker is started, and the test waits until its list is non-empty before
        // reading it.
        reader.execute();
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !reader.getMyAppList().isEmpty();
            }
        }, 20000));
        List<String> ids = new ArrayList<String>();
        for (AppItem item : reader.getMyAppList())
            ids.add(item.appId);
        // The expected order is this app's id first, then the other two apps.
        assertEquals(Arrays.asList("com.pelvatix.oxygen", "com.pelvatix.remote", "com.pelvatix.homemonitor"), ids);
    }
}
