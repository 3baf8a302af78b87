/*
 * Drives the voicemail screens of signed-in test accounts through Voice and Phone. It covers the
 * list's order, labels and bold or urgent styling, playback from the downloaded WAV and the heard
 * state it later syncs, deletion, and renewal of an expired message. It also covers the dialogs
 * shown for an unset mailbox, a line without voicemail, and audio that cannot be fetched or
 * decoded. Each test signs in under its own account name and reads or changes that account's
 * server-side record through account(). Every open screen is closed after each test.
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
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelvatix.fios.voice.models.Message;
import com.pelvatix.fios.voice.models.SyncAction;
import com.pelvatix.fios.voice.tasks.MessageSyncUnit;
import com.pelvatix.fios.voice.ui.voicemailplayer.VoiceMailPlayer;
import com.pelvatix.fios.voice.Voice;
import com.pelvatix.host.Phone;
import com.pelvatix.oxygen.R;
import com.pelvatix.standin.VoiceServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VoicemailTest {

    @After
    public void closeScreens() {
        Voice.closeAll();
    }

    /**
     * Every data source is reported as 12000 ms long with no preparation delay, which keeps the
     * player's shown time within the 0:10 to 0:12 the playback test expects.
     */
    @Before
    public void theMediaPlayerPlaysTwelveSecondFiles() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(12000, 0);
            }
        });
    }

    /**
     * The list fragment sits in the fragholder container; the cast throws ClassCastException if
     * the activity is not a VoiceMailActivity.
     */
    private static MessageFragement messages(Activity activity) {
        return (MessageFragement) ((VoiceMailActivity) activity).getSupportFragmentManager().findFragmentById(com.pelvatix.sso.R.id.fragholder);
    }

    /**
     * A row counts as bold only when text1 has a typeface with the BOLD bit set; a null typeface
     * reads as not bold. Tests use this as the unheard marker.
     */
    private static boolean bold(View row) {
        Typeface face = ((TextView) row.findViewById(com.pelvatix.sso.R.id.text1)).getTypeface();
        return face != null && (face.getStyle() & Typeface.BOLD) != 0;
    }

    @Test
    public void theVoicemailListShowsTheLinesMessagesNewestFirst() throws Exception {
        Phone phone = signedIn("v9list");
        Activity vm = open(phone, "voicemail");
        List<String> rows = rows(messages(vm).list);
        assertEquals(3, rows.size());
        // endsWith leaves the start of each row unchecked. The expected order is ROSA DIAZ, J
        // SMITH, DOCTOR OFFICE, and the third shows Expired where the others show a duration.
        assertTrue(rows.get(0), rows.get(0).endsWith("12 sec | ROSA DIAZ | (973) 555-0142  |"));
        assertTrue(rows.get(1), rows.get(1).endsWith("20 sec | J SMITH | (732) 555-0166  |"));   // name found in the call log
        assertTrue(rows.get(2), rows.get(2).endsWith("Expired | DOCTOR OFFICE | (908) 555-0111  |"));
        View rosa = row(messages(vm).list, "ROSA DIAZ");
        // A visible image3 on the row is the urgent mark.
        assertEquals(View.VISIBLE, rosa.findViewById(R.id.image3).getVisibility());            // urgent
        assertTrue(bold(rosa));
        assertFalse(bold(row(messages(vm).list, "DOCTOR OFFICE")));                              // heard
    }

    @Test
    public void aVoicemailPlaysFromItsDecodedWaveAndCountsAsHeardPastFortyPercent() throws Exception {
        final Phone phone = signedIn("v10play");
        Activity vm = open(phone, "voicemail");
        VoiceServer.Voicemail rosa = account("v10play").lines.get(0).voicemails.get(0);
        final VoiceMailPlayer player = (VoiceMailPlayer) vm.findViewById(R.id.player_toolbar);
        row(messages(vm).list, "ROSA DIAZ").performClick();
        // runUntil keeps pumping until the player reports playing or 30000 ms pass; the assertion
        // fails if playback never starts.
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.isPlaying();
            }
        }, 30000));
        assertEquals("Pause", player.mPlayPauseButton.getContentDescription());
        // The player's only text must be one time from 0:10 to 0:12 followed by the separator,
        // which fits 12-second media just started.
        assertTrue(texts(player), texts(player).matches("0:1[0-2] \\|"));

        File wav = new File(vm.getFilesDir(), "VM_" + rosa.messageId + ".wav");
        // The file must be a 44-byte header followed by exactly 12 s of 8000 Hz 16-bit samples:
        // 96000 samples, or 192000 bytes. readFully throws EOFException if the file is shorter,
        // and the read of -1 proves nothing follows.
        byte[] header = new byte[44];
        RandomAccessFile file = new RandomAccessFile(wav, "r");
        file.readFully(header);
        short[] samples = new short[12 * 8000];
        byte[] pcm = new byte[samples.length * 2];
        file.readFully(pcm);
        assertEquals(-1, file.read());
        file.close();
        ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 0–3, 8–15 and 36–39 joined must read RIFF, WAVEfmt and data.
        assertEquals("RIFFWAVEfmt data", new String(header, 0, 4) + new String(header, 8, 8) + new String(header, 36, 4));
        // Offsets 20, 22, 24 and 34 hold the format tag, channel count, sample rate and bits per
        // sample; offset 40 holds the data length, which here is 192000.
        assertEquals(1, h.getShort(20));           // PCM
        assertEquals(1, h.getShort(22));           // mono
        assertEquals(8000, h.getInt(24));
        assertEquals(16, h.getShort(34));
        assertEquals(pcm.length, h.getInt(40));
        ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        // RMS is the square root of the sum of squares divided by 96000; only a real signal, not
        // zeros or near-silence, gets above 2000.
        double energy = 0;
        for (short s : samples)
            energy += (double) s * s;
        assertTrue("the chime is heard, not silence", Math.sqrt(energy / samples.length) > 2000);

        // Hearing is first recorded only locally. The message is heard and the row unbolded, and
        // one mark-as-read action waits as PENDING while the server still has it unheard.
        idle(phone);                                   // plays on past 40 %
        Message played = Message.getSingleMessage("messageID=?", rosa.messageId);
        assertTrue(played.isHeard);
        assertFalse(bold(row(messages(vm).list, "ROSA DIAZ")));
        assertEquals(1, SyncAction.getActions(Message.class.getName(), SyncAction.State.PENDING, MessageSyncUnit.SYNC_OPERATION_MARK_VM_AS_READ).size());
        assertFalse(rosa.heard);                       // sent with the next voicemail sync
        // The refresh runs the voicemail sync, which sends the pending action; afterwards the
        // server has it heard and the action is SUCCESS.
        shadowOf(vm).clickMenuItem(R.id.menuFDVRefresh);
        idle(phone);
        assertTrue(rosa.heard);
        assertEquals(1, SyncAction.getActions(Message.class.getName(), SyncAction.State.SUCCESS, MessageSyncUnit.SYNC_OPERATION_MARK_VM_AS_READ).size());
    }

    @Test
    public void deletedVoicemailsLeaveTheListAndTheServer() throws Exception {
        Phone phone = signedIn("v12delete");
        Activity vm = open(phone, "voicemail");
        ((CheckBox) row(messages(vm).list, "J SMITH").findViewById(com.pelvatix.sso.R.id.checkBox)).performClick();
        idle(phone);
        assertTrue(phone.tap("Delete"));
        assertEquals("Delete the selected voicemails?", dialogMessage());
        // After confirming, exactly two rows must remain, no server voicemail may carry J SMITH's
        // number, and one DELETE action must have succeeded.
        press(DialogInterface.BUTTON_POSITIVE);
        idle(phone);
        List<String> rows = rows(messages(vm).list);
        assertEquals(2, rows.size());
        assertFalse(rows.toString().contains("J SMITH"));
        for (VoiceServer.Voicemail left : account("v12delete").lines.get(0).voicemails)
            assertFalse(left.callerTN.equals("7325550166"));
        assertEquals(1, SyncAction.getActions(Message.class.getName(), SyncAction.State.SUCCESS, SyncAction.Operation.DELETE).size());
    }

    @Test
    public void aSecondSelectionAfterADeleteBringsTheDeleteBarBack() throws Exception {
        Phone phone = signedIn("v22again");
        Activity vm = open(phone, "voicemail");
        ((CheckBox) row(messages(vm).list, "J SMITH").findViewById(com.pelvatix.sso.R.id.checkBox)).performClick();
        idle(phone);
        assertTrue(phone.tap("Delete"));
        press(DialogInterface.BUTTON_POSITIVE);
        idle(phone);
        ((CheckBox) row(messages(vm).list, "ROSA DIAZ").findViewById(com.pelvatix.sso.R.id.checkBox)).performClick();
        idle(phone);
        assertTrue(phone.tap("Delete"));
        press(DialogInterface.BUTTON_POSITIVE);
        idle(phone);
        assertEquals(1, rows(messages(vm).list).size());
    }

    @Test
    public void anExpiredVoicemailIsRenewedFromItsDetails() throws Exception {
        Phone phone = signedIn("v13renew");
        Activity vm = open(phone, "voicemail");
        // image2 on the row opens the detail screen, which the test takes from what idle returns.
        row(messages(vm).list, "DOCTOR OFFICE").findViewById(R.id.image2).performClick();
        Activity detail = idle(phone);
        assertTrue(texts(detail.getWindow().getDecorView()).contains("WARNING: This Voicemail is expired and will be deleted on"));
        phone.tap("Renew voicemail");
        assertEquals("Renew this voicemail and keep it 30 more days?", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        idle(phone);
        assertFalse(texts(detail.getWindow().getDecorView()).contains("Renew voicemail"));
        assertFalse(texts(detail.getWindow().getDecorView()).contains("WARNING"));
        VoiceServer.Voicemail renewed = account("v13renew").lines.get(0).voicemails.get(2);
        // The new expiry must lie beyond now plus 29 days (2,505,600,000 ms), which gives a day's
        // slack against the 30 days the dialog promised.
        assertTrue(renewed.expiration > System.currentTimeMillis() + 29L * 24 * 3600 * 1000);

        // Back finishes the detail screen with result code 200. Robolectric does not carry results
        // between activities, so the test hands the recorded started-for-result intent and code
        // 200 to the list screen itself. The list then shows a duration instead of Expired.
        detail.onBackPressed();
        assertEquals(200, shadowOf(detail).getResultCode());
        shadowOf(vm).receiveResult(shadowOf(vm).getNextStartedActivityForResult().intent, 200, null);
        idle(phone);
        assertTrue(rows(messages(vm).list).get(2).contains("8 sec | DOCTOR OFFICE"));
    }

    @Test
    public void aVoicemailRenewedAndMarkedNewElsewhereIsNoLongerExpiredAfterARefresh() throws Exception {
        Phone phone = signedIn("v13merge");
        Activity vm = open(phone, "voicemail");
        VoiceServer.Voicemail doctor = account("v13merge").lines.get(0).voicemails.get(2);
        // The server record is changed behind the app: it expires in 30 days and is unheard again.
        // After a refresh the third row shows 8 sec instead of Expired.
        doctor.expiration = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        doctor.heard = false;
        shadowOf(vm).clickMenuItem(R.id.menuFDVRefresh);
        idle(phone);
        assertTrue(rows(messages(vm).list).get(2).contains("8 sec | DOCTOR OFFICE"));
    }

    @Test
    public void aMailboxNotSetUpIsSaidInsteadOfListedOrSet() throws Exception {
        Phone phone = signedIn("v17unset");
        // The flag is set before opening, so the first load sees the unset mailbox. The list fetch
        // is skipped, so getVoiceMails is never recorded.
        account("v17unset").lines.get(0).mailboxInitialized = false;
        Activity vm = open(phone, "voicemail");
        assertEquals("Your voicemail box isn't set up yet. Set it up from your home phone, then try again.", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(account("v17unset").operations.contains("getVoiceMails"));
        // The settings menu shows a shorter message and leaves the voicemail screen on top.
        shadowOf(vm).clickMenuItem(R.id.menuFDVVMSettings);
        idle(phone);
        assertEquals("Your voicemail box isn't set up yet.", dialogMessage());
        assertEquals(vm, phone.current());
        press(DialogInterface.BUTTON_POSITIVE);

        Activity chooser = open(phone, "voicemailsettings");
        String first = account("v17unset").lines.get(0).tn;
        // The chooser labels each line "(212) 555-" plus the line's number from its seventh
        // character on. Choosing the unset line shows the message, and the chooser finishes only
        // once OK is pressed.
        assertTrue(phone.tap("(212) 555-" + first.substring(6)));
        assertEquals("Your voicemail box isn't set up yet.", dialogMessage());
        assertFalse("the message stays on screen", chooser.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void aLineWithoutVoicemailSaysSo() throws Exception {
        Phone phone = signedIn("v9novm");
        account("v9novm").lines.get(0).hasVoicemail = false;
        Activity vm = open(phone, "voicemail");
        assertEquals("This line has no voicemail.", dialogMessage());
        // A line without voicemail gets a dialog and an empty adapter, and no fetch is made.
        assertEquals(0, messages(vm).list.getAdapter().getCount());
        assertFalse(account("v9novm").operations.contains("getVoiceMails"));
    }

    @Test
    public void aVoicemailThatCannotBeFetchedOrDecodedIsNotPlayed() throws Exception {
        Phone phone = signedIn("v10broken");
        Activity vm = open(phone, "voicemail");
        List<VoiceServer.Voicemail> voicemails = account("v10broken").lines.get(0).voicemails;
        voicemails.get(0).audio = new byte[61];                  // a header and no sound
        // With this message removed from the server but still listed in the app, its download
        // fails.
        VoiceServer.Voicemail gone = voicemails.remove(1);        // deleted from another phone

        row(messages(vm).list, "ROSA DIAZ").performClick();
        idle(phone);
        // The two failures give two different dialogs: undecodable audio, then a failed download.
        // No WAV is written for the missing message, and the player never starts.
        assertEquals("This voicemail couldn't be played.", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        row(messages(vm).list, "J SMITH").performClick();
        idle(phone);
        assertEquals("Couldn't download this voicemail. Please try again later.", dialogMessage());
        assertFalse(new File(vm.getFilesDir(), "VM_" + gone.messageId + ".wav").exists());
        assertFalse(((VoiceMailPlayer) vm.findViewById(R.id.player_toolbar)).isPlaying());
    }
}
