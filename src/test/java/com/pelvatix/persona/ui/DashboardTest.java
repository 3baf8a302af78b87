/*
 * Drives the dashboard screen from start to finish under Robolectric. Before each test, "dana" is
 * signed in through BehindTheGates, and the returned PersonaServer.Device has its tile layout set.
 * Each test then opens PersonaActivity as the navigation root through Phone and lets it settle.
 * The device's counters (dashboardFetches, billFetches) show how many requests the dashboard task
 * made. Its flags (refreshInterval, failing, billingDown) control what the server answers. After
 * each test closeAll closes the screens.
 */
package com.pelvatix.persona.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.pelvatix.fios.voice.Voice;
import com.pelvatix.fios.voice.ui.CallActivity;
import com.pelvatix.host.Phone;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.BehindTheGates;
import com.pelvatix.persona.jibe.DashBoardUnit;
import com.pelvatix.persona.model.DashBoard;
import com.pelvatix.rewards.ui.MyRewardsActivity;
import com.pelvatix.standin.PersonaServer;
import com.pelvatix.standin.StandIns;
import com.pelvatix.support.ui.SupportActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Phone phone = new Phone(app);
    private PersonaServer.Device device;

    @After
    public void closeScreens() {
        phone.closeAll();
    }

    @Before
    public void signIn() throws Exception {
        device = BehindTheGates.signIn(phone, "dana");
        // portrait lists tile ids by row: one row holding tile "1", then a row holding "2" and
        // "9". Tests that need other tiles reassign it before opening the dashboard.
        device.portrait = new String[][] { { "1" }, { "2", "9" } };
    }

    /**
     * The view with this id is cast to TextView, so a missing or non-text view throws instead of
     * returning text.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theServersTilesFillTheDashboardAndABackgroundRefreshReplacesThem() throws Exception {
        // Compare theBackgroundRefreshKeepsADashboardYoungerThanItsRefreshInterval: with the
        // default interval, opening the dashboard makes only one fetch.
        device.refreshInterval = 0;
        Activity dash = BehindTheGates.openDashboard(phone);
        assertEquals(PersonaActivity.class, dash.getClass());
        assertEquals(View.VISIBLE, dash.findViewById(R.id.tile_container).getVisibility());
        assertEquals("Welcome home", text(dash, R.id.userName));
        assertEquals("$179.97", text(dash, R.id.due_amount));
        assertEquals(device.dueDate, text(dash, R.id.due_date));
        // with refreshInterval 0 the refresh that follows the shown dashboard fetched it again
        assertEquals(2, device.dashboardFetches);

        // The served tile changes only after the first display. The explicit task request makes
        // the third fetch, and the stored tile found by "Welcome" must take the new body.
        device.tile("1").body = "Your bill is ready";
        TaskManager.requestTaskExecution2(dash, DashBoardUnit.getDashboardTaskUri(false, false));
        phone.settle();
        assertEquals(3, device.dashboardFetches);
        // Reads the stored DashBoard.TileInfo, not the view, so this checks what the refresh
        // persisted.
        assertEquals("Your bill is ready", DashBoard.TileInfo.getTile("Welcome").body);
    }

    @Test
    public void aTileWhoseIdHasASpaceGetsItsData() throws Exception {
        device.tile("2").id = "bill 2";
        // portrait names tiles by id, so it has to follow the renamed tile. One bill fetch and the
        // shown amount show that the id with a space still reached the bill request.
        device.portrait = new String[][] { { "1" }, { "bill 2", "9" } };
        Activity dash = BehindTheGates.openDashboard(phone);
        assertEquals(1, device.billFetches);
        assertEquals("$179.97", text(dash, R.id.due_amount));
    }

    /** Taps the dashboard's tile showing this text; returns the screen that opens. */
    private Activity tapTile(Activity dash, String text) throws Exception {
        // If an earlier tap left another screen on top, that screen is finished, and settling must
        // land back on the same dashboard instance.
        if (phone.current() != dash) {
            phone.current().finish();
            assertEquals(dash, phone.settle());
        }
        // tap returns false when no shown view carries the text. The text serves as the failure
        // message.
        assertTrue(text, phone.tap(text));
        return phone.settle();
    }

    @Test
    public void theServedTilesOpenTheirScreens() throws Exception {
        device.portrait = new String[][] { { "6", "13" }, { "8", "9" } };
        // Marks the rewards member "dana" as registered before the dashboard opens. The rewards
        // screen is then expected to show a total of 1,500 points.
        StandIns.rewards.member("dana").registered = true;
        // the router's intro counts as seen
        app.getSharedPreferences("com.pelvatix.bhr4.PREFKEY", 0).edit().putBoolean("com.pelvatix.bhr4.INTRO_SHOWN", true).commit();
        Activity dash = BehindTheGates.openDashboard(phone);
        // the served title "Missed Call" shows as CommBaseTile names it, with the count's plural
        assertEquals(CallActivity.class, tapTile(dash, "MISSED CALLS").getClass());
        assertEquals(com.pelvatix.bhr4.MainActivity.class, tapTile(dash, "MY ROUTER").getClass());
        Activity rewards = tapTile(dash, "Rewards");
        assertEquals(MyRewardsActivity.class, rewards.getClass());
        assertEquals("1,500", text(rewards, R.id.total_points_for_event_info));
        final Activity support = tapTile(dash, "Support");
        assertEquals(SupportActivity.class, support.getClass());
        // The Support screen fills its text asynchronously. runUntil keeps pumping until the check
        // is true or the 20000 limit passes, and returns false on timeout.
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Voice.texts(support.getWindow().getDecorView()).contains("Program your remote");
            }
        }, 20000));
    }

    @Test
    public void theBackgroundRefreshKeepsADashboardYoungerThanItsRefreshInterval() throws Exception {
        // With the default refreshInterval the stored dashboard is still young, so the background
        // refresh makes no second dashboard or bill request.
        BehindTheGates.openDashboard(phone);
        assertEquals(1, device.dashboardFetches);
        assertEquals(1, device.billFetches);
    }

    @Test
    public void aServerErrorWithNothingStoredOffersRetryAndRetryLoadsTheDashboard() throws Exception {
        // BehindTheGates truncated the Persona tables, so this failing first fetch leaves nothing
        // to show but the retry view.
        device.failing = true;
        Activity dash = BehindTheGates.openDashboard(phone);
        assertEquals(View.VISIBLE, dash.findViewById(R.id.view_retry).getVisibility());
        assertEquals(View.GONE, dash.findViewById(R.id.tile_container).getVisibility());

        // Clears the flag before tapping Retry. The same dash instance is then checked, which
        // shows the retry reloads in place.
        device.failing = false;
        assertTrue(phone.tap("Retry"));
        phone.settle();
        assertEquals(View.VISIBLE, dash.findViewById(R.id.tile_container).getVisibility());
        assertEquals("Welcome home", text(dash, R.id.userName));
    }

    @Test
    public void aFailedRefreshKeepsTheStoredDashboard() throws Exception {
        device.refreshInterval = 0;
        BehindTheGates.openDashboard(phone);
        device.failing = true;
        device.tile("1").body = "not shown";
        TaskManager.requestTaskExecution2(app, DashBoardUnit.getDashboardTaskUri(false, false));
        phone.settle();
        // Opening with interval 0 made two fetches, so the failing refresh is the third. The
        // stored body stays "Welcome home" rather than taking "not shown".
        assertEquals(3, device.dashboardFetches);
        assertEquals("Welcome home", DashBoard.TileInfo.getTile("Welcome").body);
    }

    @Test
    public void aBillingErrorShowsOnTheBillTile() throws Exception {
        // Only billing fails; the bill request is still made once, as the next assertion checks.
        device.billingDown = true;
        Activity dash = BehindTheGates.openDashboard(phone);
        assertEquals(1, device.billFetches);
        // dash.findViewById returns the first tile_data in the view tree, and its parent is taken
        // as the bill tile. status_text is then looked up inside that tile only.
        View billTile = (View) dash.findViewById(R.id.tile_data).getParent();
        TextView status = (TextView) billTile.findViewById(R.id.status_text);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("Could not load billing info.", status.getText().toString());
        assertEquals(View.GONE, billTile.findViewById(R.id.tile_data).getVisibility());
    }
}
