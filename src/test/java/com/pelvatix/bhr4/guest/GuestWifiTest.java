/*
 * Tests the guest Wi-Fi screens: turning basic guest Wi-Fi on, keeping it off when there is no
 * password, first-time setup, and switching from basic mode to guest passes. The tests reach these
 * screens from the dashboard's Guest Wi-Fi entry or through guestSettings. Each case is set up by
 * editing the guest1 record in router() before the screens load. Actions that change the router
 * run inside whileTask with TASK_ROUTER, after which the records, alerts and switch states are
 * checked.
 */
package com.pelvatix.bhr4.guest;

import static com.pelvatix.bhr4.RouterHome.alert;
import static com.pelvatix.bhr4.RouterHome.answer;
import static com.pelvatix.bhr4.RouterHome.dashboard;
import static com.pelvatix.bhr4.RouterHome.router;
import static com.pelvatix.bhr4.RouterHome.tap;
import static com.pelvatix.bhr4.RouterHome.text;
import static com.pelvatix.bhr4.RouterHome.type;
import static com.pelvatix.bhr4.RouterHome.view;
import static com.pelvatix.bhr4.RouterHome.whileTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Switch;

import com.google.gson.JsonObject;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.RouterHome;
import com.pelvatix.host.Phone;
import com.pelvatix.standin.RouterServer;
import com.pelvatix.standin.StandIns;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuestWifiTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = RouterHome.phone(RuntimeEnvironment.getApplication());
    }

    /**
     * guest1 backs the basic guest network, and guest2 is the network that pass mode enables, as
     * the last test checks.
     */
    private static JsonObject guest(String pathID) {
        return router().get(RouterServer.WIFI, pathID);
    }

    /**
     * Returns a network's WPA key. The record must contain security.wpa, or this call throws.
     */
    private static String key(String pathID) {
        return guest(pathID).getAsJsonObject("security").getAsJsonObject("wpa").get("key").getAsString();
    }

    /** Gateway Settings, then the guest network's row: the guest Wi-Fi settings. */
    private Activity guestSettings() throws Exception {
        dashboard(phone);
        tap(phone, "Gateway Settings");
        return tap(phone, guest("guest1").get("ssid").getAsString());
    }

    @Test
    public void basicGuestWifiIsTurnedOnAtTheRouter() throws Exception {
        dashboard(phone);
        // With guest1 named and keyed, this entry opens GuestMainActivity. With both blanked, it
        // opens a screen showing the first-time text instead.
        final Activity basic = tap(phone, "Guest Wi-Fi");
        assertEquals(GuestMainActivity.class, basic.getClass());
        assertEquals("Disabled", text(basic, R.id.enabledLabel));
        assertEquals("Welcome#2guests", text(basic, R.id.password));

        // The switch is clicked inside whileTask, so the alert, label and record are checked only
        // after that call returns.
        whileTask(phone, Bhr4Contracts.TASK_ROUTER, new Callable<Void>() {
            @Override
            public Void call() {
                view(basic, R.id.guestWifiEnableSwitch).performClick();
                return null;
            }
        });

        assertEquals("The router will enable this network. This may take a minute.", alert());
        assertEquals("Enabled", text(basic, R.id.enabledLabel));
        assertTrue(guest("guest1").get("enabled").getAsBoolean());
    }

    @Test
    public void basicGuestWifiWithoutAPasswordStaysOff() throws Exception {
        // An empty key must stop the enable before any router call is made, which the call log
        // check at the end confirms.
        guest("guest1").getAsJsonObject("security").getAsJsonObject("wpa").addProperty("key", "");
        Activity settings = guestSettings();
        view(settings, R.id.wifiModeSwitch).performClick();
        Activity basic = tap(phone, "Settings >");
        assertEquals(BasicModeActivity.class, basic.getClass());

        view(basic, R.id.guestWifiEnableSwitch).performClick();
        phone.settle();

        assertEquals(phone.app.getString(R.string.bhr4_wifi_pwd_not_set_msg), alert());
        // The switch is unchecked again, and the record keeps enabled false.
        assertFalse(((Switch) view(basic, R.id.guestWifiEnableSwitch)).isChecked());
        assertFalse(guest("guest1").get("enabled").getAsBoolean());
        assertFalse(StandIns.router.calls.toString().contains("updateWifi"));
    }

    @Test
    public void guestWifiIsSetUpTheFirstTime() throws Exception {
        // Blanking both the name and the key makes the Guest Wi-Fi entry show the first-time text.
        guest("guest1").addProperty("ssid", "");
        guest("guest1").getAsJsonObject("security").getAsJsonObject("wpa").addProperty("key", "");
        dashboard(phone);
        Activity setup = tap(phone, "Guest Wi-Fi");
        assertEquals(View.VISIBLE, view(setup, R.id.first_time_text).getVisibility());

        // Saving with no SSID shows the required-name alert first.
        tap(phone, "Save");
        assertEquals("Network Name (SSID) is required and must be made up of letters, numbers or special characters.", alert());
        answer(phone, AlertDialog.BUTTON_POSITIVE);
        type(setup, R.id.ssid, "Kim Guests");
        type(setup, R.id.password, "Hello#guests1");
        tap(phone, "Save");
        // The confirmation is answered inside whileTask, and the name and key are checked on the
        // router afterwards.
        whileTask(phone, Bhr4Contracts.TASK_ROUTER, new Callable<Activity>() {
            @Override
            public Activity call() throws Exception {
                return answer(phone, AlertDialog.BUTTON_POSITIVE);
            }
        });

        assertEquals("Kim Guests", guest("guest1").get("ssid").getAsString());
        assertEquals("Hello#guests1", key("guest1"));
        // A second alert follows the save, and answering it leaves the setup screen finishing or
        // destroyed.
        assertEquals(phone.app.getString(R.string.bhr4_edit_data_msg), alert());
        answer(phone, AlertDialog.BUTTON_POSITIVE);
        assertTrue(setup.isFinishing() || setup.isDestroyed());
    }

    @Test
    public void choosingGuestPassesTurnsBasicGuestWifiOff() throws Exception {
        // guest1 starts enabled, so the mode switch is checked and the status reads Enabled.
        guest("guest1").addProperty("enabled", true);
        Activity settings = guestSettings();
        assertTrue(((Switch) view(settings, R.id.wifiModeSwitch)).isChecked());
        assertEquals("Enabled", text(settings, R.id.wifiStatus));

        view(settings, R.id.passesModeLayout).performClick();
        phone.settle();
        // Only the start of the confirmation text is compared.
        assertTrue(alert().startsWith("Are you sure you want to switch to Guest Pass Wi-Fi?"));
        whileTask(phone, Bhr4Contracts.TASK_ROUTER, new Callable<Activity>() {
            @Override
            public Activity call() throws Exception {
                return answer(phone, AlertDialog.BUTTON_POSITIVE);
            }
        });

        // Switching enables guest2, disables guest1, and swaps which mode image is activated.
        assertTrue(guest("guest2").get("enabled").getAsBoolean());
        assertFalse(guest("guest1").get("enabled").getAsBoolean());
        assertTrue(view(settings, R.id.passesModeImage).isActivated());
        assertFalse(view(settings, R.id.basicModeImage).isActivated());
    }
}
