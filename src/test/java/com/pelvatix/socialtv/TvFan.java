/*
 * Test helper behind the gates: a signed-in viewer who opened the dashboard, so the dashboard task
 * stored its tiles (the SocialTV tile points at the social TV stand-in's calendar), and the calendar
 * as the event-list task stores it.
 */
package com.pelvatix.socialtv;

import android.net.Uri;

import com.pelvatix.host.Phone;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.persona.BehindTheGates;
import com.pelvatix.secondscreen.SecondScreenConfig;

import org.robolectric.RuntimeEnvironment;

public final class TvFan {
    private TvFan() {
    }

    public static Phone signedIn() throws Exception {
        Phone phone = new Phone(RuntimeEnvironment.getApplication());
        BehindTheGates.signIn(phone, "tvfan");
        BehindTheGates.openDashboard(phone);
        return phone;
    }

    /** Runs the event-list task, as the calendar does when it opens. */
    public static void fetchCalendar(Phone phone) throws Exception {
        TaskManager.requestTaskExecution(phone.app, SecondScreenConfig.Tasks.TASK_SECONDSCREEN_EVENT_LIST_REFETCH_URI);
        phone.settle();
    }

    public static Uri eventLink(String eventId) {
        return Uri.parse("app_internal://com.pelvatix.thebe/second_screen/" + eventId);
    }
}
