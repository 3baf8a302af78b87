/*
 * Robolectric tests of the router app's sync. One test checks that a device change made while the
 * router is unreachable is stored as an errored SyncOperation, then resent once a connectivity
 * broadcast reports the phone back online. The other checks that a device pull replaces the stored
 * devices with the router's current list, and that a failed pull leaves them alone. Each test
 * drives screens through the RouterHome helpers and toggles the router's unreachable flag. It
 * wraps each action in whileTask for the named task, then checks the database through Select and
 * the router's own JSON records.
 */
package com.pelvatix.bhr4.tasks;

import static com.pelvatix.bhr4.RouterHome.dashboard;
import static com.pelvatix.bhr4.RouterHome.router;
import static com.pelvatix.bhr4.RouterHome.tap;
import static com.pelvatix.bhr4.RouterHome.text;
import static com.pelvatix.bhr4.RouterHome.view;
import static com.pelvatix.bhr4.RouterHome.whileTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.RouterHome;
import com.pelvatix.bhr4.models.Device;
import com.pelvatix.host.Phone;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.standin.RouterServer;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Assigned anew in setUp before each test from the Robolectric application.
     */
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = RouterHome.phone(RuntimeEnvironment.getApplication());
    }

    /**
     * Sets the shadow ConnectivityManager's active network to a connected Wi-Fi NetworkInfo, or to
     * null for no network, and announces the change to the app's receivers.
     */
    private void network(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how "offline" is modelled, since getActiveNetworkInfo then
        // returns null.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // Changing the shadow alone notifies no one; receivers for CONNECTIVITY_ACTION react only
        // to this broadcast.
        phone.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is queued on the main looper, so idling delivers it before network()
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aChangeThatFailedIsSentAgainWhenThePhoneReconnects() throws Exception {
        dashboard(phone);
        tap(phone, "Devices & Parental Controls");
        // Kept so that the click inside the callable hits this detail screen, not whatever is
        // current by then.
        final Activity detail = tap(phone, "Dad's Laptop");
        // From here router calls fail, so the access toggle below ends in error and the router's
        // device stays unblocked.
        router().unreachable = true;
        whileTask(phone, Bhr4Contracts.TASK_DEVICES, new Callable<Void>() {
            @Override
            public Void call() {
                view(detail, R.id.inetstatus).performClick();
                return null;
            }
        });
        // The most recent recorded error must carry the router API error string.
        assertEquals(phone.app.getString(R.string.bhr4_router_services_api_error), RouterHome.errors.get(RouterHome.errors.size() - 1).getMessage());
        // Exactly one operation is left in the error state, and this is the one the reconnect must
        // resend.
        List<SyncOperation> failed = new Select().from(SyncOperation.class).where("status=?", SyncOperation.STATUS_ERROR).execute();
        assertEquals(1, failed.size());
        assertFalse(router().find(RouterServer.DEVICES, "name", "Dad's Laptop").get("blocked").getAsBoolean());

        router().unreachable = false;
        // Going offline first makes the later network(true) a real change from disconnected to
        // connected.
        network(false);
        // The reconnect happens while waiting on FULL_SYNC, which is the task expected to send the
        // failed change again.
        whileTask(phone, Bhr4Contracts.FULL_SYNC, new Callable<Void>() {
            @Override
            public Void call() {
                network(true);
                return null;
            }
        });

        assertTrue(router().find(RouterServer.DEVICES, "name", "Dad's Laptop").get("blocked").getAsBoolean());
        // The stored operation now reads as complete instead of staying in error.
        assertEquals(SyncOperation.STATUS_COMPLETE, new Select().from(SyncOperation.class).<SyncOperation>executeSingle().status);
    }

    @Test
    public void aPullDropsWhatTheRouterNoLongerHasAndTakesWhatChanged() throws Exception {
        Activity main = dashboard(phone);
        assertEquals("5 Enabled Devices", text(main, R.id.deviceCount));
        RouterServer.Router home = router();
        // The laptop is deleted by its pathID and another device renamed on the router only, so
        // the app's stored devices are stale until the pull.
        home.delete(RouterServer.DEVICES, home.find(RouterServer.DEVICES, "name", "Dad's Laptop").get("pathID").getAsString());
        home.find(RouterServer.DEVICES, "name", "Living Room TV").addProperty("name", "Den TV");

        whileTask(phone, Bhr4Contracts.TASK_DEVICES, new Callable<Void>() {
            @Override
            public Void call() {
                TaskManager.requestTaskExecution(phone.app, Bhr4Contracts.TASK_DEVICES);
                return null;
            }
        });

        // The deleted device must be gone, and the renamed one must appear once under its new
        // name, not twice.
        assertNull(new Select().from(Device.class).where("name=?", "Dad's Laptop").executeSingle());
        assertEquals(1, new Select().from(Device.class).where("name=?", "Den TV").execute().size());
        // Five enabled devices minus the deleted one gives the label's 4.
        assertEquals("4 Enabled Devices", text(main, R.id.deviceCount));

        // a pull that fails leaves the stored devices as they were
        home.unreachable = true;
        // Added while the router is unreachable, so the failing pull cannot bring it in.
        home.addDevice("Late Laptop", 4, true);
        whileTask(phone, Bhr4Contracts.TASK_DEVICES, new Callable<Void>() {
            @Override
            public Void call() {
                TaskManager.requestTaskExecution(phone.app, Bhr4Contracts.TASK_DEVICES);
                return null;
            }
        });
        // The stored rows and the label must match what the earlier successful pull left.
        assertEquals(5, new Select().from(Device.class).execute().size());
        assertEquals("4 Enabled Devices", text(main, R.id.deviceCount));
    }
}
