/*
 * Checks that a sign-in with the wrong password surfaces the sign-in server's error and leaves no
 * signed-in account. The test registers bob with one password, then logs in with another.
 */
package com.pelvatix.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import com.pelvatix.standin.StandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aWrongPasswordGivesTheServersErrorAndNoAccount() throws Exception {
        StandIns.startAll();
        StandIns.signIn.addAccount("bob", "right");
        try {
            // Passing false here means the user did not ask to be remembered. login must throw
            // SsoAuthenticationException, so reaching fail() means the bad password was accepted.
            SsoClient.login(context, "bob", "wrong", false);
            fail();
        } catch (SsoAuthenticationException e) {
            assertEquals(1001, e.errorCode);
            assertEquals("The user ID or password you entered is incorrect.", e.errorMessage);
        }
        // After the refused login, isLoggedIn must still be false, so nothing from the failed
        // attempt counts as a session.
        assertFalse(SsoClient.isLoggedIn(context));
    }
}
