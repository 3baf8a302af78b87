/*
 * Test helper behind the sign-in gate (SsoFragment.signIn is disabled in this version): signs a
 * user in through SsoClient's own two-step sign-in against the sign-in stand-in, leaving the
 * account and the tokens the task units read, as the login task does.
 */
package com.pelvatix.sso;

import android.content.Context;

import com.pelvatix.standin.StandIns;

public final class SignedIn {
    private SignedIn() {
    }

    public static void as(Context context, String userId, String password) throws Exception {
        StandIns.startAll();
        // SsoClient keeps its account store and token retriever for the process, made from the
        // first context; each Robolectric test is a new device with a new context.
        for (String name : new String[] { "accountStore", "authTokenRetriever" }) {
            java.lang.reflect.Field field = SsoClient.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        StandIns.signIn.addAccount(userId, password);
        SsoClient.login(context, userId, password, true);
    }
}
