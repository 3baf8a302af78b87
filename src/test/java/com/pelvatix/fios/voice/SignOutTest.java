/*
 * Checks what leaving the voice account does to stored data. The first test fills the call log and
 * voicemail by opening their screens, adds a downloaded-voicemail file and a setting, runs the
 * sign-out task, then expects the listed tables, the file, both settings keys and the chosen line
 * to be gone. The second switches the signed-in user under an open call log and expects a refresh
 * to replace that screen with one showing only the new user's calls. After each test closeScreens
 * shuts its screens so none reacts to the next test's tasks.
 */
package com.pelvatix.fios.voice;

import static com.pelvatix.fios.voice.Voice.account;
import static com.pelvatix.fios.voice.Voice.idle;
import static com.pelvatix.fios.voice.Voice.open;
import static com.pelvatix.fios.voice.Voice.signedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.fios.voice.models.Call;
import com.pelvatix.fios.voice.models.ICBTN;
import com.pelvatix.fios.voice.models.MailBox;
import com.pelvatix.fios.voice.models.Message;
import com.pelvatix.fios.voice.models.SyncAction;
import com.pelvatix.fios.voice.models.Telephone;
import com.pelvatix.fios.voice.models.User;
import com.pelvatix.fios.voice.ui.CallActivity;
import com.pelvatix.host.Phone;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.oxygen.R;
import com.pelvatix.sso.SignedIn;
import com.pelvatix.thebe.util.AppTaskContract;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    @After
    public void closeScreens() {
        Voice.closeAll();
    }

    @SuppressWarnings("unchecked")
    private static void assertEmpty(Class<?>... tables) {
        for (Class<?> table : tables)
            assertEquals(table.getSimpleName(), 0, new Select().from((Class<? extends Model>) table).execute().size());
    }

    @Test
    public void signingOutWipesTheVoiceData() throws Exception {
        Phone phone = signedIn("v20out");
        open(phone, "calllogs");
        open(phone, "voicemail");
        // Named like a voicemail download in the app's files directory; createNewFile returning
        // true shows it did not exist before.
        File wav = new File(phone.app.getFilesDir(), "VM_VM1.wav");
        assertTrue(wav.createNewFile());
        SharedPreferences settings = phone.app.getSharedPreferences("FDV_SETTINGS", Context.MODE_PRIVATE);
        // commit rather than apply, so the flag is written before the sign-out task can read or
        // clear it.
        settings.edit().putBoolean("SETTINGS_CALLS_USAGE_ALERT", true).commit();
        // Without stored calls the later empty-table check on Call would prove nothing.
        assertFalse(Call.getAllCalls().isEmpty());

        // Starts the sign-out task directly, with no screen involved; idle then waits until it and
        // any started service are done.
        TaskManager.requestTaskExecution(phone.app, AppTaskContract.TASK_USER_SIGNOUT);
        idle(phone);
        assertEmpty(Call.class, Message.class, User.class, Telephone.class, ICBTN.class, MailBox.class, SyncAction.class);
        assertFalse(wav.exists());
        assertFalse(settings.contains("SETTINGS_CALLS_USAGE_ALERT"));
        assertFalse(settings.contains("FDV_LOGGEDIN_USER"));
        // selectedTN is static, so it must be cleared or the next sign-in would start on the old
        // user's line.
        assertNull(Constants.selectedTN);
    }

    @Test
    public void anotherUserSigningInGetsACallLogOfTheirOwn() throws Exception {
        Phone phone = signedIn("v20first");
        CallActivity first = (CallActivity) open(phone, "calllogs");
        // Kept so the end of the test can show that no call of the first user remains under it.
        String firstLine = Constants.selectedTN;
        // Switches the account without touching the UI; nothing visible changes until the refresh
        // below.
        SignedIn.as(phone.app, "v20second", "pw2");
        shadowOf(first).clickMenuItem(R.id.menuFDVRefresh);
        Activity shown = idle(phone);
        assertTrue(first.isFinishing());
        assertNotSame(first, shown);
        assertEquals(CallActivity.class, shown.getClass());
        assertEquals(account("v20second").lines.get(0).tn, Constants.selectedTN);
        // Five is the call count a fresh account's first line holds, as the call log tests also
        // show.
        assertEquals(0, Call.getCalls(null, null, "calledTN=?", firstLine).size());
        assertEquals(5, Call.getCalls(null, null, "calledTN=?", Constants.selectedTN).size());
    }
}
