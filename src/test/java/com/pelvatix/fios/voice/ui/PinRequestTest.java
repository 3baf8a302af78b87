/*
 * Checks that an account flagged as limited is sent to the PIN screen instead of the call logs. On
 * that screen, the PIN request button must open the PIN page in a browser intent, and OK must hand
 * back to the app's link and finish the screen.
 */
package com.pelvatix.fios.voice.ui;

import static com.pelvatix.fios.voice.Voice.account;
import static com.pelvatix.fios.voice.Voice.open;
import static com.pelvatix.fios.voice.Voice.signedIn;
import static com.pelvatix.fios.voice.Voice.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelvatix.fios.voice.FDVSolver;
import com.pelvatix.fios.voice.Voice;
import com.pelvatix.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinRequestTest {

    @After
    public void closeScreens() {
        Voice.closeAll();
    }

    @Test
    public void aLimitedAccountIsOfferedThePinPages() throws Exception {
        Phone phone = signedIn("v18pin");
        // The flag goes on the server's account after sign-in but before the screen opens, so the
        // routing done when call logs open already sees it.
        account("v18pin").limited = true;
        Activity pin = open(phone, "calllogs");
        // Landing on FDVSolver rather than a call log screen is how the test knows the limited
        // account was caught.
        assertEquals(FDVSolver.class, pin.getClass());
        // startsWith is used, so anything shown after OK does not fail the check; the full screen
        // text is also the failure message, which shows what was there.
        assertTrue(texts(pin.getWindow().getDecorView()), texts(pin.getWindow().getDecorView()).startsWith(
                "Your account has limited access to voice features. Request a PIN, or enter the PIN you received, to get full access. | Request a PIN | Enter your PIN | OK |"));

        phone.tap("Request a PIN");
        // Robolectric records activities started through the application instead of running them,
        // so the browser intent is read back here.
        Intent page = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://127.0.0.1:18005/fdv/web/retrievepin?session=n&goto=https://www.portal.example:443/foryourhome/MyAccount/ngen/pr/user/reqpin.aspx"
                + "?target=/foryourhome/myaccount/ngen/pr/svcs/home.aspx&mobileexperience=false", page.getDataString());

        phone.tap("OK");
        // OK starts the app's own link and finishes the PIN screen; the next recorded start is
        // that link.
        assertEquals("app://com.pelvatix.oxygen", shadowOf(phone.app).getNextStartedActivity().getDataString());
        assertTrue(pin.isFinishing());
    }
}
