package com.pelvatix.thebe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.host.Phone;
import com.pelvatix.notifications.model.NotificationInbox;
import com.pelvatix.oxygen.R;
import com.pelvatix.sso.SignedIn;
import com.pelvatix.standin.NotificationServer;
import com.pelvatix.standin.StandIns;
import com.pelvatix.thebe.util.AppSolver;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Tests the notification inbox and details screens against the notification server run by
 * StandIns. Each test signs its own user in with SignedIn.as. openInbox then opens the inbox link
 * and waits until the list has rows, which means the inbox sync has stored them. The tests cover
 * order and bold unread titles, marking a message read on the phone and on the server, reuse of
 * the single-top details screen, a message with no target, a pushed message's link, an emptied
 * sync, and being offline. title, bold and text read row and screen views.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationInboxTest {
    /**
     * The internal link for the inbox; when the device is offline, the same link leads to
     * AppSolver instead.
     */
    private static final Uri INBOX = Uri.parse("app_internal://com.pelvatix.thebe/notifications");
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    @Test
    public void theInboxListsTheUsersMessagesNewestFirstWithTheUnreadInBold() throws Exception {
        SignedIn.as(phone.app, "dan", "pw");
        ListView list = (ListView) openInbox().findViewById(android.R.id.list);
        // Each user gets the same three messages from the server. Rows run newest first, and the
        // first two are unread.
        assertEquals(3, list.getChildCount());
        assertEquals("Stay in the know", title(list, 0).getText().toString());
        assertTrue(bold(title(list, 0)));
        assertEquals("Your bill is ready", title(list, 1).getText().toString());
        assertTrue(bold(title(list, 1)));
        assertEquals("Service appointment confirmed", title(list, 2).getText().toString());
        assertFalse(bold(title(list, 2)));
    }

    @Test
    public void readingAMessageMarksItReadHereAndOnTheServerAndContinueOpensItsTarget() throws Exception {
        SignedIn.as(phone.app, "fia", "pw");
        openInbox();
        assertTrue(phone.tap("Stay in the know"));
        Activity details = phone.settle();
        assertEquals(NotificationDetailsActivity.class, details.getClass());
        assertEquals("Choose which alerts this app shows you in Settings.", text(details, R.id.notitificationMessage));
        // A message with a Continue target hides the close button.
        assertEquals(View.GONE, details.findViewById(R.id.closeButton).getVisibility());
        NotificationServer.Message message = null;
        // Finds the server's copy of the tapped message, so that its read flag can be watched.
        for (NotificationServer.Message each : StandIns.notifications.inbox("fia"))
            if (each.subject.equals("Stay in the know"))
                message = each;
        final NotificationServer.Message onServer = message;
        // The read mark reaches the server after the details screen opens, so the test waits for
        // the flag. The stored row's messageStatus must then be true as well.
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return onServer.read;
            }
        }, 20000));
        assertTrue(new Select().from(NotificationInbox.class).where("notificationID = ?", onServer.id)
                .<NotificationInbox>executeSingle().messageStatus);

        // Continue follows the message's action, which for this message leads to the settings
        // screen.
        assertTrue(phone.tap("Continue"));
        assertEquals(SettingsActivity.class, phone.settle().getClass());
    }

    @Test
    public void aSecondMessageOpenedOnTheDetailsScreenShowsItsOwnText() throws Exception {
        SignedIn.as(phone.app, "jo", "pw");
        openInbox();
        assertTrue(phone.tap("Stay in the know"));
        Activity details = phone.settle();
        assertEquals("Choose which alerts this app shows you in Settings.", text(details, R.id.notitificationMessage));

        NotificationServer.Message bill = null;
        for (NotificationServer.Message each : StandIns.notifications.inbox("jo"))
            if (each.subject.equals("Your bill is ready"))
                bill = each;
        // the details screen is single top (manifest): the next message opened goes to the screen already shown
        Intent next = new Intent(Intent.ACTION_VIEW, Uri.parse("app_internal://com.pelvatix.thebe/notitificationDetails"),
                phone.app, NotificationDetailsActivity.class).putExtra("NOTIFICATION_ID", bill.id).putExtra("ACTION_CODE", bill.actionCode)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With FLAG_ACTIVITY_SINGLE_TOP, open returns the details activity already shown. It must
        // then show the bill's own text, so the screen has to load the message from the new
        // intent.
        assertEquals(details, phone.open(next));
        assertEquals(details, phone.settle());
        assertEquals(bill.message, text(details, R.id.notitificationMessage));
    }

    @Test
    public void aMessageWithNowhereToGoOffersOnlyClose() throws Exception {
        SignedIn.as(phone.app, "gia", "pw");
        openInbox();
        assertTrue(phone.tap("Your bill is ready"));
        Activity details = phone.settle();
        // A message with no target hides Continue, and Close returns to the inbox.
        assertEquals(View.GONE, details.findViewById(R.id.continueButton).getVisibility());
        assertTrue(phone.tap("Close"));
        assertEquals(NotificationInboxActivity.class, phone.settle().getClass());
    }

    @Test
    public void aSocialTvRowOpensTheLinkItCarries() throws Exception {
        SignedIn.as(phone.app, "hugo", "pw");
        // push stores a new message for hugo whose target is the settings link, so tapping its row
        // must open that screen.
        StandIns.notifications.push(phone.app, "hugo", "Kick-off in 10 minutes", "111",
                "app_internal://com.pelvatix.thebe/settings");
        openInbox();
        assertTrue(phone.tap("Kick-off in 10 minutes"));
        assertEquals(SettingsActivity.class, phone.settle().getClass());
    }

    @Test
    public void aSyncThatFindsTheInboxEmptiedEmptiesTheList() throws Exception {
        SignedIn.as(phone.app, "eli", "pw");
        final Activity inbox = openInbox();
        ListView list = (ListView) inbox.findViewById(android.R.id.list);
        // what a sync that finds no messages does: it deletes the stored rows and tells the list
        new Delete().from(NotificationInbox.class).execute();
        // The list is told through the table's content URI, the way a sync tells it. It must then
        // show the empty message with no rows.
        phone.app.getContentResolver().notifyChange(ContentProvider.createUri(NotificationInbox.class, null), null);
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return inbox.findViewById(R.id.notification_emptymessage).getVisibility() == View.VISIBLE;
            }
        }, 20000));
        // Both the adapter and the laid-out rows must be empty, so the old rows are gone and not
        // merely covered by the message.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void offlineTheInboxAsksForANetworkInsteadOfListing() throws Exception {
        SignedIn.as(phone.app, "ida", "pw");
        // A null active network makes the device offline.
        shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        phone.open(new Intent(Intent.ACTION_VIEW, INBOX));
        // Offline, the inbox link resolves to AppSolver, and no sync stores any inbox rows.
        assertEquals(AppSolver.class, phone.settle().getClass());
        assertTrue(new Select().from(NotificationInbox.class).execute().isEmpty());
    }

    private Activity openInbox() throws Exception {
        phone.open(new Intent(Intent.ACTION_VIEW, INBOX));
        final Activity inbox = phone.settle();
        assertEquals(NotificationInboxActivity.class, inbox.getClass());
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) inbox.findViewById(android.R.id.list)).getChildCount() > 0;
            }
        }, 20000));
        return inbox;
    }

    private static TextView title(ListView list, int row) {
        // Row titles are found by the title id from the sso module's R class.
        return (TextView) list.getChildAt(row).findViewById(com.pelvatix.sso.R.id.title);
    }

    private static boolean bold(TextView view) {
        // Bold can come from fake-bold paint or from a bold typeface style, so a title counts as
        // bold if either is set.
        return view.getPaint().isFakeBoldText() || view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
