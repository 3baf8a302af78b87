/*
 * Tests a device's blocked schedule and the add-device screens, driving each through the app and
 * checking the records in router(). The schedule tests find the device's rule by MAC through
 * ruleFor, because the rule is located by its devices list rather than by name. The WPS tests
 * start pairing, poll with until for the screen that follows, and compare what the router lists.
 * The last test checks how Add Devices lists the home networks, renaming the secondary band so
 * that both bands read alike.
 */
package com.pelvatix.bhr4.device;

import static com.pelvatix.bhr4.RouterHome.alert;
import static com.pelvatix.bhr4.RouterHome.answer;
import static com.pelvatix.bhr4.RouterHome.dashboard;
import static com.pelvatix.bhr4.RouterHome.pickTime;
import static com.pelvatix.bhr4.RouterHome.router;
import static com.pelvatix.bhr4.RouterHome.tap;
import static com.pelvatix.bhr4.RouterHome.text;
import static com.pelvatix.bhr4.RouterHome.texts;
import static com.pelvatix.bhr4.RouterHome.type;
import static com.pelvatix.bhr4.RouterHome.until;
import static com.pelvatix.bhr4.RouterHome.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.gson.JsonObject;
import com.pelvatix.bhr4.Bhr4Contracts;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.RouterHome;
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
public class ScheduleAndWpsTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = RouterHome.phone(RuntimeEnvironment.getApplication());
        dashboard(phone);
    }

    /**
     * Returns the first rule whose devices array, taken as JSON text, contains the MAC as a
     * substring. Returns null when no rule lists the MAC, which the clear check relies on.
     */
    private JsonObject ruleFor(String mac) {
        for (JsonObject rule : router().list(RouterServer.RULES))
            if (rule.getAsJsonArray("devices").toString().contains(mac))
                return rule;
        return null;
    }

    @Test
    public void aBlockedScheduleIsSetOnTheRouterAndClearedAgain() throws Exception {
        String mac = router().find(RouterServer.DEVICES, "name", "Living Room TV").get("mac").getAsString();
        tap(phone, "Devices & Parental Controls");
        Activity detail = tap(phone, "Living Room TV");
        // A device with no rule shows the full access text.
        assertEquals(phone.app.getString(R.string.bhr4_parental_full_access), text(detail, R.id.schedule));
        final Activity schedule = tap(phone, "Blocked Schedule");

        // Saving with no times picked shows the validation alert, which is dismissed with the
        // positive button before the form is filled.
        tap(phone, "Save");
        assertEquals(phone.app.getString(R.string.parental_control_validation_msg), alert());
        answer(phone, AlertDialog.BUTTON_POSITIVE);

        view(schedule, R.id.startTime).performClick();
        pickTime(22, 15);
        view(schedule, R.id.endTime).performClick();
        // 22:15 to 7:00 runs past midnight, so the summary below marks the end time as falling on
        // the next day.
        pickTime(7, 0);
        tap(phone, "Fri");
        tap(phone, "Sat");
        RouterHome.tapWhileTask(phone, Bhr4Contracts.TASK_RULES, "Save");

        JsonObject rule = ruleFor(mac);
        // A blocked schedule is stored as accessType 2.
        assertEquals(2, rule.get("accessType").getAsInt());
        JsonObject segment = rule.getAsJsonObject("schedule").getAsJsonArray("timeSegments").get(0).getAsJsonObject();
        // Fri and Sat are stored as 4 and 5, counting from Monday as 0.
        assertEquals("[4,5]", segment.getAsJsonArray("daysOfTheWeek").toString());
        assertEquals("{\"startTimeHour\":22,\"startTimeMinute\":15,\"endTimeHour\":7,\"endTimeMinute\":0}",
                segment.getAsJsonArray("hourRanges").get(0).toString());
        // Read from phone.current(), which is the screen shown once the schedule screen has saved.
        assertEquals("Block Access 10:15 PM - 7:00 AM (on the next day) on Fri, Sat", text(phone.current(), R.id.schedule));

        tap(phone, "Blocked Schedule");
        // Clearing and then saving asks for confirmation. The positive answer is given inside
        // whileTask, so the rule is gone before ruleFor runs.
        tap(phone, "Clear Schedule");
        tap(phone, "Save");
        assertEquals(phone.app.getString(R.string.parental_control_del_confirm_msg), alert());
        RouterHome.whileTask(phone, Bhr4Contracts.TASK_RULES, new Callable<Activity>() {
            @Override
            public Activity call() throws Exception {
                return answer(phone, AlertDialog.BUTTON_POSITIVE);
            }
        });
        assertNull(ruleFor(mac));
        assertEquals(phone.app.getString(R.string.bhr4_parental_full_access), text(phone.current(), R.id.schedule));
    }

    @Test
    public void aDayTappedAfterClearingTheScheduleIsTheDaySaved() throws Exception {
        String mac = router().find(RouterServer.DEVICES, "name", "Kids Tablet").get("mac").getAsString();
        tap(phone, "Devices & Parental Controls");
        tap(phone, "Kids Tablet");
        Activity schedule = tap(phone, "Blocked Schedule");
        // Only Mon, tapped after Clear Schedule, is saved, as index 0. This shows the clear drops
        // the earlier day selection.
        tap(phone, "Clear Schedule");
        tap(phone, "Mon");
        view(schedule, R.id.startTime).performClick();
        // Only the start time is picked here, and the end time is left as the screen has it.
        pickTime(20, 0);
        RouterHome.tapWhileTask(phone, Bhr4Contracts.TASK_RULES, "Save");

        JsonObject segment = ruleFor(mac).getAsJsonObject("schedule").getAsJsonArray("timeSegments").get(0).getAsJsonObject();
        assertEquals("[0]", segment.getAsJsonArray("daysOfTheWeek").toString());
    }

    @Test
    public void aDevicePairedByWpsIsNamedOnTheRouter() throws Exception {
        tap(phone, "Add Devices");
        tap(phone, "Add Device with WPS");
        tap(phone, "Start WPS");
        // Polls until the current screen has a device_name view.
        until(phone, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return phone.current().findViewById(R.id.device_name) != null;
            }
        });

        java.util.List<JsonObject> devices = router().list(RouterServer.DEVICES);
        // The paired device is taken as the last entry in the router's device list, and its
        // router-given name must be the one prefilled on screen.
        JsonObject paired = devices.get(devices.size() - 1);
        assertEquals(paired.get("name").getAsString(), text(phone.current(), R.id.device_name));
        type(phone.current(), R.id.device_name, "Kim's Phone");
        RouterHome.tapWhileTask(phone, Bhr4Contracts.TASK_DEVICES, "Save");
        // The renamed device is looked up by MAC rather than by name, because its name is what
        // changed.
        assertEquals("Kim's Phone", router().find(RouterServer.DEVICES, "mac", paired.get("mac").getAsString()).get("name").getAsString());
    }

    @Test
    public void aFailedWpsPairingOffersToTryAgain() throws Exception {
        // Makes the next pairing fail, and takes the device count before starting so the end can
        // check that nothing was added.
        router().nextPairingSucceeds = false;
        int devices = router().list(RouterServer.DEVICES).size();
        tap(phone, "Add Devices");
        tap(phone, "Add Device with WPS");
        tap(phone, "Start WPS");
        until(phone, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for the try again button to become visible, rather than for a new screen
                // to appear.
                return phone.current().findViewById(R.id.try_again_button).getVisibility() == android.view.View.VISIBLE;
            }
        });

        assertEquals(phone.app.getString(R.string.bhr4_wps_failed_to_connect), text(phone.current(), R.id.description));
        assertEquals(devices, router().list(RouterServer.DEVICES).size());
    }

    @Test
    public void addDevicesShowsEachHomeNetworkOrOneForBandsAlike() throws Exception {
        Activity add = tap(phone, "Add Devices");
        String name = router().get(RouterServer.WIFI, "primary").get("ssid").getAsString();
        // With different names there is one row per band, and the 5 GHz row carries the -5G
        // suffix. Each row shows its frequency and the shared password.
        assertEquals(Arrays.asList(name, name + "-5G"), texts(add.getWindow().getDecorView(), R.id.network_name));
        assertEquals(Arrays.asList("2.4 GHz", "5.0 GHz"), texts(add.getWindow().getDecorView(), R.id.network_frequency));
        assertEquals(Arrays.asList("Sunny$day42", "Sunny$day42"), texts(add.getWindow().getDecorView(), R.id.network_password));
        add.finish();
        phone.settle();

        // same name, state and password on both bands: one network to join
        router().get(RouterServer.WIFI, "secondary").addProperty("ssid", name);
        // The dashboard is opened again, so Add Devices is rebuilt from the changed network
        // record.
        dashboard(phone);
        add = tap(phone, "Add Devices");
        // Now there is a single network row and no frequency label at all.
        assertEquals(Arrays.asList(name), texts(add.getWindow().getDecorView(), R.id.network_name));
        assertTrue(texts(add.getWindow().getDecorView(), R.id.network_frequency).isEmpty());
    }
}
