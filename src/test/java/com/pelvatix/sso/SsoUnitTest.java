/*
 * Exercises how SsoUnit and SsoClient handle an expired session token. They renew it silently from
 * the stored credentials, sign the user out when the server refuses that renewal, and refuse
 * without calling the server when the user did not ask to be remembered. A fourth test checks that
 * AndroidAccountStore stores the same password differently on each save, yet still reads it back.
 * Each token test first backdates both cookies of the in-memory token through expireToken, after
 * which SsoClient.getToken returns null.
 */
package com.pelvatix.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.AccountManager;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.host.Phone;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.notifications.model.NotificationInbox;
import com.pelvatix.standin.StandIns;
import com.pelvatix.thebe.util.AppTaskContract;

import java.util.Date;
import java.util.concurrent.Callable;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SsoUnitTest {
    private final Phone phone = new Phone(RuntimeEnvironment.getApplication());

    @Test
    public void aTaskRenewsAnExpiredTokenSilentlyWithTheStoredCredentials() throws Exception {
        // SignedIn.as logs in with the remember flag set, so the credentials stay in the account
        // store for a later renewal.
        SignedIn.as(phone.app, "fay", "pw1");
        String expired = SsoClient.getToken(phone.app).getSSOCookie().getValue();
        expireToken();
        assertNull(SsoClient.getToken(phone.app));

        // The inbox sync needs a valid token. The wait ends once three inbox rows are stored,
        // which the sync can do after the task unit has signed in again.
        TaskManager.requestTaskExecution(phone.app, AppTaskContract.TASK_SYNC_NOTIFICATION_INBOX);
        assertTrue(phone.pump.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return new Select().from(NotificationInbox.class).execute().size() == 3;
            }
        }, 20000));
        String renewed = SsoClient.getToken(phone.app).getSSOCookie().getValue();
        assertNotEquals(expired, renewed);
        // The sign-in server maps each session cookie value it issued to its user, so the renewed
        // cookie must belong to fay.
        assertEquals("fay", StandIns.signIn.users.get(renewed));
    }

    @Test
    public void aRenewalTheServerRefusesSignsTheUserOut() throws Exception {
        SignedIn.as(phone.app, "gil", "old");
        // Registering gil again with another password makes the stored password stale, so the
        // server refuses the renewal login.
        StandIns.signIn.addAccount("gil", "changed elsewhere");
        expireToken();
        try {
            // doWork is called directly so that the refused renewal reaches the test as an
            // exception.
            new SsoUnit().doWork(phone.app, AppTaskContract.TASK_USER_SIGNIN, new Bundle());
            fail();
        } catch (SsoAuthenticationException e) {
            assertEquals(1001, e.errorCode);
        }
        // After the refusal the account is removed, which means the user is signed out.
        assertFalse(SsoClient.accountExists(phone.app));
    }

    @Test
    public void withoutRememberMeAnExpiredTokenAsksForSignInWithoutCallingTheServer() throws Exception {
        StandIns.startAll();
        // The static state is cleared by hand rather than through SignedIn.as, because that method
        // always logs in with the remember flag set.
        SignedIn.forgetEarlierTests();
        StandIns.signIn.addAccount("hal", "pw");
        SsoClient.login(phone.app, "hal", "pw", false);
        expireToken();
        // Counts the sessions the server has issued, so the test can show afterwards that no new
        // login request was made.
        int sessions = StandIns.signIn.users.size();
        try {
            new SsoUnit().doWork(phone.app, Uri.parse("task://com.pelvatix.thebe/any"), new Bundle());
            fail();
        } catch (SsoAuthenticationException e) {
            // The expected code is the client-side no-credentials code, not the server's 1001.
            assertEquals(SsoErrorLookup.ERROR_CODE_CUSTOM_NO_CREDENTIALS, e.errorCode);
        }
        assertEquals(sessions, StandIns.signIn.users.size());
        // Without a server refusal the account is kept; only a fresh sign-in is asked for.
        assertTrue(SsoClient.accountExists(phone.app));
    }

    @Test
    public void theSamePasswordIsStoredUnlikeItselfAndReadsBack() throws Exception {
        AndroidAccountStore store = new AndroidAccountStore(phone.app, "prod");
        AccountManager accounts = AccountManager.get(phone.app);
        // The two saves differ only in the last argument. The raw strings AccountManager holds
        // must differ even though the password is the same, yet getPassword returns the original
        // text for either.
        store.saveAccount("ivy", "same", true, null, true);
        String first = accounts.getPassword(accounts.getAccountsByType("com.pelvatix.sso.user")[0]);
        store.saveAccount("ivy", "same", true, null, false);
        assertNotEquals(first, accounts.getPassword(accounts.getAccountsByType("com.pelvatix.sso.user")[0]));
        assertEquals("same", store.getPassword());
    }

    /** As 25 minutes after sign-in: both session cookies are past their expiry. */
    private void expireToken() {
        // The cast gives access to the dotcom and webmail cookies. Setting each expiry one
        // millisecond in the past makes both count as expired at once.
        SsoAuthTokenMemoryStore token = (SsoAuthTokenMemoryStore) SsoClient.getToken(phone.app);
        ((BasicClientCookie) token.dotcom).setExpiryDate(new Date(System.currentTimeMillis() - 1));
        ((BasicClientCookie) token.webmail).setExpiryDate(new Date(System.currentTimeMillis() - 1));
    }
}
