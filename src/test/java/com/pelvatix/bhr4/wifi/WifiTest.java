/*
 * Robolectric tests of the gateway Wi-Fi screens, run against the router that router() returns.
 * They cover the gateway summary with its network rows, turning one band off, editing the name and
 * password under the length rule, the band help pager and the password tips page. setUp opens the
 * dashboard and reads the primary network's SSID from the router, and every expected row label is
 * built from that name. Changes are made on screen, inside whileTask for TASK_ROUTER where the
 * router is written. They are then checked on the router's JSON records through wifi(pathID).
 */
package com.pelvatix.bhr4.wifi;

import static com.pelvatix.bhr4.RouterHome.alert;
import static com.pelvatix.bhr4.RouterHome.answer;
import static com.pelvatix.bhr4.RouterHome.dashboard;
import static com.pelvatix.bhr4.RouterHome.menu;
import static com.pelvatix.bhr4.RouterHome.router;
import static com.pelvatix.bhr4.RouterHome.tap;
import static com.pelvatix.bhr4.RouterHome.text;
import static com.pelvatix.bhr4.RouterHome.texts;
import static com.pelvatix.bhr4.RouterHome.type;
import static com.pelvatix.bhr4.RouterHome.view;
import static com.pelvatix.bhr4.RouterHome.whileTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.RouterHome;
import com.pelvatix.bhr4.common.Bhr4PasswordInfoActivity;
import com.pelvatix.host.Phone;
import com.pelvatix.standin.RouterServer;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private Phone phone;
    /**
     * SSID of the primary network; the 5 GHz and guest labels are this name plus "-5G" or
     * "-Guest".
     */
    private String name;

    @Before
    public void setUp() throws Exception {
        phone = RouterHome.phone(RuntimeEnvironment.getApplication());
        dashboard(phone);
        name = router().get(RouterServer.WIFI, "primary").get("ssid").getAsString();
    }

    /**
     * Looks up a network record on the router by pathID on each call; the tests use "primary" and
     * "secondary".
     */
    private JsonObject wifi(String pathID) {
        return router().get(RouterServer.WIFI, pathID);
    }

    @Test
    public void gatewaySettingsShowTheRouterAndItsNetworks() throws Exception {
        Activity gateway = tap(phone, "Gateway Settings");

        assertEquals(WifiMainActivity.class, gateway.getClass());
        assertEquals("192.168.1.1", text(gateway, R.id.ip));
        assertEquals("Home Gateway, G1100, BHR4", text(gateway, R.id.makemodeltype));
        assertEquals(router().serial, text(gateway, R.id.serialNumber));
        // The home group lists two bands, e.g. a name "X" gives "X - 2.4 GHz" and "X-5G - 5.0
        // GHz".
        assertEquals(Arrays.asList(name + " - 2.4 GHz", name + "-5G - 5.0 GHz"), texts(view(gateway, R.id.repeaterHome), R.id.text1));
        // The guest group holds only the guest network.
        assertEquals(Arrays.asList(name + "-Guest"), texts(view(gateway, R.id.repeaterGuest), R.id.text1));

        assertEquals(WifiDetailActivity.class, tap(phone, name + "-5G - 5.0 GHz").getClass());
        assertEquals(name + "-5G", text(phone.current(), R.id.ssid));
        assertEquals("Sunny$day42", text(phone.current(), R.id.password));
        // Finishing the detail screen and settling returns to the gateway screen, so the guest row
        // can be tapped.
        phone.current().finish();
        phone.settle();
        // the guest network's row leads to the guest Wi-Fi settings
        tap(phone, name + "-Guest");
        assertEquals("Guest Wi-Fi Settings", phone.current().getTitle().toString());
        // The pass-mode navigation view marks this as the guest settings screen rather than a
        // plain detail screen.
        assertTrue(phone.current().findViewById(R.id.passesModeNav) != null);
    }

    @Test
    public void aBandIsTurnedOffOnTheRouter() throws Exception {
        tap(phone, "Gateway Settings");
        final Activity detail = tap(phone, name + "-5G - 5.0 GHz");

        // The switch is clicked inside whileTask so the router task has finished before the
        // assertions run.
        whileTask(phone, Bhr4Contracts.TASK_ROUTER, new Callable<Void>() {
            @Override
            public Void call() {
                view(detail, R.id.wifiEnableSwitch).performClick();
                return null;
            }
        });

        assertEquals("The router will disable this network. This may take a minute.", alert());
        assertEquals("Disabled", text(detail, R.id.enabledLabel));
        // Only the 5 GHz network ("secondary") is switched off; the primary stays enabled.
        assertFalse(wifi("secondary").get("enabled").getAsBoolean());
        assertTrue(wifi("primary").get("enabled").getAsBoolean());
    }

    @Test
    public void theNetworkNameAndPasswordAreChangedOnTheRouterAndAShortPasswordIsRefused() throws Exception {
        tap(phone, "Gateway Settings");
        tap(phone, name + " - 2.4 GHz");
        // The edit screen comes from the options menu and starts with the current SSID filled in.
        Activity edit = menu(phone, R.id.menu_edit);
        assertEquals(name, text(edit, R.id.ssid));

        // "short" has 5 characters, below the 8-character minimum, so Save stops at the alert and
        // nothing reaches the router.
        type(edit, R.id.password, "short");
        tap(phone, "Save");
        assertEquals("Network password is required, its length must be between 8 and 63 characters and it must be made up of letters, numbers or special characters.", alert());
        // Dismissing the refusal leaves the edit screen open for the next attempt.
        answer(phone, AlertDialog.BUTTON_POSITIVE);

        type(edit, R.id.ssid, "Kim Home");
        type(edit, R.id.password, "Brand#new99");
        tap(phone, "Save");
        // Save first asks for confirmation; answering it inside whileTask lets the router task run
        // to its end.
        assertEquals(phone.app.getString(R.string.bhr4_wifi_update_alert), alert());
        whileTask(phone, Bhr4Contracts.TASK_ROUTER, new Callable<Activity>() {
            @Override
            public Activity call() throws Exception {
                return answer(phone, AlertDialog.BUTTON_POSITIVE);
            }
        });
        assertEquals("Kim Home", wifi("primary").get("ssid").getAsString());
        // The new key is stored on the router under security.wpa.key.
        assertEquals("Brand#new99", wifi("primary").getAsJsonObject("security").getAsJsonObject("wpa").get("key").getAsString());
        // A second alert follows the save; answering it lands back on the network's detail screen.
        assertEquals(phone.app.getString(R.string.bhr4_edit_data_msg), alert());
        answer(phone, AlertDialog.BUTTON_POSITIVE);
        assertEquals(WifiDetailActivity.class, phone.current().getClass());
    }

    @Test
    public void theFrequencyHelpTurnsItsFivePagesAndCloses() throws Exception {
        tap(phone, "Gateway Settings");
        tap(phone, name + " - 2.4 GHz");
        Activity help = tap(phone, "About 2.4 GHz and 5 GHz");

        assertEquals(WifiInfoActivity.class, help.getClass());
        assertEquals("About Wi-Fi Bands", help.getTitle().toString());
        ViewPager pager = (ViewPager) view(help, R.id.viewpager);
        // Clicking the view tagged wifi_info_k must move the pager to item k, checked for k from 1
        // to 4 after each settle.
        for (int page = 1; page <= 4; page++) {
            pager.findViewWithTag("wifi_info_" + page).performClick();
            phone.settle();
            assertEquals(page, pager.getCurrentItem());
        }
        // The fifth tag ends the help, and settling returns to the detail screen it came from.
        pager.findViewWithTag("wifi_info_5").performClick();
        assertEquals(WifiDetailActivity.class, phone.settle().getClass());
    }

    @Test
    public void passwordTipsShowTheAdvicePage() throws Exception {
        tap(phone, "Gateway Settings");
        tap(phone, name + " - 2.4 GHz");
        menu(phone, R.id.menu_edit);
        Activity tips = tap(phone, "Password tips");

        assertEquals(Bhr4PasswordInfoActivity.class, tips.getClass());
        assertEquals("Password Tips", tips.getTitle().toString());
        // The tips page loads a bundled asset file in its WebView; the shadow records the last URL
        // loaded.
        assertEquals("file:///android_asset/bhr4_password_info.html", shadowOf((WebView) view(tips, R.id.webview)).getLastLoadedUrl());
        // Done returns to the edit screen the tips were opened from.
        assertEquals(WifiEditActivity.class, tap(phone, "Done").getClass());
    }
}
