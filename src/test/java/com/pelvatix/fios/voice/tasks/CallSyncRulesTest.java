/*
 * Checks two rules of the call sync against the server account's operations log, which records
 * each request by name. Reopening the call log soon after the first open must reuse the stored
 * profile, calls and blocked list, so each fetch appears once. A queued delete the server keeps
 * refusing is retried with a growing count; on the fourth refusal the action ends in ERROR and the
 * server's call is shown again.
 */
package com.pelvatix.fios.voice.tasks;

import static com.pelvatix.fios.voice.Voice.account;
import static com.pelvatix.fios.voice.Voice.idle;
import static com.pelvatix.fios.voice.Voice.open;
import static com.pelvatix.fios.voice.Voice.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.pelvatix.fios.voice.Constants;
import com.pelvatix.fios.voice.FDVService;
import com.pelvatix.fios.voice.models.Call;
import com.pelvatix.fios.voice.models.SyncAction;
import com.pelvatix.fios.voice.Voice;
import com.pelvatix.host.Phone;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.standin.VoiceServer;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallSyncRulesTest {

    @After
    public void closeScreens() {
        Voice.closeAll();
    }

    /**
     * Clears the last-run time of CallSyncUnit for the selected line so the sync actually runs;
     * without it a sync this soon after the last would be skipped, as the first test relies on.
     * Needs selectedTN set, that is, the call log opened first.
     */
    private static void syncNow(Phone phone) throws Exception {
        TaskManager.resetLastRunTime(phone.app, CallSyncUnit.class, Constants.selectedTN);
        TaskManager.requestTaskExecution(phone.app, FDVService.TASK_SYNC_CALLS.buildUpon()
                .appendQueryParameter("FDV_SELECTED_TN", Constants.selectedTN).build());
        idle(phone);
    }

    @Test
    public void reopeningTheCallLogSoonUsesTheStoredProfileAndCalls() throws Exception {
        Phone phone = signedIn("rules-reopen");
        // Finishing the first screen makes the second open start a new one instead of reusing it.
        open(phone, "calllogs").finish();
        open(phone, "calllogs");
        VoiceServer.Account account = account("rules-reopen");
        assertEquals(1, Collections.frequency(account.operations, "getCompleteUserProfile"));
        assertEquals(1, Collections.frequency(account.operations, "getCalls"));
        assertEquals(1, Collections.frequency(account.operations, "getICBNumbers"));
        assertEquals(5, Call.getCalls(null, null, "calledTN=?", Constants.selectedTN).size());
    }

    @Test
    public void aDeleteTheServerKeepsRefusingIsTriedFourTimesThenTheCallIsShownAgain() throws Exception {
        Phone phone = signedIn("rules-retry");
        open(phone, "calllogs");
        // From here the server refuses every deleteCall for this account.
        account("rules-retry").unavailable.add("deleteCall");
        Call smith = Call.getSingleCall("callerTN=?", "7325550166");
        // Queues the delete as the app does, with data "line|callSequenceId", then drops the local
        // row so the call is hidden while pending.
        SyncAction.createAndAdd(smith, SyncAction.Operation.DELETE, "Deleting", Constants.selectedTN + "|" + smith.callSequenceId);
        Call.deleteSingle(smith.callSequenceId);

        // Each refused try raises retryCount by one: 1, 2, 3 after the three rounds, and the call
        // stays hidden.
        for (int attempt = 1; attempt <= 3; attempt++) {
            syncNow(phone);
            assertNull("hidden while the delete is pending", Call.getSingleCall("callerTN=?", "7325550166"));
            assertEquals(attempt, SyncAction.getActions(Call.class.getName()).get(0).retryCount);
        }
        // Fourth refusal: the server has seen four deleteCall requests, the action is in ERROR and
        // the call comes back from the server.
        syncNow(phone);
        assertEquals(4, Collections.frequency(account("rules-retry").operations, "deleteCall"));
        assertEquals(1, SyncAction.getActions(Call.class.getName(), SyncAction.State.ERROR, SyncAction.Operation.DELETE).size());
        assertNotNull("given up: the server's call is shown again", Call.getSingleCall("callerTN=?", "7325550166"));
    }
}
