package com.pelvatix.bhr4.device;

import static com.pelvatix.bhr4.RouterHome.alert;
import static com.pelvatix.bhr4.RouterHome.answer;
import static com.pelvatix.bhr4.RouterHome.dashboard;
import static com.pelvatix.bhr4.RouterHome.menu;
import static com.pelvatix.bhr4.RouterHome.router;
import static com.pelvatix.bhr4.RouterHome.tap;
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
import android.view.View;
import android.view.ViewGroup;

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
public class DevicesTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = RouterHome.phone(RuntimeEnvironment.getApplication());
        dashboard(phone);
    }

    private JsonObject device(String name) {
        // Null when no device has that name, which the rename test relies on.
        return router().find(RouterServer.DEVICES, "name", name);
    }

    @Test
    public void devicesAreListedByNetworkAndConnection() throws Exception {
        Activity devices = tap(phone, "Devices & Parental Controls");

        ViewGroup pager = (ViewGroup) view(devices, R.id.viewpager);
        // The two pages can come in either order; the one whose WPS layout shows is the home
        // network, and the other is the guest network.
        View home = pager.getChildAt(0).findViewById(R.id.wpslayout).getVisibility() == View.VISIBLE ? pager.getChildAt(0) : pager.getChildAt(1);
        View guest = home == pager.getChildAt(0) ? pager.getChildAt(1) : pager.getChildAt(0);
        assertEquals(Arrays.asList("Living Room TV", "Dad's Laptop", "Kids Tablet"), texts(home.findViewById(R.id.repeater_enabled_devices), R.id.text1));
        assertEquals(Arrays.asList("Old Phone"), texts(home.findViewById(R.id.repeater_disabled_devices), R.id.text1));
        // The two trailing spaces are part of the status text.
        assertEquals(Arrays.asList("Inactive  "), texts(home.findViewById(R.id.repeater_disabled_devices), R.id.text2));
        assertEquals(Arrays.asList("Visitor Phone", "Guest Laptop"), texts(guest.findViewById(R.id.repeater_enabled_devices), R.id.text1));
        // the guest network's "no devices connected" note stays hidden while guests are connected
        assertEquals(View.GONE, guest.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void cancellingWpsPairingReturnsToTheListsAndBackThenLeaves() throws Exception {
        // The next pairing fails, so the screen ends on its try-again button instead of on a new
        // device.
        router().nextPairingSucceeds = false;
        final Activity devices = tap(phone, "Devices & Parental Controls");
        view(devices, R.id.wpsbutton).performClick();
        phone.settle();
        tap(phone, "Start WPS");
        // Pairing runs in the background, so the phone runs until the try-again button shows.
        until(phone, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return devices.findViewById(R.id.try_again_button).getVisibility() == View.VISIBLE;
            }
        });
        tap(phone, "Cancel");

        // Cancel shows the lists again and hides the holder that the pairing screens used; only
        // the next back press then closes the activity.
        assertEquals(View.VISIBLE, view(devices, R.id.viewpager).getVisibility());
        assertEquals(View.GONE, view(devices, R.id.fragholder).getVisibility());
        devices.onBackPressed();
        phone.settle();
        assertTrue(devices.isFinishing());
    }

    @Test
    public void aDeviceShowsItsDetailsAndBlockedSchedule() throws Exception {
        tap(phone, "Devices & Parental Controls");
        Activity detail = tap(phone, "Kids Tablet");

        assertEquals(DeviceDetailActivity.class, detail.getClass());
        assertEquals("Kids Tablet", text(detail, R.id.name));
        assertEquals("Active", text(detail, R.id.status));
        assertEquals(device("Kids Tablet").get("mac").getAsString(), text(detail, R.id.macaddress));
        assertEquals("Enabled", text(detail, R.id.label_inetstatus));
        // Kept character for character, including the doubled space where Fri and Sat are left
        // out.
        assertEquals("Block Access 9:00 PM - 6:00 AM (on the next day) on Mon, Tue, Wed, Thu,  Sun", text(detail, R.id.schedule));
    }

    @Test
    public void turningInternetAccessOffBlocksTheDeviceOnTheRouter() throws Exception {
        tap(phone, "Devices & Parental Controls");
        final Activity detail = tap(phone, "Dad's Laptop");

        // The click starts a TASK_DEVICES run; waiting for it to finish lets the router's record
        // be read afterwards.
        whileTask(phone, Bhr4Contracts.TASK_DEVICES, new Callable<Void>() {
            @Override
            public Void call() {
                view(detail, R.id.inetstatus).performClick();
                return null;
            }
        });

        // The router now marks the device blocked, and back on the list its status line says so.
        assertTrue(device("Dad's Laptop").get("blocked").getAsBoolean());
        assertEquals("Disabled", text(detail, R.id.label_inetstatus));
        detail.onBackPressed();
        Activity list = phone.settle();
        assertTrue(texts(list.getWindow().getDecorView(), R.id.text2).contains("Active (Internet Access Disabled)  "));
    }

    @Test
    public void aDeviceIsRenamedOnTheRouterAndAnEmptyNameIsRefused() throws Exception {
        tap(phone, "Devices & Parental Controls");
        tap(phone, "Old Phone");
        Activity edit = menu(phone, R.id.menu_edit);
        assertEquals("Edit Device", edit.getTitle().toString());

        // An empty name is refused with an alert before anything reaches the router, so the old
        // name stays.
        type(edit, R.id.name, "");
        tap(phone, "Done");
        assertEquals("Device name is required.", alert());
        answer(phone, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Old Phone", device("Old Phone").get("name").getAsString());

        type(edit, R.id.name, "Kitchen Phone");
        // This time the save is a TASK_DEVICES run, and it is waited for before the router is read
        // under both names.
        RouterHome.tapWhileTask(phone, Bhr4Contracts.TASK_DEVICES, "Done");
        assertNull(device("Old Phone"));
        // The renamed device keeps the inactive status it had as Old Phone.
        assertFalse(device("Kitchen Phone").get("status").getAsBoolean());
        assertEquals("Kitchen Phone", text(phone.current(), R.id.name));
    }

    @Test
    public void aDeviceShowsItsTechnicalInfo() throws Exception {
        tap(phone, "Devices & Parental Controls");
        tap(phone, "Living Room TV");
        // The link text includes the trailing " >".
        Activity tech = tap(phone, "Technical Info >");

        assertEquals(DeviceTechDetailActivity.class, tech.getClass());
        JsonObject tv = device("Living Room TV");
        assertEquals(tv.get("ipAddress").getAsString(), text(tech, R.id.ipv4));
        assertEquals(tv.get("ipv6Address").getAsString(), text(tech, R.id.ipv6));
        assertEquals("Ethernet/LAN", text(tech, R.id.connectionType));
        assertEquals(tv.get("mac").getAsString(), text(tech, R.id.mac));
    }
}
