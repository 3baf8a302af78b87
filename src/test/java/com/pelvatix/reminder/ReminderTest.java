/*
 * Checks SocialTV reminders end to end on a signed-in TvFan phone. Each test starts with an event
 * one hour ahead and the SocialTV calendar open, then taps Preview to set or clear that event's
 * reminder. It then inspects the alarms Robolectric's ShadowAlarmManager holds. One test fires the
 * alarm and follows its notification to the event's second screen. The other clears the reminder
 * and replays a reboot to see that it is not scheduled again. ReminderAlarmService is rebuilt at
 * setup and at the reboot, after external storage is marked mounted.
 */
package com.pelvatix.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.pelvatix.host.Phone;
import com.pelvatix.secondscreen.ui.SecondScreenActivity;
import com.pelvatix.socialtv.TvFan;
import com.pelvatix.standin.SocialTvServer;
import com.pelvatix.standin.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class ReminderTest {
    private Phone phone;
    private SocialTvServer.Event show;

    @Before
    public void aFutureEventInTheCalendar() throws Exception {
        // Storage is mounted first because the ReminderAlarmService built next reads its reminder
        // cache from it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new ReminderAlarmService(); // as a new process does: the reminder cache of this phone's storage
        StandIns.startAll();
        long now = System.currentTimeMillis();
        // The id carries the current time so each run's event is distinct; the event starts in
        // 3600000 ms (one hour) and ends in 7200000 ms.
        show = StandIns.socialTv.addEvent(new SocialTvServer.Event("ev-quiz-" + now, "Quiz Marathon", now + 3600000L, now + 7200000L));
        phone = TvFan.signedIn();
        phone.open(new Intent(Intent.ACTION_VIEW, Uri.parse("app_internal://com.pelvatix.thebe/SocialTV")));
        phone.settle();
    }

    @After
    public void offTheCalendar() {
        // Removes this test's event so later tests do not find it in the calendar.
        StandIns.socialTv.removeEvent(show.id);
    }

    @Test
    public void aReminderSetFromTheCalendarFiresItsNotificationWhichOpensTheEvent() throws Exception {
        // On the calendar, the Preview tap sets the reminder for Quiz Marathon.
        assertTrue(phone.tap("Preview"));
        phone.settle();
        assertEquals("Reminder for 'Quiz Marathon' has been set.",
                ((TextView) Phone.dialogView().findViewById(android.R.id.message)).getText().toString());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm is due 5 * 60000 = 300000 ms before the start; with the start one hour ahead,
        // that is 55 minutes after setup.
        assertEquals(show.start - 5 * 60000L, alarm.triggerAtTime);
        // Sending the PendingIntent directly fires the alarm without waiting, and idling the main
        // looper lets the receiver post the notification.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Quiz Marathon starts in 5 mins. Check it out", shadowOf(notification).getContentText().toString());
        // The notification's content intent carries the event link, which phone.open then follows
        // to a second screen titled with the event name.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(TvFan.eventLink(show.id), tapped.getData());
        phone.open(tapped);
        assertEquals(SecondScreenActivity.class, phone.settle().getClass());
        assertEquals("Quiz Marathon", phone.current().getTitle().toString());
    }

    @Test
    public void aDeletedReminderIsNotScheduledAgainAtBoot() throws Exception {
        assertTrue(phone.tap("Preview"));
        phone.settle();
        assertTrue(phone.tap("OK"));
        phone.settle();
        // A second Preview tap on the same event clears the reminder the first tap set.
        assertTrue(phone.tap("Preview"));
        phone.settle();
        assertTrue(phone.tap("OK"));
        phone.settle();
        assertFalse(ReminderAlarmService.getInstance(phone.app).isReminderSet(show.id));

        // a reboot: every alarm is gone, the new process loads the kept reminders, the boot receiver schedules them
        ShadowAlarmManager.reset();
        // A new ReminderAlarmService reloads the reminders kept in storage, as in setup.
        new ReminderAlarmService();
        // setClass makes the broadcast explicit so it reaches ReminderBootReceiver, and idling the
        // looper runs its onReceive.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(phone.app, ReminderBootReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE));
        // Each remaining alarm's saved intent names its reminder in the Key extra, and none may
        // carry the deleted event's id.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            assertNotEquals(show.id, shadowOf(alarm.operation).getSavedIntent().getStringExtra("Key"));
        assertFalse(ReminderAlarmService.getInstance(phone.app).isReminderSet(show.id));
    }
}
