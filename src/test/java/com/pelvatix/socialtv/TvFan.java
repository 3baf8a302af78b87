/*
 * Test helper behind the gates: a signed-in viewer whose dashboard holds the SocialTV tile (as the
 * dashboard task leaves it, pointing at the social TV stand-in's calendar), and the calendar as
 * the event-list task stores it.
 */
package com.pelvatix.socialtv;

import android.net.Uri;

import com.pelvatix.host.Phone;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.persona.model.DashBoard;
import com.pelvatix.secondscreen.SecondScreenConfig;
import com.pelvatix.sso.SignedIn;
import com.pelvatix.standin.SocialTvServer;

import org.robolectric.RuntimeEnvironment;

public final class TvFan {
    private TvFan() {
    }

    public static Phone signedIn() throws Exception {
        Phone phone = new Phone(RuntimeEnvironment.getApplication());
        SignedIn.as(phone.app, "tvfan", "popcorn");
        DashBoard.TileInfo tile = new DashBoard.TileInfo();
        tile.widgetId = "40";
        tile.widgetType = "SocialTV";
        tile.refreshInterval = "5";
        tile.action = "app_internal://com.pelvatix.thebe/SocialTV";
        tile.dataUrl = SocialTvServer.BASE + "/events";
        tile.save();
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
