/*
 * Covers the app's start from the launcher. The first run shows the EULA screen (AppSolver),
 * accepting it passes through PersonaActivity to UpgradeActivity, and later starts skip the EULA.
 * Other tests check that declining, or going back from the splash, opens nothing, that a saved
 * environment file does not move this build off prod, and that RequestManager refuses an unknown
 * internal link. phone.opened records the activity classes opened, so tests clear it before the
 * part they check.
 */
package com.pelvatix.thebe.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.host.Phone;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.TaskStatusListener;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.ui.PersonaActivity;
import com.pelvatix.thebe.util.AppSolver;
import com.pelvatix.thebe.util.AppTaskContract;
import com.pelvatix.upgrade.ui.UpgradeActivity;
import com.pelvatix.util.ConfigManager;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    @Test
    public void firstStartAsksForTheEulaOnceAndEndsOnTheUpgradeScreen() throws Exception {
        phone.open(phone.launcherIntent());
        Activity solver = phone.settle();
        assertEquals(AppSolver.class, solver.getClass());
        solver.findViewById(R.id.btnAccept).performClick();
        assertEquals(UpgradeActivity.class, phone.settle().getClass());
        assertTrue(phone.opened.contains(PersonaActivity.class));

        phone.opened.clear();
        phone.open(phone.launcherIntent());
        assertEquals(UpgradeActivity.class, phone.settle().getClass());
        // Acceptance is remembered, so the second start goes straight on without the EULA.
        assertFalse(phone.opened.contains(AppSolver.class));
    }

    @Test
    public void anEnvironmentFileOnSharedStorageLeavesThisBuildOnProd() throws Exception {
        ArrayList<ConfigManager.EnvItem> items = new ArrayList<ConfigManager.EnvItem>();
        items.add(new ConfigManager.EnvItem(phone.app.getPackageName(), "dev"));
        // An environment entry naming "dev" for this package is saved, yet the name read back must
        // still be "prod".
        ConfigManager.saveEnvironments(items);
        assertEquals("prod", ConfigManager.getEnvironmentName(phone.app.getPackageName()));
    }

    @Test
    public void decliningTheEulaClosesTheApp() throws Exception {
        phone.open(phone.launcherIntent());
        phone.settle().onBackPressed();
        // Going back on the EULA leaves no screen, which settle() reports as null.
        assertEquals(null, phone.settle());
        assertFalse(phone.opened.contains(PersonaActivity.class));
    }

    @Test
    public void leavingTheSplashScreenBeforeItMovesOnOpensNothing() throws Exception {
        phone.open(phone.launcherIntent());
        phone.settle().findViewById(R.id.btnAccept).performClick();
        assertEquals(UpgradeActivity.class, phone.settle().getClass());
        // First run completed, so the next start shows the splash rather than the EULA.
        phone.closeAll();

        phone.opened.clear();
        final boolean[] started = { false };
        TaskStatusListener startup = new TaskStatusListener() {
            @Override
            public void onSuccess(Bundle data) {
                started[0] = true;
            }
        };
        // The listener only sets a flag when the startup task succeeds, marking the point after
        // which the splash would move on.
        TaskManager.registerListener(AppTaskContract.TASK_APP_STARTUP, startup);
        final Activity splash = phone.open(phone.launcherIntent());
        assertEquals(StartUpActivity.class, splash.getClass());
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return started[0];
            }
        }, 20000));
        // Unregistered so the flag-setting listener does not outlive this test.
        TaskManager.unregisterListener(startup);
        // the splash waits a second before it moves on; the user goes back before that
        splash.onBackPressed();
        // Going back before the delay ends must leave nothing open and never reach
        // PersonaActivity.
        assertEquals(null, phone.settle());
        assertFalse(phone.opened.contains(PersonaActivity.class));
    }

    @Test
    public void anUnknownLinkIsRefused() throws Exception {
        try {
            // Routing an unmapped internal link must throw MappingNotFoundException naming the
            // path; reaching fail() means it was routed.
            RequestManager.route(phone.app, new Intent(Intent.ACTION_VIEW, Uri.parse("app_internal://com.pelvatix.thebe/nosuchscreen")));
            fail();
        } catch (RequestManager.MappingNotFoundException expected) {
            assertTrue(expected.getMessage().contains("com.pelvatix.thebe/nosuchscreen"));
        }
    }
}
