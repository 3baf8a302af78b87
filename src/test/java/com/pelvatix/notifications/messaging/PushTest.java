package com.pelvatix.notifications.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.host.Phone;
import com.pelvatix.notifications.model.NotificationInbox;
import com.pelvatix.oxygen.R;
import com.pelvatix.persona.ui.PersonaActivity;
import com.pelvatix.pushed.api.RegisterException;
import com.pelvatix.sso.SignedIn;
import com.pelvatix.standin.StandIns;
import com.pelvatix.thebe.activity.NotificationDetailsActivity;
import com.pelvatix.thebe.util.AppUtil;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());
    /**
     * The shadow of this manager is what the tests read the tray entries from.
     */
    private final NotificationManager tray = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void theDashboardRegistersTheDeviceWithTheNotificationServer() throws Exception {
        SignedIn.as(phone.app, "ann", "secret1");
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse("app_internal://com.pelvatix.thebe/home")));
        phone.settle();
        // Opening the home link must reach PersonaActivity, and that visit is what registers the
        // device.
        assertTrue(phone.opened.contains(PersonaActivity.class));
        assertTrue(registered("ann"));
        JsonObject device = StandIns.notifications.devices("ann").get(0);
        assertEquals(GCMRegistrar.getRegistrationId(phone.app), device.get("DeviceCloudToken").getAsString());
        assertEquals("Android", device.get("OSType").getAsString());
    }

    @Test
    public void aUserNameInGreekLettersRegistersUnderThatName() throws Exception {
        SignedIn.as(phone.app, "Ζωή", "pw");
        NotificationHelper.registerDevice(phone.app);
        assertTrue(registered("Ζωή"));
    }

    @Test(expected = RegisterException.class)
    public void registeringWhileTheServerCannotBeReachedFails() throws Exception {
        new MNSServerAgent() {
            @Override
            protected HttpUriRequest getRegisterRequest(Context context, String regId) {
                // The request goes to port 1 on the local host, where the connection is expected
                // to fail, and register must report that as RegisterException.
                return new HttpPost("http://127.0.0.1:1/registerdevice");
            }
        }.register(phone.app, "token");
    }

    @Test
    public void aPushPostsATrayNotificationThatOpensTheMessageAndRefreshesTheInbox() throws Exception {
        SignedIn.as(phone.app, "cara", "pw");
        NotificationHelper.registerDevice(phone.app);
        assertTrue(registered("cara"));
        // push returns the message id, used to find the stored row; the wait needs both the tray
        // entry and the row, and the row's messageStatus is still false before the entry is
        // opened.
        final String id = StandIns.notifications.push(phone.app, "cara", "Your order has shipped", "7", null);
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !shadowOf(tray).getAllNotifications().isEmpty() && stored(id) != null;
            }
        }, 20000));
        Notification note = shadowOf(tray).getAllNotifications().get(0);
        assertEquals("Your order has shipped", shadowOf(note).getContentText());
        assertFalse(stored(id).messageStatus);

        // With the EULA accepted, sending the entry's intent opens NotificationDetailsActivity
        // directly.
        AppUtil.setEulaAccepted(phone.app);
        note.contentIntent.send();
        Activity details = phone.settle();
        assertEquals(NotificationDetailsActivity.class, details.getClass());
        assertEquals("Your order has shipped", ((TextView) details.findViewById(R.id.notitificationMessage)).getText().toString());
    }

    @Test
    public void eachActionCodeTheCodeHandlesGetsItsOwnTrayEntryAndTarget() throws Exception {
        SignedIn.as(phone.app, "dee", "pw");
        NotificationHelper.registerDevice(phone.app);
        assertTrue(registered("dee"));
        // Code 111 targets the URL it carries; 110 targets the smartCam link with the payload in
        // the data extra; 500 sets RefreshCards; 9 falls to the details link. All four count as
        // new.
        StandIns.notifications.push(phone.app, "dee", "Kick-off in 10 minutes", "111", "app_internal://com.pelvatix.thebe/second_screen/42");
        StandIns.notifications.push(phone.app, "dee", "Someone is at the door", "110", "sp=cam1");
        StandIns.notifications.push(phone.app, "dee", "New cards for you", "500", null);
        StandIns.notifications.push(phone.app, "dee", "Welcome aboard", "9", null);
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(tray).size() == 4;
            }
        }, 20000));
        assertEquals("app_internal://com.pelvatix.thebe/second_screen/42", target("Kick-off in 10 minutes").getDataString());
        assertEquals("app://com.pelvatix.thebe/smartCam", target("Someone is at the door").getDataString());
        assertEquals("sp=cam1", target("Someone is at the door").getStringExtra("data"));
        assertTrue(target("New cards for you").getBooleanExtra("RefreshCards", false));
        assertEquals("app://com.pelvatix.thebe/notitificationDetails", target("Welcome aboard").getDataString());
        assertEquals(4, AppUtil.getNewNotificationsCount(phone.app));
    }

    @Test
    public void twoMessagesInTheTrayEachOpenTheirOwnText() throws Exception {
        SignedIn.as(phone.app, "nell", "pw");
        NotificationHelper.registerDevice(phone.app);
        assertTrue(registered("nell"));
        // The second push is sent only after the first is in the tray, so the two arrive one at a
        // time.
        StandIns.notifications.push(phone.app, "nell", "Your bill is ready", "7", null);
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(tray).size() == 1;
            }
        }, 20000));
        StandIns.notifications.push(phone.app, "nell", "Your order has shipped", "7", null);
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(tray).size() == 2;
            }
        }, 20000));

        AppUtil.setEulaAccepted(phone.app);
        // The entry is picked by its text, not its position, so the check does not depend on tray
        // order.
        for (Notification note : shadowOf(tray).getAllNotifications())
            if ("Your bill is ready".equals(shadowOf(note).getContentText().toString()))
                note.contentIntent.send();
        Activity details = phone.settle();
        assertEquals("Your bill is ready", ((TextView) details.findViewById(R.id.notitificationMessage)).getText().toString());
    }

    @Test
    public void withNotificationsTurnedOffAPushIsCountedButNotShown() throws Exception {
        SignedIn.as(phone.app, "eli", "pw");
        // notificationKey set to false in this preferences file turns tray entries off; the push
        // must still be stored and counted.
        phone.app.getSharedPreferences("com.pelvatix.thebe.prefs", 0).edit().putBoolean("notificationKey", false).commit();
        NotificationHelper.registerDevice(phone.app);
        assertTrue(registered("eli"));
        final String id = StandIns.notifications.push(phone.app, "eli", "Quiet please", "7", null);
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return stored(id) != null;
            }
        }, 20000));
        assertEquals(0, shadowOf(tray).size());
        assertEquals(1, AppUtil.getNewNotificationsCount(phone.app));
    }

    @Test
    public void anotherUserSigningInUnregistersTheLastUserAndClearsTheirMessages() throws Exception {
        SignedIn.as(phone.app, "ivy", "pw");
        NotificationHelper.registerDevice(phone.app);
        assertTrue(registered("ivy"));
        StandIns.notifications.push(phone.app, "ivy", "For Ivy only", "7", null);
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(tray).size() == 1 && !new Select().from(NotificationInbox.class).execute().isEmpty();
            }
        }, 20000));

        SignedIn.as(phone.app, "jon", "pw");
        NotificationHelper.registerDevice(phone.app);
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return StandIns.notifications.devices("ivy").isEmpty() && GCMRegistrar.getRegistrationId(phone.app).isEmpty();
            }
        }, 20000));
        assertEquals(0, shadowOf(tray).size());
        assertTrue(new Select().from(NotificationInbox.class).execute().isEmpty());
        // GCM answers the unregister later, so the chain's RegisterDeviceUnit still saw the old id:
        // the new user's device is registered by the next registerDevice (the next dashboard)
        NotificationHelper.registerDevice(phone.app);
        assertTrue(registered("jon"));
    }

    /**
     * True only when a device listed for the user carries the current registration id;
     * registration is asynchronous, so this polls for up to 20 s.
     */
    private boolean registered(final String userId) throws Exception {
        return phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (JsonObject device : StandIns.notifications.devices(userId))
                    if (device.get("DeviceCloudToken").getAsString().equals(GCMRegistrar.getRegistrationId(phone.app)))
                        return true;
                return false;
            }
        }, 20000);
    }

    private static NotificationInbox stored(String id) {
        // The first row with that notificationID, or null when none is stored yet.
        List<NotificationInbox> rows = new Select().from(NotificationInbox.class).where("notificationID = ?", id).execute();
        return rows.isEmpty() ? null : rows.get(0);
    }

    private Intent target(String text) {
        for (Notification note : shadowOf(tray).getAllNotifications())
            if (text.equals(shadowOf(note).getContentText().toString()))
                return shadowOf(note.contentIntent).getSavedIntent();
        throw new AssertionError("no tray entry " + text);
    }
}
