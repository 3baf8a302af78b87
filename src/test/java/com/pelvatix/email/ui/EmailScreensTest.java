/*
 * The email jobs run from their screens as a person would, signed in, against the email
 * stand-in: folders, a folder's list, reading, attachments, delete, move, read/unread, search,
 * folder create/delete, compose (share, reply-all, forward), drafts, the Outbox and the
 * background sync. Each test has its own user, so its mailbox starts from the stand-in's sample:
 * INBOX "Welcome, <user>" (Dana Reed, unread), "Trip photos" (Lee Park, cc Dana, plan.txt,
 * unread), "Your statement" (Billing); SentMail "Lunch?"; folders Drafts, Trash, Receipts.
 */
package com.pelvatix.email.ui;

import static com.pelvatix.email.EmailDevice.find;
import static com.pelvatix.email.EmailDevice.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelvatix.email.EmailConstants;
import com.pelvatix.email.EmailDevice;
import com.pelvatix.email.EmailDevice.Runs;
import com.pelvatix.email.jibe.EmailTaskContract;
import com.pelvatix.email.model.Email;
import com.pelvatix.email.model.EmailAction;
import com.pelvatix.email.model.EmailOutbox;
import com.pelvatix.email.util.EmailAddrEditView;
import com.pelvatix.host.Phone;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.oxygen.R;
import com.pelvatix.standin.EmailServer;
import com.pelvatix.standin.StandIns;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The qualifiers give each test the same 411 x 891 dp screen, so the same list rows exist as child
 * views on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class EmailScreensTest {
    private final EmailDevice device = new EmailDevice();
    /**
     * Same phone object as the device's, aliased for shorter test code.
     */
    private final Phone phone = device.phone;
    private String user;
    private EmailServer.Mailbox box;

    /**
     * Each test signs in a new user, whose mailbox box the tests edit directly to change what the
     * server holds.
     */
    @Before
    public void signIn() throws Exception {
        device.signIn();
        user = device.user;
        box = device.box;
    }

    @After
    public void close() {
        device.close();
    }

    private Runs watch(Uri task) {
        return device.watch(task);
    }

    /**
     * times is the total number of finished runs seen by this watcher, so a watcher reused for a
     * second step waits for 2.
     */
    private Activity await(Runs runs, int times) throws Exception {
        return device.await(runs, times);
    }

    private Activity open(Uri task, Class<? extends Activity> type, String... extras) throws Exception {
        return device.open(task, type, extras);
    }

    /**
     * Waits on the folder-mail task, which the list screen starts for folderId.
     */
    private Activity openList(String folderId) throws Exception {
        return open(EmailTaskContract.TASK_GET_EMAILS_IN_FOLDER, EmailListActivity.class, "FOLDER_ID", folderId);
    }

    /** Opens the inbox's "Trip photos" and waits for its details. */
    private Activity openTripPhotos() throws Exception {
        openList("INBOX");
        // Registered before the tap, so the details run the tap starts is not missed.
        Runs details = watch(EmailTaskContract.TASK_GET_EMAIL_DETAILS);
        tap("Trip photos");
        return await(details, 1);
    }

    private List<String> screen() {
        return device.screen();
    }

    private void tap(String text) {
        device.tap(text);
    }

    private void menu(int id) {
        device.menu(id);
    }

    private EmailServer.Message message(String folder, String subject) {
        return device.message(folder, subject);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks an item of the contextual bar the checked rows opened, also one in its overflow. */
    private void cab(int id) throws Exception {
        // The contextual ActionMode is kept in EmailListFragment's private actionMode field and is
        // read by reflection; getDeclaredField throws NoSuchFieldException if the field is
        // renamed.
        Object list = ((SherlockFragmentActivity) phone.current()).getSupportFragmentManager().findFragmentById(R.id.email_frag);
        java.lang.reflect.Field mode = EmailListFragment.class.getDeclaredField("actionMode");
        mode.setAccessible(true);
        ((com.actionbarsherlock.view.ActionMode) mode.get(list)).getMenu().performIdentifierAction(id, 0);
    }

    /** Ticks the check box of the list row that shows this text. */
    private void check(String text) {
        // Only rows attached as ListView children are searched, so the row must be on screen; the
        // first row showing the text is ticked.
        ListView list = (ListView) phone.current().findViewById(R.id.email_listView);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i), new ArrayList<String>()).contains(text)) {
                ((CheckBox) list.getChildAt(i).findViewById(com.pelvatix.sso.R.id.checkBox)).performClick();
                return;
            }
        // Fails the test when no row on screen shows the text.
        throw new AssertionError("no row shows " + text);
    }

    // ---- jobs ----------------------------------------------------------------------------

    @Test
    public void foldersShowTheirCountsAndARefreshShowsNewMail() throws Exception {
        open(EmailTaskContract.TASK_GET_EMAIL_FOLDERS, EmailFoldersActivity.class);
        List<String> shown = screen();
        // The count follows the folder name in screen order; INBOX holds 3 mails, 2 of them
        // unread, so it reads "2 New / 3".
        assertEquals("2 New / 3", shown.get(shown.indexOf("Inbox") + 1));
        // SentMail holds one message.
        assertEquals("1", shown.get(shown.indexOf("Sent Mail") + 1));
        assertTrue(shown.contains("Receipts"));

        // Marked unread so that both numbers rise, giving "3 New / 4" after the refresh.
        box.add("INBOX", new EmailServer.Address("kim@example.com", "Kim"), "New one", "<p>hi</p>",
                System.currentTimeMillis()).unread = true;
        // Registered before Refresh, so the folders run it starts is counted.
        Runs runs = watch(EmailTaskContract.TASK_GET_EMAIL_FOLDERS);
        tap("Refresh");
        await(runs, 1);
        shown = screen();
        assertEquals("3 New / 4", shown.get(shown.indexOf("Inbox") + 1));
    }

    @Test
    public void aFolderListsItsMailPageByPageAndTheDropDownSwitchesFolder() throws Exception {
        // Adds 30 messages, each dated 20 + i days back (86400000 ms is one day), so the server's
        // INBOX holds 3 + 30 = 33.
        for (int i = 0; i < 30; i++)
            box.add("INBOX", new EmailServer.Address("news@example.com", "News"), "Issue " + i, "<p>n</p>",
                    System.currentTimeMillis() - 86400000L * (20 + i));
        Activity list = openList("INBOX");
        assertTrue(screen().containsAll(java.util.Arrays.asList("Dana Reed", "Welcome, " + user, "Trip photos")));
        // Only the first 25 of those 33 are stored after the first load.
        assertEquals(25, new Email().getEmailCount("INBOX"));

        Runs page = watch(EmailTaskContract.TASK_GET_EMAILS_IN_FOLDER);
        ListView rows = (ListView) list.findViewById(R.id.email_listView);
        // Selecting row 24, the 25th and last loaded, starts the next page, after which all 33 are
        // stored.
        rows.setSelection(24);
        await(page, 1);
        assertEquals(33, new Email().getEmailCount("INBOX"));

        Runs sent = watch(EmailTaskContract.TASK_GET_EMAILS_IN_FOLDER);
        ((SherlockFragmentActivity) list).getSupportActionBar().setSelectedNavigationItem(2);
        await(sent, 1);
        assertTrue(screen().contains("Lunch?"));
        assertFalse(screen().contains("Trip photos"));
    }

    @Test
    public void readingAnEmailShowsItsPartsAndMarksItRead() throws Exception {
        Activity detail = openTripPhotos();
        assertEquals(EmailDetailActivity.class, detail.getClass());
        // Trip photos is the second of the three INBOX mails.
        assertEquals("2 of 3", detail.getTitle().toString());
        WebView body = (WebView) detail.findViewById(R.id.emailWebView);
        // The body is passed to the WebView with loadData; the shadow keeps the last data loaded.
        assertEquals("<p>The photos from the trip, and the plan.</p>", shadowOf(body).getLastLoadData().data);
        // Clicking the header shows the attachment row; "25 B" is plan.txt's size, 12 bytes for
        // "Day 1: lake\n" plus 13 for "Day 2: hills\n".
        detail.findViewById(R.id.emailDetail).performClick();
        List<String> shown = screen();
        assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("Trip photos", "plan.txt", "25 B")));
        String to = ((TextView) detail.findViewById(R.id.emailTo)).getText().toString();
        String cc = ((TextView) detail.findViewById(R.id.emailCc)).getText().toString();
        // To shows the user's own address only, while the cc'd address appears in Cc alone.
        assertTrue(to, to.contains(user + "@example.com") && !to.contains("dana.reed"));
        assertTrue(cc, cc.contains("dana.reed@example.com"));
        // Opening the mail clears its unread flag on the server.
        assertFalse(message("INBOX", "Trip photos").unread);
    }

    @Test
    public void anAttachmentIsSavedToDownloadsOrHandedToAViewer() throws Exception {
        openTripPhotos();

        // Registers Viewer with an ACTION_VIEW filter for text/plain file URIs, so the preview
        // intent resolves to it.
        ComponentName viewer = new ComponentName(phone.app, Viewer.class);
        shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter texts = new IntentFilter(Intent.ACTION_VIEW);
        texts.addCategory(Intent.CATEGORY_DEFAULT);
        texts.addDataScheme("file");
        texts.addDataType("text/plain");
        shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(viewer, texts);
        // One watcher serves both the save and the preview, so the preview waits for its second
        // finished run.
        Runs download = watch(EmailTaskContract.TASK_GET_EMAIL_ATTACHMENT);
        tap("plan.txt");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(R.id.save, 0);
        await(download, 1);
        assertEquals("Attachment saved successfully", toast().trim());
        // The save lands in the Download folder of external storage under the attachment's name.
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/plan.txt");
        assertEquals("Day 1: lake\nDay 2: hills\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        tap("plan.txt");
        // Preview downloads the file again and starts Viewer with its file URI and MIME type.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.preview, 0);
        await(download, 2);
        assertEquals(Viewer.class, phone.current().getClass());
        Intent view = phone.current().getIntent();
        assertEquals("text/plain", view.getType());
        assertEquals("Day 1: lake\nDay 2: hills\n",
                new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8));
    }

    /** A viewer app on the device for text files. */
    public static class Viewer extends Activity {
    }

    @Test
    public void deletingCheckedMailMovesItToTheTrash() throws Exception {
        openList("INBOX");
        check("Your statement");
        // The first Delete asks for confirmation; the sync starts only with the second tap, after
        // the watcher is registered.
        tap("Delete");
        Runs sync = watch(EmailTaskContract.TASK_SYNC_EMAILS);
        tap("Delete");
        await(sync, 1);
        assertEquals("Email Deleted Successfully", toast());
        // the list reloads after the sync
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !screen().contains("Your statement");
            }
        }, 20000));
        // The mail has left INBOX on the server and now sits in Trash.
        assertNull(message("INBOX", "Your statement"));
        assertNotNull(message("Trash", "Your statement"));
    }

    @Test
    public void checkedMailMovesToTheFolderPicked() throws Exception {
        Activity list = openList("INBOX");
        check("Trip photos");
        // Move opens the folder picker for a result; the test opens EmailFoldersActivity itself
        // and waits for its folders task.
        cab(R.id.menuEmailMove);
        Activity picker = open(EmailTaskContract.TASK_GET_EMAIL_FOLDERS, EmailFoldersActivity.class);
        tap("Receipts");
        // Tapping a folder sets the picker's result and finishes it.
        assertTrue(picker.isFinishing());
        Runs sync = watch(EmailTaskContract.TASK_SYNC_EMAILS);
        // The picker's result is handed to the list by hand, paired with the intent the list
        // started for it, and this starts the move's sync.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        await(sync, 1);
        assertEquals("Email Moved Successfully", toast());
        assertFalse(screen().contains("Trip photos"));
        assertNotNull(message("Receipts", "Trip photos"));
    }

    @Test
    public void markReadAndUnreadReachTheServer() throws Exception {
        openList("INBOX");
        check("Welcome, " + user);
        Runs sync = watch(EmailTaskContract.TASK_SYNC_EMAILS);
        // Mark-read runs a sync; the same watcher counts the mark-unread run as its second.
        cab(R.id.menuEmailRead);
        await(sync, 1);
        assertEquals("Set email status successfully", toast());
        assertFalse(message("INBOX", "Welcome, " + user).unread);

        check("Your statement");
        cab(R.id.menuEmailUnread);
        await(sync, 2);
        assertTrue(message("INBOX", "Your statement").unread);
    }

    @Test
    public void aSearchListsTheMatchingMailAndOpensIt() throws Exception {
        openList("INBOX");
        tap("Search");
        Activity search = phone.settle();
        assertEquals(EmailSearchActivity.class, search.getClass());
        Runs runs = watch(EmailTaskContract.TASK_SEARCH_EMAIL);
        // Submitting the query (true) starts the search task.
        find(search.getWindow().getDecorView(), com.actionbarsherlock.widget.SearchView.class).setQuery("lee", true);
        await(runs, 1);
        assertTrue(screen().contains("Trip photos"));
        assertFalse(screen().contains("Your statement"));
        // The Subject filter hides Trip photos because "lee" matches its sender, not its subject;
        // tapping All below brings it back.
        tap("Subject");
        phone.settle();
        assertFalse(screen().contains("Trip photos"));
        tap("All");
        phone.settle();

        Runs details = watch(EmailTaskContract.TASK_GET_EMAIL_DETAILS);
        tap("Trip photos");
        Activity detail = await(details, 1);
        // The position is counted among the search results, so the one match reads "1 of 1".
        assertEquals("1 of 1", detail.getTitle().toString());
        assertEquals("<p>The photos from the trip, and the plan.</p>",
                shadowOf((WebView) detail.findViewById(R.id.emailWebView)).getLastLoadData().data);
    }

    @Test
    public void aNewFolderIsCreatedOnTheServer() throws Exception {
        open(EmailTaskContract.TASK_GET_EMAIL_FOLDERS, EmailFoldersActivity.class);
        Runs sync = watch(EmailTaskContract.TASK_SYNC_EMAILS);
        tap("New folder");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("  Projects ");
        tap("Ok");
        await(sync, 1);
        assertEquals("New Folder created", toast());
        assertTrue(box.folders.contains("Projects"));
        assertTrue(screen().contains("Projects"));
    }

    @Test
    public void aFolderIsDeletedAfterALongPressAndConfirmation() throws Exception {
        Activity folders = open(EmailTaskContract.TASK_GET_EMAIL_FOLDERS, EmailFoldersActivity.class);
        ListView list = (ListView) folders.findViewById(R.id.getFoldersListView);
        View row = null;
        // row stays null, and performLongClick then throws, when Receipts is not among the rows on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i), new ArrayList<String>()).contains("Receipts"))
                row = list.getChildAt(i);
        row.performLongClick();
        // Long press offers Delete; the second Delete confirms and starts the sync.
        tap("Delete");
        Runs sync = watch(EmailTaskContract.TASK_SYNC_EMAILS);
        tap("Delete");
        await(sync, 1);
        assertEquals("Folder deleted", toast());
        assertFalse(box.folders.contains("Receipts"));
        assertFalse(screen().contains("Receipts"));
    }

    @Test
    public void textAndAFileSharedFromAnotherAppAreSentWithTheUpload() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "list.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("milk, eggs".getBytes(StandardCharsets.UTF_8));
        out.close();
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "Shopping")
                .putExtra(Intent.EXTRA_TEXT, "for the weekend").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        // The share carries a subject, text and a file URI, as another app would send it with
        // ACTION_SEND.
        phone.open(share.setType("text/plain"));
        // the app's first start asks for the licence before it goes on to the shared content
        phone.settle().findViewById(R.id.btnAccept).performClick();
        Activity compose = phone.settle();
        assertEquals(EmailComposeActivity.class, compose.getClass());
        // The compose screen is filled from the share: subject, text and the file's name as an
        // attachment.
        assertTrue(screen().containsAll(java.util.Arrays.asList("Shopping", "for the weekend", "list.txt")));

        ((EditText) compose.findViewById(R.id.composeTo)).setText("lee.park@example.com");
        Runs sync = watch(EmailTaskContract.TASK_SYNC_EMAILS);
        tap("Send");
        await(sync, 1);
        EmailServer.Message sent = message("SentMail", "Shopping");
        assertEquals("lee.park@example.com", sent.to.get(0).address);
        assertTrue(sent.body.contains("for the weekend"));
        assertEquals("list.txt", sent.parts.get(0).name);
        assertEquals("milk, eggs", new String(sent.parts.get(0).bytes, StandardCharsets.UTF_8));
        // The recipient's mailbox, looked up by the address's local part, receives the mail.
        assertNotNull(StandIns.email.mailbox("lee.park").in("INBOX").get(0));
    }

    @Test
    public void aSharedFileWhoseNameHasASpaceIsUploadedAndSent() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "shopping list.txt");
        // The space in the file name must survive upload and send, as the part's name shows.
        Files.write(file.toPath(), "milk".getBytes(StandardCharsets.UTF_8));
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "List")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        phone.open(share.setType("text/plain"));
        phone.settle().findViewById(R.id.btnAccept).performClick();
        ((EditText) phone.settle().findViewById(R.id.composeTo)).setText("lee.park@example.com");
        Runs sync = watch(EmailTaskContract.TASK_SYNC_EMAILS);
        tap("Send");
        await(sync, 1);
        assertEquals("shopping list.txt", message("SentMail", "List").parts.get(0).name);
    }

    @Test
    public void replyToAllAddressesTheSenderAndTheOthersButNotTheUser() throws Exception {
        openTripPhotos();
        menu(R.id.menuEmailReplyAll);
        Activity compose = phone.settle();
        assertEquals("Re: Trip photos", ((EditText) compose.findViewById(R.id.composeSubject)).getText().toString());
        ((EditText) compose.findViewById(R.id.composeBody)).setText("Great photos!");
        Runs sync = watch(EmailTaskContract.TASK_SYNC_EMAILS);
        tap("Send");
        await(sync, 1);
        EmailServer.Message sent = message("SentMail", "Re: Trip photos");
        // Reply-all puts only the sender in To, keeps the cc'd address in Cc and leaves out the
        // user's own address.
        assertEquals("lee.park@example.com", sent.to.get(0).address);
        assertEquals(1, sent.to.size());
        assertEquals("dana.reed@example.com", sent.cc.get(0).address);
        assertTrue(sent.body.contains("Great photos!") && sent.body.contains("The photos from the trip"));
        // The original mail is flagged as replied on the server.
        assertTrue(message("INBOX", "Trip photos").replied);
    }

    @Test
    public void aReplyWaitingForItsMailsDetailsIsNotFilledByAnotherMailsDetails() throws Exception {
        openList("INBOX");
        Runs details = watch(EmailTaskContract.TASK_GET_EMAIL_DETAILS);
        // Reply-all opened directly with the Trip photos id, so the compose screen must load that
        // mail's details itself.
        phone.open(new Intent(phone.app, EmailComposeActivity.class).putExtra("MODE", EmailConstants.REPLY_TO_ALL_MODE)
                .putExtra("MESSAGE_ID", message("INBOX", "Trip photos").mid).putExtra("FOLDER_ID", "INBOX"));
        Intent own = null;
        // Idles in 10 ms steps, up to 500 times (5 s), until the app starts a service;
        // getNextStartedService takes that intent off Robolectric's queue, so the reply's own
        // details request is held back.
        for (int i = 0; own == null && i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            own = shadowOf(phone.app).getNextStartedService();
        }
        // while the reply's own request waits, another screen's request for another mail ends
        TaskManager.requestTaskExecution(phone.app, EmailTaskContract.TASK_GET_EMAIL_DETAILS.buildUpon()
                .appendQueryParameter("FolderId", "INBOX")
                .appendQueryParameter("MessageId", message("INBOX", "Your statement").mid).build());
        // The other mail's details run finishes first, while the reply's request is still held.
        assertTrue(phone.pump.runUntil(() -> details.finished == 1, 30000));
        // Releasing the held request lets the reply's own details finish as the watcher's second
        // run.
        phone.app.startService(own);
        Activity compose = await(details, 2);
        // Cc must hold Trip photos' cc address, so the reply was filled from its own mail and not
        // from the one finished first.
        assertTrue(((EditText) compose.findViewById(R.id.composeCc)).getText().toString().contains("dana.reed@example.com"));
    }

    @Test
    public void aRecipientDeletedFromTheFieldIsNotSentTo() throws Exception {
        openTripPhotos();
        menu(R.id.menuEmailReply);
        Activity compose = phone.settle();
        EditText to = (EditText) compose.findViewById(R.id.composeTo);
        assertTrue(to.getText().toString().contains("lee.park@example.com"));
        // The whole prefilled To text is selected and deleted before the new address is typed.
        to.setSelection(0, to.length());
        to.getText().delete(0, to.length());
        to.getText().append("kim@example.com");
        Runs sync = watch(EmailTaskContract.TASK_SYNC_EMAILS);
        tap("Send");
        await(sync, 1);
        EmailServer.Message sent = message("SentMail", "Re: Trip photos");
        assertEquals(1, sent.to.size());
        assertEquals("kim@example.com", sent.to.get(0).address);
    }

    @Test
    public void addressesSeparatedBySemicolonAndSpaceAllBecomeHandles() throws Exception {
        Activity compose = phone.open(new Intent(phone.app, EmailComposeActivity.class));
        EmailAddrEditView to = (EmailAddrEditView) compose.findViewById(R.id.composeTo);
        to.addAddressString("lee.park@example.com; dana.reed@example.com");
        // Each address is kept with its space dropped and a ";" after it, including the last.
        assertEquals("lee.park@example.com;dana.reed@example.com;", to.getAddressString());
    }

    @Test
    public void aForwardCarriesTheOriginalAttachment() throws Exception {
        openTripPhotos();
        menu(R.id.menuEmailForward);
        Activity compose = phone.settle();
        // The forward screen prefixes "Fw: " to the subject and lists the original attachment.
        assertTrue(screen().containsAll(java.util.Arrays.asList("Fw: Trip photos", "plan.txt")));
        ((EditText) compose.findViewById(R.id.composeTo)).setText("kim@example.com");
        Runs sync = watch(EmailTaskContract.TASK_SYNC_EMAILS);
        tap("Send");
        await(sync, 1);
        EmailServer.Message sent = message("SentMail", "Fw: Trip photos");
        assertEquals("plan.txt", sent.parts.get(0).name);
        // The original mail is flagged as forwarded on the server.
        assertTrue(message("INBOX", "Trip photos").forwarded);
    }

    @Test
    public void aSavedDraftReopensFromDraftsAndIsSent() throws Exception {
        Activity compose = phone.open(new Intent(phone.app, EmailComposeActivity.class));
        ((EditText) compose.findViewById(R.id.composeTo)).setText("lee.park@example.com");
        ((EditText) compose.findViewById(R.id.composeSubject)).setText("Plans");
        Runs sync = watch(EmailTaskContract.TASK_SYNC_EMAILS);
        // Saving a draft runs a sync that puts it in the server's Drafts.
        menu(R.id.menuEmailSaveDraft);
        await(sync, 1);
        assertEquals("Email saved to Drafts.", toast());
        assertNotNull(message("Drafts", "Plans"));

        openList("Drafts");
        Runs details = watch(EmailTaskContract.TASK_GET_EMAIL_DETAILS);
        tap("Plans");
        // A mail opened from Drafts opens the compose screen, not the detail screen, once its
        // details load.
        compose = await(details, 1);
        assertEquals(EmailComposeActivity.class, compose.getClass());
        assertEquals("Plans", ((EditText) compose.findViewById(R.id.composeSubject)).getText().toString());
        tap("Send");
        await(sync, 2);
        // Sending the draft removes it from Drafts; this is the watcher's second sync.
        assertNull(message("Drafts", "Plans"));
        assertEquals("lee.park@example.com", message("SentMail", "Plans").to.get(0).address);
    }

    @Test
    public void mailQueuedWhileTheServerIsDownWaitsInTheOutboxAndIsSentFromThere() throws Exception {
        openList("INBOX");
        // The server is down before Send, so the mail is queued and the sync cannot deliver it.
        box.unavailable = true;
        Activity compose = phone.open(new Intent(phone.app, EmailComposeActivity.class));
        ((EditText) compose.findViewById(R.id.composeTo)).setText("lee.park@example.com");
        ((EditText) compose.findViewById(R.id.composeSubject)).setText("Later");
        Runs sync = watch(EmailTaskContract.TASK_SYNC_EMAILS);
        tap("Send");
        await(sync, 1);
        box.unavailable = false;

        // The Outbox list is opened waiting on a folders task run, and its row shows the
        // recipient.
        open(EmailTaskContract.TASK_GET_EMAIL_FOLDERS, EmailListActivity.class, "FOLDER_ID", "Outbox");
        assertTrue(screen().contains("lee.park@example.com"));
        tap("Later");
        compose = phone.settle();
        assertEquals("Later", ((EditText) compose.findViewById(R.id.composeSubject)).getText().toString());
        tap("Send");
        await(sync, 2);
        assertNotNull(message("SentMail", "Later"));
        // Sending from the Outbox empties it.
        assertEquals(0, new EmailOutbox().getEmailCount("Outbox"));
    }

    @Test
    public void wifiTurnedOnBeforeANetworkConnectsDoesNotHoldTheScreens() throws Exception {
        // No network is active, yet Wi-Fi is reported as enabled.
        shadowOf((ConnectivityManager) phone.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        long start = System.currentTimeMillis();
        phone.app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();
        // Delivering the broadcast and idling must take under 2 s of wall time, so the receiver
        // must not wait for a connection.
        assertTrue(System.currentTimeMillis() - start < 2000);
    }

    @Test
    public void anEmptyOutboxOpenedDirectlySaysSoInsteadOfLoading() throws Exception {
        open(EmailTaskContract.TASK_GET_EMAIL_FOLDERS, EmailListActivity.class, "FOLDER_ID", "Outbox");
        assertTrue(screen().toString(), screen().contains(phone.app.getString(R.string.empty_folder_msg)));
        // An empty Outbox must show its empty-folder message, not a loading one.
        assertFalse(screen().contains(phone.app.getString(R.string.loading_msg)));
    }

    // ---- rules and error paths -----------------------------------------------------------

    @Test
    public void aFolderNameThatIsReservedHasASpecialCharacterOrExistsIsRefused() throws Exception {
        open(EmailTaskContract.TASK_GET_EMAIL_FOLDERS, EmailFoldersActivity.class);
        Runs add = watch(EmailTaskContract.TASK_ADD_EMAIL_FOLDER);
        // The cases are a reserved name in lower case, a blank name, a name containing "&" and a
        // folder that already exists; each must end in its own toast.
        String[][] cases = { { "inbox", "Enter a valid folder name." }, { " ", "Enter a valid folder name." },
                { "Q&A", "Special Characters (%, #, /, *, &, \\, ?, +, ',') are not allowed." },
                { "Receipts", "The folder Receipts already exists." } };
        for (String[] c : cases) {
            tap("New folder");
            ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(c[0]);
            tap("Ok");
            phone.settle();
            assertEquals(c[0], c[1], toast());
            // The dialog may stay open after a refusal; dismissing it lets the next "New folder"
            // tap reach the screen.
            if (ShadowAlertDialog.getLatestAlertDialog().isShowing())
                ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        // No case reached the add-folder task.
        assertEquals(0, add.finished);
        // Still the five sample folders: INBOX, SentMail, Drafts, Trash and Receipts.
        assertEquals(5, box.folders.size());
    }

    @Test
    public void mailTheServerRefusesStaysInTheOutboxWithTheServersReason() throws Exception {
        openList("INBOX");
        Activity compose = phone.open(new Intent(phone.app, EmailComposeActivity.class));
        ((EditText) compose.findViewById(R.id.composeTo)).setText("someone@nowhere.invalid");
        ((EditText) compose.findViewById(R.id.composeSubject)).setText("Lost");
        Runs sync = watch(EmailTaskContract.TASK_SYNC_EMAILS);
        tap("Send");
        await(sync, 1);
        // The server's reason is shown in the toast, and the mail is not in SentMail.
        assertEquals("Failed to send email. Invalid recipient address: someone@nowhere.invalid", toast());
        assertNull(message("SentMail", "Lost"));
        EmailOutbox queued = new EmailOutbox().getEmails("Outbox").get(0);
        assertEquals(4, EmailAction.getActionStatus("Outbox", queued.mailId, 4));

        // a failed mail is not sent again by the next sync
        TaskManager.requestTaskExecution(phone.app, EmailTaskContract.TASK_SYNC_EMAILS);
        // The second run of the same watcher is this extra sync, after which the Outbox still
        // holds one mail.
        await(sync, 2);
        assertEquals(1, new EmailOutbox().getEmailCount("Outbox"));
    }

    @Test
    public void deletingFromTheOutboxDropsTheQueuedMailAndSaysSoOnce() throws Exception {
        openList("INBOX");
        // The server is down, so the mail sent below stays queued in the Outbox.
        box.unavailable = true;
        tap("Compose");
        Activity compose = phone.settle();
        ((EditText) compose.findViewById(R.id.composeTo)).setText("lee.park@example.com");
        ((EditText) compose.findViewById(R.id.composeSubject)).setText("Never mind");
        Runs sync = watch(EmailTaskContract.TASK_SYNC_EMAILS);
        tap("Send");
        await(sync, 1);
        box.unavailable = false;

        Runs folders = watch(EmailTaskContract.TASK_GET_EMAIL_FOLDERS);
        ((SherlockFragmentActivity) phone.current()).getSupportActionBar().setSelectedNavigationItem(4);
        await(folders, 1);
        check("Never mind");
        tap("Delete");
        // Earlier toasts are cleared so the count covers only the confirmed delete.
        ShadowToast.reset();
        tap("Delete");
        await(sync, 2);
        // The delete is reported once, not once per step.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Email Deleted Successfully", toast());
        assertFalse(screen().contains("Never mind"));
        assertEquals(0, new EmailOutbox().getEmailCount("Outbox"));
        // The dropped mail was never sent.
        assertNull(message("SentMail", "Never mind"));
    }

    @Test
    public void aSearchTheServerCannotAnswerEndsWithItsErrorAndNoWaitingDialog() throws Exception {
        openList("INBOX");
        tap("Search");
        Activity search = phone.settle();
        // The server goes down after the search screen opens, so only the search itself fails.
        box.unavailable = true;
        Runs runs = watch(EmailTaskContract.TASK_SEARCH_EMAIL);
        find(search.getWindow().getDecorView(), com.actionbarsherlock.widget.SearchView.class).setQuery("lee", true);
        await(runs, 1);
        assertEquals(phone.app.getString(R.string.ERROR_GENERAL_EXCP), toast());
        // The search ends with no waiting dialog left on screen, and the search screen stays
        // current.
        assertNull(Phone.dialogView());
        assertEquals(EmailSearchActivity.class, phone.current().getClass());
    }
}
