/*
 * Tests the detail screen of a single call, reached through details(), which opens the call log
 * and clicks a caller's row in its first tab. It covers what the screen shows, the one-time
 * warnings before calling or texting back, the buttons a private caller refuses, adding the caller
 * to the device's contacts and showing the saved contact, and blocking and unblocking against the
 * server. Dialogs are read and answered through the Voice helpers, and started activities are read
 * from the application's shadow.
 */
package com.pelvatix.fios.voice.ui;

import static com.pelvatix.fios.voice.Voice.account;
import static com.pelvatix.fios.voice.Voice.dialogMessage;
import static com.pelvatix.fios.voice.Voice.idle;
import static com.pelvatix.fios.voice.Voice.open;
import static com.pelvatix.fios.voice.Voice.press;
import static com.pelvatix.fios.voice.Voice.row;
import static com.pelvatix.fios.voice.Voice.signedIn;
import static com.pelvatix.fios.voice.Voice.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;

import com.pelvatix.fios.voice.Constants;
import com.pelvatix.fios.voice.DeviceContacts;
import com.pelvatix.fios.voice.FDVUtils;
import com.pelvatix.fios.voice.models.Call;
import com.pelvatix.fios.voice.models.ICBTN;
import com.pelvatix.fios.voice.Voice;
import com.pelvatix.host.Phone;

