/*
 * The work every email chain starts with and the sync around it, against the email stand-in:
 * the web-mail auth answer, the wipe when another user signs in, and the sync that a Wi-Fi
 * connection starts for actions queued while it could not run.
 */
package com.pelvatix.email.jibe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.email.EmailDevice;
import com.pelvatix.email.model.Email;
import com.pelvatix.email.model.EmailAction;
import com.pelvatix.email.model.EmailUserProfile;
import com.pelvatix.email.ui.EmailListActivity;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.standin.EmailServer;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailSessionTest {
    private final EmailDevice device = new EmailDevice();

    @After
    public void close() {
        device.close();
    }

    /**
     * Opens the INBOX list and waits for one finished run of the folder-mail task.
     */
    private void openInbox() throws Exception {
        device.open(EmailTaskContract.TASK_GET_EMAILS_IN_FOLDER, EmailListActivity.class, "FOLDER_ID", "INBOX");
    }

    /**
     * True when the local database holds an Email row with this subject.
     */
    private boolean stored(String subject) {
        return new Select().from(Email.class).where("subject=?", subject).executeSingle() != null;
    }

    @Test
    public void authIsKeptOnceTheServerSaidYes() throws Exception {
        device.signIn();
        openInbox();
        // The web-mail auth flag is stored as true once the server has accepted the user.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(device.phone.app).getBoolean("webmailauthpreferencekey", false));
    }

    @Test
    public void anAccountTheServerReportsLockedGetsItsMessageAndNoMail() throws Exception {
        device.signIn();
        // With this auth code on the mailbox, opening the inbox must show the locked message,
        // store no mail and leave the auth flag false.
        device.box.authCode = "1006";
        openInbox();
        assertTrue(device.dialog().toString(), device.dialog().contains("Your email account is locked."));
        assertFalse(stored("Trip photos"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(device.phone.app).getBoolean("webmailauthpreferencekey", false));
    }

    @Test
    public void anotherUserSigningInNeverSeesTheFirstUsersMail() throws Exception {
        device.signIn();
        String first = device.user;
        openInbox();
        // The welcome subject carries the user id, so each user's mail can be told apart.
        assertTrue(stored("Welcome, " + first));

        // A second signIn generates another user id; opening the inbox must wipe the first user's
        // stored rows.
        device.signIn();
        openInbox();
        assertTrue(device.screen().contains("Welcome, " + device.user));
        assertFalse(stored("Welcome, " + first));
        // The stored profile now belongs to the second user.
        assertEquals(device.user, EmailUserProfile.getInstance(device.phone.app).userId);
    }

    @Test
    public void aProfileRefreshWhileTheServerIsDownKeepsTheStoredProfile() throws Exception {
        device.signIn();
        openInbox();
        // From here every call to this mailbox fails.
        device.box.unavailable = true;
        // Clears TaskManager's last-run record for GetEmailProfileUnit, so the folders chain below
        // runs the profile unit again.
        TaskManager.resetLastRunTime(device.phone.app, GetEmailProfileUnit.class, null);
        EmailDevice.Runs folders = device.watch(EmailTaskContract.TASK_GET_EMAIL_FOLDERS);
        TaskManager.requestTaskExecution(device.phone.app, EmailTaskContract.TASK_GET_EMAIL_FOLDERS);
        device.await(folders, 1);
        // The chain ends with an error, but the profile stored earlier is kept.
        assertNotNull(folders.error);
        assertEquals(device.user, EmailUserProfile.getInstance(device.phone.app).userId);
    }

    @Test
    public void wifiComingUpSendsWhatWasQueued() throws Exception {
        device.signIn();
        openInbox();
        EmailServer.Message statement = device.message("INBOX", "Your statement");
        // queued while no sync could run: nothing has told the observer
        EmailAction.markEmailForDelete(device.phone.app, statement.mid, "INBOX");
        // Registered before the broadcast, so the sync it starts is counted.
        EmailDevice.Runs sync = device.watch(EmailTaskContract.TASK_SYNC_EMAILS);
        // A Wi-Fi enabled broadcast is what starts the sync for the queued delete.
        device.phone.app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        device.await(sync, 1);
        // statement is the mailbox's own Message object, so the move to Trash shows on it in
        // place.
        assertEquals("Trash", statement.fid);
        List<EmailAction> left = EmailAction.getActions(1);
        // No action is left queued once the sync has sent the delete.
        assertTrue(left.isEmpty());
        assertNotNull(device.message("Trash", "Your statement"));
    }
}
