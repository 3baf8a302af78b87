/*
 * Drives the call log screen end to end: tab filtering, deleting ticked calls, marking calls seen,
 * switching lines, refresh, the calling-features page and its return, the settings links, and the
 * error and offline cases. Each test signs in a fresh user id and opens the log by its link, then
 * compares the screen's rows with that user's server account and with the local tables. Tabs are
 * reached through the pager, and idle runs the app until its tasks finish before anything is read.
 */
package com.pelvatix.fios.voice.ui;

import static com.pelvatix.fios.voice.Voice.account;
import static com.pelvatix.fios.voice.Voice.dialogMessage;
import static com.pelvatix.fios.voice.Voice.idle;
import static com.pelvatix.fios.voice.Voice.open;
import static com.pelvatix.fios.voice.Voice.press;
import static com.pelvatix.fios.voice.Voice.row;
import static com.pelvatix.fios.voice.Voice.rows;
import static com.pelvatix.fios.voice.Voice.signedIn;
import static com.pelvatix.fios.voice.Voice.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.CheckBox;

import com.pelvatix.fios.voice.Constants;
import com.pelvatix.fios.voice.FDVSolver;
import com.pelvatix.fios.voice.models.Call;
import com.pelvatix.fios.voice.models.ICBTN;
import com.pelvatix.fios.voice.models.SyncAction;
import com.pelvatix.fios.voice.Voice;
import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.standin.StandIns;
import com.pelvatix.standin.VoiceServer;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {

    @After
    public void closeScreens() {
        Voice.closeAll();
    }

    /**
     * Moving the pager and idling lets that page's fragment be created and loaded;
     * getLoadedFragment then returns the fragment at the position.
     */
    private static CallFragment tab(Phone phone, CallActivity calls, int position) throws Exception {
        calls.mPager.setCurrentItem(position);
        idle(phone);
        return (CallFragment) ((CallActivity.CallDataAdapter) calls.mAdapter).getLoadedFragment(position);
    }

    /**
     * Checks count and order: row i must contain caller i, so rows ["ROSA DIAZ…", "J SMITH…"]
     * match callers "ROSA DIAZ", "J SMITH"; the failure message lists every row.
     */
    private static void assertRows(List<String> rows, String... callers) {
        assertEquals(rows.toString(), callers.length, rows.size());
        for (int i = 0; i < callers.length; i++)
            assertTrue(rows.toString(), rows.get(i).contains(callers[i]));
    }

    @Test
    public void theCallLogShowsTheLinesCallsNewestFirstInItsTabs() throws Exception {
        Phone phone = signedIn("v1calls");
        CallActivity calls = (CallActivity) open(phone, "calllogs");
        assertEquals(account("v1calls").lines.get(0).tn, Constants.selectedTN);
        // Newest first; the five calls split into two missed, two incoming and one outgoing, so 2
        // + 2 + 1 = 5 and each tab shows only its kind.
        assertRows(rows(tab(phone, calls, CallActivity.CALLS_ALL_LOC).list),
                "ROSA DIAZ", "(201) 555-0187", "DOCTOR OFFICE", "J SMITH", "Private Caller");
        assertRows(rows(tab(phone, calls, CallActivity.CALLS_MISSED_LOC).list), "ROSA DIAZ", "J SMITH");
        assertRows(rows(tab(phone, calls, CallActivity.CALLS_INCOMING_LOC).list), "(201) 555-0187", "Private Caller");
        assertRows(rows(tab(phone, calls, CallActivity.CALLS_OUTGOING_LOC).list), "DOCTOR OFFICE");
    }

    @Test
    public void deletedCallsLeaveTheListAndTheServer() throws Exception {
        Phone phone = signedIn("v2delete");
        CallActivity calls = (CallActivity) open(phone, "calllogs");
        CallFragment all = tab(phone, calls, CallActivity.CALLS_ALL_LOC);
        ((CheckBox) row(all.list, "J SMITH").findViewById(com.pelvatix.sso.R.id.checkBox)).performClick();
        ((CheckBox) row(all.list, "DOCTOR OFFICE").findViewById(com.pelvatix.sso.R.id.checkBox)).performClick();
        // Ticking the boxes selects the rows; idle lets the screen show its Delete action before
        // it is tapped.
        idle(phone);
        assertTrue(phone.tap("Delete"));
        assertEquals("Delete the selected calls?", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        idle(phone);

        assertRows(rows(all.list), "ROSA DIAZ", "(201) 555-0187", "Private Caller");
        // Five calls less the two deleted leaves three on the server, none of them the deleted
        // callers.
        List<VoiceServer.Call> left = account("v2delete").lines.get(0).calls;
        assertEquals(3, left.size());
        for (VoiceServer.Call call : left)
            assertFalse(call.callerName.equals("J SMITH") || call.callerName.equals("DOCTOR OFFICE"));
        // Every successful delete carries the selected line before the "|", and there is one per
        // ticked row, so two.
        for (SyncAction action : SyncAction.getActions(Call.class.getName(), SyncAction.State.SUCCESS, SyncAction.Operation.DELETE))
            assertTrue(action.data.startsWith(Constants.selectedTN + "|"));
        assertEquals(2, SyncAction.getActions(Call.class.getName(), SyncAction.State.SUCCESS, SyncAction.Operation.DELETE).size());
    }

    @Test
    public void openingTheCallLogMarksTheLinesCallsSeen() throws Exception {
        Phone phone = signedIn("v3seen");
        open(phone, "calllogs");
        // Opening the log sends markCall, so the server flags each call retrieved and no local
        // call is left with callRetrieved=0.
        assertTrue(account("v3seen").operations.contains("markCall"));
        for (VoiceServer.Call call : account("v3seen").lines.get(0).calls)
            assertTrue(call.callerTN, call.retrieved);
        assertEquals(0, Call.getCalls(null, null, "callRetrieved=0").size());
        assertEquals(5, Call.getCalls(null, null, "calledTN=?", Constants.selectedTN).size());
    }

    @Test
    public void switchingLinesShowsTheOtherLinesCalls() throws Exception {
        Phone phone = signedIn("v14lines");
        CallActivity calls = (CallActivity) open(phone, "calllogs");
        // One navigation item per line of the account; choosing index 1 makes the second line
        // selected and reloads the tabs.
        assertEquals(2, calls.getSupportActionBar().getNavigationItemCount());
        calls.getSupportActionBar().setSelectedNavigationItem(1);
        idle(phone);
        assertEquals(account("v14lines").lines.get(1).tn, Constants.selectedTN);
        assertRows(rows(tab(phone, calls, CallActivity.CALLS_ALL_LOC).list), "PIZZA PLACE", "ROSA DIAZ");
    }

    @Test
    public void refreshFetchesWhatTheServerGotSince() throws Exception {
        Phone phone = signedIn("v15refresh");
        CallActivity calls = (CallActivity) open(phone, "calllogs");
        // Added after the first load with the current time, so it sorts first; the refresh must
        // fetch it and the new block.
        StandIns.voice.addCall("v15refresh", Constants.selectedTN, "2125550111", "NEW CALLER", System.currentTimeMillis(), 102, 1);
        account("v15refresh").lines.get(0).blocked.put("9735550142", "ROSA");
        shadowOf(calls).clickMenuItem(R.id.menuFDVRefresh);
        idle(phone);
        assertTrue(rows(tab(phone, calls, CallActivity.CALLS_ALL_LOC).list).get(0).contains("NEW CALLER"));
        assertTrue(ICBTN.getSingleICBTN("blockedTN=? AND calledTN=?", "9735550142", Constants.selectedTN) != null);
    }

    @Test
    public void theCallingFeaturesPageGetsTheLinesAndItsReturnRefreshesTheBlockedCallers() throws Exception {
        Phone phone = signedIn("v16features");
        CallActivity calls = (CallActivity) open(phone, "calllogs");
        assertEquals("TELEMARKETER", ICBTN.getSingleICBTN("calledTN=?", Constants.selectedTN).nickName);
        VoiceServer.Account account = account("v16features");
        shadowOf(calls).clickMenuItem(R.id.menuFDVCallingFeatures);
        Activity page = idle(phone);
        assertEquals(FDVWebViewActivity.class, page.getClass());
        // The page URL carries an empty VTN list, both lines of the account in order and the
        // selected first line.
        assertEquals("http://127.0.0.1:18005/fdv/web/callingfeatures?VTN={\"VTN\":[]}&TNS={\"TN\":[\"" + account.lines.get(0).tn + "\",\""
                + account.lines.get(1).tn + "\"]}&selectedTN=" + account.lines.get(0).tn + "&cross=true", page.getIntent().getStringExtra("httpurl"));

        account.lines.get(0).blocked.clear();                      // the user unblocks on the page
        account.lines.get(0).blocked.put("7325550166", "J SMITH");  // and blocks another caller
        page.finish();
        // Delivers RESULT_OK for the page the call log started for a result, which makes it fetch
        // the blocked list again.
        shadowOf(calls).receiveResult(shadowOf(calls).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle(phone);
        assertEquals(null, ICBTN.getSingleICBTN("blockedTN=?", "8005550199"));
        assertEquals("J SMITH", ICBTN.getSingleICBTN("blockedTN=? AND calledTN=?", "7325550166", Constants.selectedTN).nickName);
    }

    @Test
    public void theSettingsLinksAskForALineThenOpenItsPage() throws Exception {
        Phone phone = signedIn("v16links");
        VoiceServer.Account account = account("v16links");
        String second = account.lines.get(1).tn;
        open(phone, "callingfeatures");
        // The line picker shows numbers as "(646) 555-" plus the last four digits, so this assumes
        // a ten-digit 646-555 second line; substring(6) keeps those four digits.
        assertTrue(phone.tap("(646) 555-" + second.substring(6)));
        Activity page = idle(phone);
        assertEquals(FDVWebViewActivity.class, page.getClass());
        assertTrue(page.getIntent().getStringExtra("httpurl").endsWith("&selectedTN=" + second + "&fdvvzid=v16links&cross=true"));

        open(phone, "voicemailsettings");
        assertTrue(phone.tap("(646) 555-" + second.substring(6)));
        page = idle(phone);
        // The voicemail settings page is opened for the chosen line with mailbox 0.
        assertEquals("http://127.0.0.1:18005/fdv/web/voicemailsettings?selectedTN=" + second + "&SelectedMailBox=0&fdvvzid=v16links&cross=true",
                page.getIntent().getStringExtra("httpurl"));
    }

    @Test
    public void aLineTheServerNoLongerHasShowsTheCallLogError() throws Exception {
        Phone phone = signedIn("v1gone");
        open(phone, "calllogs");
        // Removed after the first load, so the refresh asks about a line the server no longer has.
        account("v1gone").lines.remove(0);
        phone.tap("Refresh");
        idle(phone);
        assertEquals("Couldn't load your calls. Please try again later.", dialogMessage());
    }

    @Test
    public void offlineTheCallLogAsksForANetwork() throws Exception {
        Phone phone = signedIn("v1offline");
        // A null active network makes the device look offline; the open then ends on the solver
        // screen and no server request is made.
        shadowOf((ConnectivityManager) phone.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity shown = open(phone, "calllogs");
        assertEquals(FDVSolver.class, shown.getClass());
        assertTrue(texts(shown.getWindow().getDecorView()).contains("No network connection."));
        assertTrue(account("v1offline").operations.isEmpty());
    }
}