import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    @After
    public void closeScreens() {
        Voice.closeAll();
    }

    private static Activity details(Phone phone, String caller) throws Exception {
        CallActivity calls = (CallActivity) open(phone, "calllogs");
        // Position 0 is the All tab, loaded by the open itself, so no pager move is needed here.
        CallFragment all = (CallFragment) ((CallActivity.CallDataAdapter) calls.mAdapter).getLoadedFragment(0);
        row(all.list, caller).performClick();
        return idle(phone);
    }

    private static String shown(Activity activity) {
        // The visible texts of the whole window joined by " | ", which the assertions below match
        // as prefixes and substrings.
        return texts(activity.getWindow().getDecorView());
    }

    @Test
    public void aCallsDetailsShowItsCallerNumberKindAndTime() throws Exception {
        Phone phone = signedIn("v4detail");
        Activity detail = details(phone, "DOCTOR OFFICE");
        assertEquals(DetailActivity.class, detail.getClass());
        Date when = new Date(Call.getSingleCall("callerTN=?", "9085550111").callDateTime);
        // The number's text view ends in a space, hence two spaces before " | "; day, date and
        // time come from FDVUtils, so the expected text follows the same formatting as the screen.
        assertTrue(shown(detail), shown(detail).startsWith("DOCTOR OFFICE | (908) 555-0111  | Outgoing Call | "
                + FDVUtils.getDay(when) + " | " + FDVUtils.getDateYear(when) + " | " + FDVUtils.getDisplayTime(when)));
        assertTrue(shown(detail).contains("Call back | Text back | Block caller | Add to contacts"));
    }

    @Test
    public void callBackAndTextBackOpenTheDialerAndMessagesAfterOneWarning() throws Exception {
        Phone phone = signedIn("v5callback");
        details(phone, "DOCTOR OFFICE");
        phone.tap("Call back");
        // The first tap only warns; the dialer starts once the warning is accepted.
        assertEquals("Calls and texts from this device use your mobile plan's minutes and messages. Continue?", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent dial = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9085550111", dial.getDataString());

        phone.tap("Call back");                     // warned once: straight to the dialer
        assertEquals("tel:9085550111", shadowOf(phone.app).getNextStartedActivity().getDataString());
        // Accepting the call warning does not cover texts, so this tap warns again before sending
        // to messages.
        phone.tap("Text back");                     // texts have their own warning
        press(DialogInterface.BUTTON_POSITIVE);
        Intent text = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, text.getAction());
        assertEquals("sms:9085550111", text.getDataString());
    }

    @Test
    public void aPrivateCallerCannotBeCalledTextedOrBlocked() throws Exception {
        Phone phone = signedIn("v5private");
        details(phone, "Private Caller");
        // Each of the three buttons shows the private-number dialog and starts nothing, and no
        // block request reaches the server.
        for (String button : new String[] {"Call back", "Text back", "Block caller"}) {
            phone.tap(button);
            assertTrue(button, dialogMessage().startsWith("This caller's number is private"));
            press(DialogInterface.BUTTON_POSITIVE);
            assertNull(shadowOf(phone.app).getNextStartedActivity());
        }
        assertFalse(account("v5private").operations.contains("addICBNumbers"));
    }

    @Test
    public void aCallerAddedToContactsShowsAsTheContact() throws Exception {
        Phone phone = signedIn("v6contact");
        // Installed before the detail screen opens so its contact lookups reach it.
        DeviceContacts contacts = DeviceContacts.install();
        Activity detail = details(phone, "(201) 555-0187");
        phone.tap("Add to contacts");
        assertEquals("Add this number to the contacts on this device?", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent insert = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, insert.getAction());
        // The number is handed over as the ten stored digits, without formatting.
        assertEquals("2015550187", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // Saved with a country code and punctuation; DeviceContacts still matches it because it
        // compares only the last ten digits, 2015550187.
        contacts.add(41, "Sam Lee", "+1 (201) 555-0187", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE); // the contacts app saves it
        // Returning OK to the detail screen makes it look the number up again and switch to the
        // contact's name.
        shadowOf(detail).receiveResult(insert, Activity.RESULT_OK, null);
        idle(phone);
        assertTrue(shown(detail), shown(detail).startsWith("Sam Lee | (201) 555-0187"));
        assertTrue(shown(detail).contains("View contact"));
        assertFalse(shown(detail).contains("Add to contacts"));
        assertEquals(41, Call.getSingleCall("callerTN=?", "2015550187").deviceContactId);

        phone.tap("View contact");
        Intent view = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view link is built from the stored contact id 41.
        assertEquals("content://com.android.contacts/contacts/41", view.getDataString());
    }

    @Test
    public void blockingAndUnblockingACallerChangesTheServersList() throws Exception {
        Phone phone = signedIn("v7block");
        Activity detail = details(phone, "J SMITH");
        phone.tap("Block caller");
        assertEquals("Block calls from this number?", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        idle(phone);
        assertTrue(shown(detail).contains("Unblock caller"));
        assertTrue(account("v7block").lines.get(0).blocked.containsKey("7325550166"));
        // The block lands both on the server and as a local row under the selected line; the
        // unblock below removes both.
        assertNotNull(ICBTN.getSingleICBTN("blockedTN=? AND calledTN=?", "7325550166", Constants.selectedTN));

        phone.tap("Unblock caller");
        idle(phone);
        assertTrue(shown(detail).contains("Block caller"));
        assertFalse(account("v7block").lines.get(0).blocked.containsKey("7325550166"));
        assertNull(ICBTN.getSingleICBTN("blockedTN=?", "7325550166"));
    }

    @Test
    public void anUnblockTheServerRefusesKeepsTheCallerBlockedAndSaysSo() throws Exception {
        Phone phone = signedIn("v7refused");
        // Blocked on the server before the screen loads, so the detail opens offering "Unblock
        // caller".
        account("v7refused").lines.get(0).blocked.put("7325550166", "");
        Activity detail = details(phone, "J SMITH");
        // The server now holds no block for the number, so the unblock is refused; the screen must
        // keep the caller blocked and the local row.
        account("v7refused").lines.get(0).blocked.clear();         // unblocked elsewhere meanwhile
        phone.tap("Unblock caller");
        idle(phone);
        assertEquals("Couldn't unblock this number. Please try again later.", dialogMessage());
        assertTrue(shown(detail).contains("Unblock caller"));
        assertNotNull(ICBTN.getSingleICBTN("blockedTN=?", "7325550166"));
    }
}
