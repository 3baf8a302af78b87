package com.pelvatix.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
    public void signingInKeepsTheAccountAndItsTokens() throws Exception {
        SignedIn.as(context, "ann", "secret1");
        assertTrue(SsoClient.isLoggedIn(context));
        assertEquals("ann", SsoClient.getUserId(context));
        assertNotNull(SsoClient.getToken(context).getSSOCookie().getValue());
        assertEquals("secret1", SsoClient.getPassword(context));
    }

    @Test
    public void aWrongPasswordGivesTheServersErrorAndNoAccount() throws Exception {
        StandIns.startAll();
        StandIns.signIn.addAccount("bob", "right");
        try {
            SsoClient.login(context, "bob", "wrong", false);
            fail();
        } catch (SsoAuthenticationException e) {
            assertEquals(1001, e.errorCode);
            assertEquals("The user ID or password you entered is incorrect.", e.errorMessage);
        }
        assertFalse(SsoClient.isLoggedIn(context));
    }
}
