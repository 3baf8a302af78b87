/*
 * Opens the Wi-Fi link for a newly signed-in household and checks the Wi-Fi screen against the
 * router record the server keeps for that household. It covers the network details, the WebKey
 * stored encrypted in WifiData, a later visit reusing stored data while refresh fetches again, and
 * the encryption page with its form. It also covers a blank network name from the router and the
 * error text when the data URL cannot be reached. open() and awaitTask() wait until each Wi-Fi
 * task is gone from TaskManager before the screen is read, so assertions see the finished task's
 * result.
 */
package com.pelvatix.fios.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.fios.wifi.jibe.WifiUnit;
import com.pelvatix.fios.wifi.model.WifiData;
import com.pelvatix.host.Phone;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.BehindTheGates;
import com.pelvatix.standin.PersonaServer;
import com.pelvatix.standin.StandIns;
import com.pelvatix.standin.WifiServer;
import com.pelvatix.util.Crypto;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    private static final String LINK = "app_internal://com.pelvatix.thebe/wifi";
    private static int households;

    /**
     * JUnit makes a new instance for each test, so each test gets a new Phone, whose constructor
     * closes the previous phone's screens.
     */
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());
    /** The stand-in keeps its state for the whole run, so each test has its own household. */
    private final String home = "home" + (++households) + "-" + System.nanoTime() % 100000;
    private Map<String, String> router;
    private PersonaServer.Device device;

    @Before
    public void signIn() throws Exception {
        device = BehindTheGates.signIn(phone, home);
        device.portrait = new String[][] { { "1" } };
        router = StandIns.wifi.routerOf(home);
    }

    @Test
    public void theLinkShowsTheHomeNetworkWithThePasswordStoredEncryptedAndTheWepWarning() throws Exception {
        Activity wifi = open();
        assertEquals(WifiActivity.class, wifi.getClass());
        assertEquals(router.get("SSID"), text(wifi, R.id.net_name));
        assertEquals(router.get("WebKey"), text(wifi, R.id.net_pwd));
        assertEquals("WEP", text(wifi, R.id.net_encryption));
        assertEquals(router.get("RouterModel"), text(wifi, R.id.net_model));
        assertTrue(wifi.findViewById(R.id.wep_warning).isShown());
        assertEquals(router.get("Message"), text(wifi, R.id.net_encryption_msg));

        // executeSingle reads the stored WifiData row. Its webkey must differ from the router's
        // value yet decrypt back to it with the app's Crypto instance.
        WifiData row = new Select().from(WifiData.class).executeSingle();
        assertNotEquals(router.get("WebKey"), row.webkey);
        assertEquals(router.get("WebKey"), Crypto.getInstance(phone.app).decrypt(row.webkey));
    }

    @Test
    public void refreshFetchesTheRouterAgainWhileAnotherVisitWithinAWeekShowsWhatIsStored() throws Exception {
        String first = router.get("SSID");
        open();
        // The router's name changes after the first visit. A second open still shows the first
        // name, so it used the stored row; refresh, a task with the (true, true) URI, then shows
        // the new one.
        router.put("SSID", "Casa-" + home);
        Activity again = open();
        assertEquals(first, text(again, R.id.net_name));

        assertTrue(phone.tap("Refresh"));
        awaitTask(WifiUnit.getTileTaskUri(true, true));
        assertEquals("Casa-" + home, text(again, R.id.net_name));
    }

    @Test
    public void changingTheEncryptionOpensTheRoutersPageAndTheNextVisitShowsTheChange() throws Exception {
        open();
        assertTrue(phone.tap("Change encryption"));
        Intent page = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse(WifiServer.BASE + "/wifi/encryption?user=" + home), page.getData());
        assertEquals(0, TaskManager.getLastRunTime(phone.app, WifiUnit.class, null));
        // submit posts the form as a browser would; the next open must show WPA2 and hide the WEP
        // warning.
        submit(page.getData(), "encryption=WPA2");

        Activity again = open();
        assertEquals("WPA2", text(again, R.id.net_encryption));
        assertFalse(again.findViewById(R.id.wep_warning).isShown());
    }

    @Test
    public void aBlankNetworkNameFromTheRouterLeavesTheStoredDetailsShown() throws Exception {
        Activity wifi = open();
        String stored = new Select().from(WifiData.class).<WifiData>executeSingle().ssid;
        // A blank SSID from the router must not overwrite anything: after refresh the screen and
        // the stored row keep the old name, and wifi_view stays shown.
        router.put("SSID", "");
        assertTrue(phone.tap("Refresh"));
        awaitTask(WifiUnit.getTileTaskUri(true, true));
        assertEquals(stored, text(wifi, R.id.net_name));
        assertTrue(wifi.findViewById(R.id.wifi_view).isShown());
        assertEquals(stored, new Select().from(WifiData.class).<WifiData>executeSingle().ssid);
    }

    @Test
    public void withNoServerAndNothingStoredTheScreenSaysSo() throws Exception {
        // This URL is set before the first open(), which fetches the dashboard. Port 1 on loopback
        // refuses the connection, so with nothing stored the screen shows wifi_error_msg and hides
        // wifi_view.
        device.tile("12").dataUrl = "http://127.0.0.1:1/wifi";
        Activity wifi = open();
        assertEquals(phone.app.getString(R.string.wifi_error_msg), text(wifi, R.id.emptyText));
        assertFalse(wifi.findViewById(R.id.wifi_view).isShown());
    }

    /** Opens the link (the first time from the dashboard, whose task stores the Wi-Fi tile) and waits for the Wi-Fi task the screen starts. */
    private Activity open() throws Exception {
        if (device.dashboardFetches == 0) {
            BehindTheGates.openDashboard(phone);
        }
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        phone.settle();
        // The screen starts the (true, false) task on opening; refresh uses (true, true).
        awaitTask(WifiUnit.getTileTaskUri(true, false));
        return phone.current();
    }

    private void awaitTask(final Uri task) throws Exception {
        // The task counts as done once TaskManager reports STATUS_NOT_FOUND for its URI. The wait
        // gives up after 20000 ms and fails with the URI as its message, and settle then lets the
        // screen show the result.
        assertTrue(task.toString(), phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return TaskManager.getTaskStatus(task) == TaskManager.STATUS_NOT_FOUND;
            }
        }, 20000));
        phone.settle();
    }

    private static String text(Activity activity, int id) {
        // Throws NullPointerException if the id is not on the screen.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What the browser does when the page's form is sent. */
    private static void submit(Uri page, String form) throws Exception {
        // setDoOutput lets the form be sent as a UTF-8 url-encoded body. The reply must be 200,
        // and its stream is closed once read.
        HttpURLConnection post = (HttpURLConnection) new URL(page.toString()).openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = post.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        assertEquals(200, post.getResponseCode());
        post.getInputStream().close();
    }
}
