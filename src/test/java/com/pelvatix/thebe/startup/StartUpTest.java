package com.pelvatix.thebe.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.ui.PersonaActivity;
import com.pelvatix.thebe.util.AppSolver;
import com.pelvatix.upgrade.ui.UpgradeActivity;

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
        assertFalse(phone.opened.contains(AppSolver.class));
    }

    @Test
    public void decliningTheEulaClosesTheApp() throws Exception {
        phone.open(phone.launcherIntent());
        phone.settle().onBackPressed();
        assertEquals(null, phone.settle());
        assertFalse(phone.opened.contains(PersonaActivity.class));
    }

    @Test
    public void anUnknownLinkIsRefused() throws Exception {
        try {
            RequestManager.route(phone.app, new Intent(Intent.ACTION_VIEW, Uri.parse("app_internal://com.pelvatix.thebe/nosuchscreen")));
            fail();
        } catch (RequestManager.MappingNotFoundException expected) {
            assertTrue(expected.getMessage().contains("com.pelvatix.thebe/nosuchscreen"));
        }
    }
}
