package com.pelvatix.bhr4;

import static com.pelvatix.bhr4.RouterHome.dashboard;
import static com.pelvatix.bhr4.RouterHome.router;
import static com.pelvatix.bhr4.RouterHome.tap;
import static com.pelvatix.bhr4.RouterHome.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.pelvatix.bhr4.device.DeviceActivity;
import com.pelvatix.bhr4.models.Router;
import com.pelvatix.host.Phone;
import com.pelvatix.standin.RouterServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RouterDashboardTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = RouterHome.phone(RuntimeEnvironment.getApplication());
    }

    @Test
    public void theDashboardShowsTheRoutersDevicesAndGuestWifiAndOpensItsParts() throws Exception {
        router().addDevice("Printer", 1, true);
        router().get(RouterServer.WIFI, "guest1").addProperty("enabled", true);

        Activity main = dashboard(phone);

        assertEquals(MainActivity.class, main.getClass());
        assertEquals("6 Enabled Devices", text(main, R.id.deviceCount));
        assertEquals("Guest Wi-Fi Enabled", text(main, R.id.guestNetworkStatus));
        // The sync stores the router's serial number in the local Router table.
        assertEquals(router().serial, new com.pelvatix.activeandroid.query.Select().from(Router.class).<Router>executeSingle().serialNumber);
        assertEquals(DeviceActivity.class, tap(phone, "Devices & Parental Controls").getClass());
    }

    @Test
    public void theIntroShowsOnTheFirstVisitOnlyAndItsLastPageCloses() throws Exception {
        // Clearing the preferences removes the INTRO_SHOWN flag that RouterHome.phone set, so this
        // visit counts as the first.
        phone.app.getSharedPreferences("com.pelvatix.bhr4.PREFKEY", 0).edit().clear().commit();
        Activity intro = dashboard(phone);
        assertEquals(Bhr4InfoActivity.class, intro.getClass());
        assertEquals("About My Router", intro.getTitle().toString());

        // Each intro page has a tagged view; tapping the first moves the pager to page 1, and
        // tapping the second closes the intro on the dashboard.
        intro.findViewById(R.id.viewpager).findViewWithTag("bhr4_intro_1").performClick();
        assertEquals(1, ((ViewPager) intro.findViewById(R.id.viewpager)).getCurrentItem());
        intro.findViewById(R.id.viewpager).findViewWithTag("bhr4_intro_2").performClick();
        assertEquals(MainActivity.class, phone.settle().getClass());

        // Only screens opened from here on are recorded, so the second visit can be checked on its
        // own.
        phone.opened.clear();
        dashboard(phone);
        assertFalse(phone.opened.contains(Bhr4InfoActivity.class));
    }

    @Test
    public void anUnreachableRouterLeavesTheDashboardSayingSo() throws Exception {
        router().unreachable = true;
        Activity main = dashboard(phone);
        // The last error kept by whileTask during the sync carries the router API message.
        assertEquals(phone.app.getString(R.string.bhr4_router_api_error), RouterHome.errors.get(RouterHome.errors.size() - 1).getMessage());

        phone.opened.clear();
        tap(phone, "Gateway Settings");
        assertEquals(main, phone.current());
        assertEquals(phone.app.getString(R.string.bhr4_router_services_api_error), ShadowToast.getTextOfLatestToast());
        // The tap shows a toast and leaves the dashboard where it was, opening nothing.
        assertTrue(phone.opened.isEmpty());
    }
}
