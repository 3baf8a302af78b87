/*
 * Tests the guest pass flows: creating, sharing, editing and deleting passes, approving or
 * declining access requests, and deciding on guest devices that have no pass yet. Every test
 * reaches the passes screen through passes(), which turns guest Wi-Fi on in the guest network's
 * settings and then opens pass mode. The request and device tests add their extra data to the
 * router before that call. Saves run inside tapWhileTask or whileTask with TASK_PASSES or
 * TASK_REQUESTS, and the pass, request and device records in router() are read afterwards.
 */
package com.pelvatix.bhr4.guest;

import static com.pelvatix.bhr4.RouterHome.alert;
import static com.pelvatix.bhr4.RouterHome.answer;
import static com.pelvatix.bhr4.RouterHome.dashboard;
import static com.pelvatix.bhr4.RouterHome.menu;
import static com.pelvatix.bhr4.RouterHome.router;
import static com.pelvatix.bhr4.RouterHome.tap;
import static com.pelvatix.bhr4.RouterHome.tapWhileTask;
import static com.pelvatix.bhr4.RouterHome.text;
import static com.pelvatix.bhr4.RouterHome.texts;
import static com.pelvatix.bhr4.RouterHome.type;
import static com.pelvatix.bhr4.RouterHome.until;
import static com.pelvatix.bhr4.RouterHome.view;
import static com.pelvatix.bhr4.RouterHome.whileTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.RouterHome;
import com.pelvatix.host.Phone;
import com.pelvatix.standin.RouterServer;
import com.pelvatix.standin.StandIns;
import com.pelvatix.unity.ShareActivity;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuestPassesTest {
    private Phone phone;

    /**
     * setUp opens no screen here, because passes() starts from the dashboard itself.
     */
    @Before
    public void setUp() throws Exception {
        phone = RouterHome.phone(RuntimeEnvironment.getApplication());
    }

    /**
     * Finds a pass by its exact name, returning null when no pass has it, which the delete and
     * decline checks rely on.
     */
    private static JsonObject pass(String name) {
        return router().find(RouterServer.PASSES, "name", name);
    }

    /**
     * Returns the MAC of a device found by name. If no device has that name, the chained get fails
     * with an exception instead of returning null.
     */
    private static String mac(String device) {
        return router().find(RouterServer.DEVICES, "name", device).get("mac").getAsString();
    }

    /** Gateway Settings, the guest network, guest Wi-Fi on, then the guest passes' settings. */
    private Activity passes() throws Exception {
        dashboard(phone);
        tap(phone, "Gateway Settings");
        // The guest network row is labelled with guest1's SSID, so the tap text is read from the
        // router rather than written here.
        Activity settings = tap(phone, router().get(RouterServer.WIFI, "guest1").get("ssid").getAsString());
        view(settings, R.id.wifiModeSwitch).performClick();
        view(settings, R.id.passesModeNav).performClick();
        Activity passes = phone.settle();
        // Fails at once if the navigation did not land on the pass mode screen.
        assertEquals(PassesModeActivity.class, passes.getClass());
        return passes;
    }

    @Test
    public void aGuestPassIsCreatedAndShared() throws Exception {
        passes();
        Activity create = menu(phone, R.id.menu_add);
        type(create, R.id.name, "Book club");
        type(create, R.id.password, "bookclub");
        tap(phone, "Save");
        // The first password is refused with this alert, which is dismissed before the accepted
        // password is typed.
        assertEquals("Password must be 8-63 characters made up of letters, numbers and special characters with no spaces.", alert());
        answer(phone, AlertDialog.BUTTON_POSITIVE);

        type(create, R.id.password, "Read#2gether");
        ((Spinner) view(create, R.id.devices)).setSelection(3);
        Activity list = tapWhileTask(phone, Bhr4Contracts.TASK_PASSES, "Save");
        assertEquals("Guest Pass Created", ShadowToast.getTextOfLatestToast());
        JsonObject pass = pass("Book club");
        assertEquals("Read#2gether", pass.get("password").getAsString());
        // The duration is left at its default, which is one day: 24 × 60 × 60 × 1000 = 86400000
        // ms, shown as 1 Day.
        assertEquals(86400000L, pass.get("duration").getAsLong());
        assertEquals(5, pass.get("allowed_device_count").getAsInt());
        assertEquals(0, pass.get("status").getAsInt());
        // The new pass is listed after the seeded one.
        assertEquals(Arrays.asList("Grandma", "Book club"), texts(view(list, android.R.id.list), R.id.text1));

        Activity detail = tap(phone, "Book club");
        assertEquals("1 Day", text(detail, R.id.duration));
        assertEquals("Five", text(detail, R.id.maxdevices));
        Activity share = tap(phone, "Share Pass");
        assertEquals(ShareActivity.class, share.getClass());
        String message = share.getIntent().getStringExtra(Intent.EXTRA_TEXT);
        // The share text gives guest2's SSID in brackets, not guest1's, and gives the password the
        // same way.
        assertTrue(message, message.contains("[" + router().get(RouterServer.WIFI, "guest2").get("ssid").getAsString() + "]"));
        assertTrue(message, message.contains("[Read#2gether]"));
    }

    @Test
    public void aGuestPassIsEditedAndDeleted() throws Exception {
        passes();
        tap(phone, "Grandma");
        Activity edit = menu(phone, R.id.menu_edit);
        assertEquals("Cookies#4u", text(edit, R.id.password));
        ((Spinner) view(edit, R.id.duration)).setSelection(2);
        tapWhileTask(phone, Bhr4Contracts.TASK_PASSES, "Save");
        assertEquals("Guest Pass Updated", ShadowToast.getTextOfLatestToast());
        assertEquals(30L * 86400000L, pass("Grandma").get("duration").getAsLong());

        tap(phone, "Grandma");
        menu(phone, R.id.menu_delete);
        assertEquals("Are you sure you want to delete this pass?", alert());
        // The delete alert is confirmed inside whileTask, and the activity it returns is the pass
        // list that is checked for emptiness.
        Activity list = whileTask(phone, Bhr4Contracts.TASK_PASSES, new Callable<Activity>() {
            @Override
            public Activity call() throws Exception {
                return answer(phone, AlertDialog.BUTTON_POSITIVE);
            }
        });
        assertNull(pass("Grandma"));
        assertTrue(texts(view(list, android.R.id.list), R.id.text1).isEmpty());
    }

    @Test
    public void aRequestIsApprovedWithAPassAndAnotherDeclined() throws Exception {
        // The second request is added before passes(), so it is already listed when the screen
        // opens. It is tied to Guest Laptop's MAC.
        router().addRequest("Sam", "sam@example.com", "", mac("Guest Laptop"));
        passes();
        tap(phone, "Alex");
        tap(phone, "Approve");
        // Approval is awaited by polling until the pass exists and the request is gone, rather
        // than through a task wrapper.
        until(phone, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pass("Alex Guest Pass") != null && router().find(RouterServer.REQUESTS, "name", "Alex") == null;
            }
        });
        JsonObject pass = pass("Alex Guest Pass");
        // The approved pass holds only the requester's device, for 7 days (604800000 ms), and that
        // device stays unblocked.
        assertEquals("[\"" + mac("Visitor Phone") + "\"]", pass.getAsJsonArray("devices").toString());
        assertEquals(7L * 86400000L, pass.get("duration").getAsLong());
        assertEquals(0, pass.get("status").getAsInt());
        assertFalse(router().find(RouterServer.DEVICES, "name", "Visitor Phone").get("blocked").getAsBoolean());
        // the request is deleted on the router once
        assertEquals(1, StandIns.router.calls.toString().split("deleteRequest").length - 1);

        Activity detail = tap(phone, "Sam");
        assertEquals("sam@example.com", text(detail, R.id.contact));
        // Decline runs inside tapWhileTask with TASK_REQUESTS, and it must leave no pass behind.
        Activity list = tapWhileTask(phone, Bhr4Contracts.TASK_REQUESTS, "Decline");
        assertNull(router().find(RouterServer.REQUESTS, "name", "Sam"));
        assertNull(pass("Sam Guest Pass"));
        assertTrue(texts(view(list, R.id.requests), R.id.text1).isEmpty());
        // both requesters' devices are decided: Alex's has a pass, Sam's still waits
        assertEquals(Arrays.asList("Guest Laptop"), texts(view(list, R.id.devices), R.id.text1));
    }

    @Test
    public void undecidedGuestDevicesAreBlockedOrLetIn() throws Exception {
        // Adds a second undecided guest device, which is listed after Guest Laptop.
        router().addDevice("Neighbour Tablet", 6, true);
        Activity passes = passes();
        assertEquals(Arrays.asList("Guest Laptop", "Neighbour Tablet"), texts(view(passes, R.id.devices), R.id.text1));

        Activity limbo = tap(phone, "Guest Laptop");
        assertEquals("Online:Yes", text(limbo, R.id.status));
        // Blocking returns to the same passes activity, creates a Blocked Pass with status 2 named
        // after the device, and marks the device blocked.
        assertEquals(passes, tapWhileTask(phone, Bhr4Contracts.TASK_PASSES, "Block Device"));
        JsonObject blocked = pass("Guest Laptop Blocked Pass");
        assertEquals(2, blocked.get("status").getAsInt());
        assertTrue(router().find(RouterServer.DEVICES, "name", "Guest Laptop").get("blocked").getAsBoolean());

        tap(phone, "Neighbour Tablet");
        tapWhileTask(phone, Bhr4Contracts.TASK_PASSES, "Allow Access");
        JsonObject admitted = pass("Neighbour Tablet Device Pass");
        // Allowing access creates a Device Pass with duration -1 that holds just that device. With
        // both devices decided, the undecided list ends up empty.
        assertEquals(-1L, admitted.get("duration").getAsLong());
        assertEquals("[\"" + mac("Neighbour Tablet") + "\"]", admitted.getAsJsonArray("devices").toString());
        assertTrue(texts(view(passes, R.id.devices), R.id.text1).isEmpty());
    }
}
