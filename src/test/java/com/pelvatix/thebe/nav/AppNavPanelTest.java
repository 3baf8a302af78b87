package com.pelvatix.thebe.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvatix.host.Phone;
import com.pelvatix.myservices.ui.MyServicesActivity;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.BehindTheGates;
import com.pelvatix.standin.PersonaServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppNavPanelTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone(app);
    private PersonaServer.Device device;

    @After
    public void closeScreens() {
        phone.closeAll();
    }

    @Before
    public void signInWithAFreshPanel() throws Exception {
        device = BehindTheGates.signIn(phone, "nina");
        device.portrait = new String[][] { { "1" } };
        // the panel's caches and state are static: a new process starts with them empty and closed
        for (String cache : new String[] { "sNavGroups", "sPkgVersions" }) {
            Field field = AppNavPanel.class.getDeclaredField(cache);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field expanded = com.pelvatix.unity.NavigationPanel.class.getDeclaredField("expanded");
        expanded.setAccessible(true);
        // Also static, so it is reset to make the panel start closed.
        expanded.set(null, false);
    }

    /**
     * Registers the package with the given version code, which the panel compares with the app
     * version in the dashboard answer.
     */
    private static void install(Application app, String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private Activity openPanel() throws Exception {
        Activity dash = BehindTheGates.openDashboard(phone);
        // Clicking the home menu item opens the panel; the assertion fails if the dashboard did
        // not handle it.
        assertTrue(shadowOf(dash).clickMenuItem(android.R.id.home));
        return dash;
    }

    /**
     * Collects texts depth-first in tree order; only each TextView's own visibility is checked,
     * not its parents'.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    /**
     * Finds the TextView whose text equals the title, then climbs parents to the nearest
     * RelativeLayout, which is taken as the item row holding its icon, subtext and status views.
     */
    private static View itemShowing(View panel, String title) {
        if (panel instanceof TextView && title.equals(((TextView) panel).getText().toString())) {
            View item = panel;
            while (!(item instanceof android.widget.RelativeLayout))
                item = (View) item.getParent();
            return item;
        }
        if (panel instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) panel).getChildCount(); i++) {
                View found = itemShowing(((ViewGroup) panel).getChildAt(i), title);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void theDashboardsNavGroupsFillThePanelAndAnItemOpensItsScreen() throws Exception {
        Activity dash = openPanel();
        // The panel is looked up by its fixed view id.
        View panel = dash.getWindow().getDecorView().findViewById(12301992);
        assertNotNull(panel);
        List<String> shown = texts(panel, new ArrayList<String>());
        assertEquals("My Home", shown.get(0));
        assertTrue(shown.containsAll(java.util.Arrays.asList("Home", "Email", "Voice Mail", "Notifications",
                "My Account", "My Services", "View My Bill", "Support", "Settings", "Verizon Applications")));
        // The account group must come before the applications group.
        assertTrue(shown.indexOf("My Account") < shown.indexOf("Verizon Applications"));
        // an icon the app does not bundle comes from the answer's imagebaseuri
        final ImageView home = (ImageView) itemShowing(panel, "Home").findViewById(R.id.nav_item_icon);
        assertEquals(PersonaServer.BASE + "/persona/images/nav_home.png", home.getTag());
        // The icon loads asynchronously, so the pump runs until a drawable is set, within the
        // 10000 limit.
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.getDrawable() != null;
            }
        }, 10000));

        assertTrue(phone.tap("My Services"));
        assertEquals(MyServicesActivity.class, phone.settle().getClass());
        assertEquals("My Services", phone.current().getTitle().toString());
    }

    @Test
    public void appItemsShowWhetherTheAppIsInstalledUpToDateOrMissing() throws Exception {
        // App 0 is served at version 3 but installed at 2, so it must show "Update Available" with
        // the status icon; app 1 installed at 2 must show "Installed" with the icon gone.
        device.apps.get(0).version = 3;
        install(app, device.apps.get(0).appId, 2);
        install(app, device.apps.get(1).appId, 2);
        Activity dash = openPanel();
        View panel = dash.getWindow().getDecorView().findViewById(12301992);

        View outdated = itemShowing(panel, "Remote Control");
        assertEquals("Update Available", ((TextView) outdated.findViewById(R.id.nav_item_subtext)).getText().toString());
        assertEquals(View.VISIBLE, outdated.findViewById(R.id.nav_status_icon).getVisibility());
        View current = itemShowing(panel, "Home Monitor");
        assertEquals("Installed", ((TextView) current.findViewById(R.id.nav_item_subtext)).getText().toString());
        assertEquals(View.GONE, current.findViewById(R.id.nav_status_icon).getVisibility());
    }

    @Test
    public void aMissingAppShowsItsDescriptionAndATapOpensItsStorePage() throws Exception {
        Activity dash = openPanel();
        // Nothing is installed in this test, so Home Monitor is a missing app and its subtext is
        // the description instead of a status.
        View missing = itemShowing(dash.getWindow().getDecorView().findViewById(12301992), "Home Monitor");
        assertEquals("Watch your home cameras", ((TextView) missing.findViewById(R.id.nav_item_subtext)).getText().toString());
        assertEquals(View.VISIBLE, missing.findViewById(R.id.nav_status_icon).getVisibility());

        assertTrue(missing.performClick());
        // A tap on a missing app starts a market details intent for the app's package id.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.pelvatix.homemonitor", store.getDataString());
    }
}
