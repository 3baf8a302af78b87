/*
 * Test helper behind the sign-in gate (SsoFragment.signIn is disabled in this version): signs a
 * user in through SsoClient's own two-step sign-in against the sign-in stand-in, leaving the
 * account and the tokens the task units read, as the login task does. Each test runs in a new
 * Application (a new process on a device), so SsoClient first drops what an earlier test left in
 * its static fields: the account store and retriever bound to that test's context, and its token.
 */
package com.pelvatix.sso;

import android.content.Context;

import com.pelvatix.standin.StandIns;

public final class SignedIn {
    private SignedIn() {
    }

    public static void as(Context context, String userId, String password) throws Exception {
        StandIns.startAll();
        forgetEarlierTests();
        StandIns.signIn.addAccount(userId, password);
        // SsoClient keeps its account store, made with the first Context it saw, for the life of the
        // process; each Robolectric test has a new Application, so a later test starts it afresh
        java.lang.reflect.Field store = SsoClient.class.getDeclaredField("accountStore");
        store.setAccessible(true);
        store.set(null, null);
        SsoClient.login(context, userId, password, true);
    }

    /** Signed out: SsoClient forgets the account store and token an earlier test left. */
    public static void forgetEarlierTests() throws Exception {
        for (String field : new String[] { "accountStore", "authTokenRetriever", "authTokenStore" }) {
            java.lang.reflect.Field f = SsoClient.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
