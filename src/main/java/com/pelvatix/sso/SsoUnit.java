/*
 * A task step that lets work continue only when a usable session token exists, trying a silent
 * refresh when the token is invalid and remember-me is on. doWork records the application context
 * for the toast handler and runs doSSO. doSSO throws 4001 when there is no account or nothing to
 * refresh, and 4002 when a CPNI task has had no login within 14 days. After a server IO failure,
 * refreshes are throttled for two seconds through a static timestamp shared by all instances. Such
 * failures either fail the task with SsoTokenUpdateIOException or mark it cancelled in the state
 * bundle, depending on flags.
 */
package com.pelvatix.sso;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.pelvatix.jibe.BaseTaskUnit;

/**
 * SSO Task Unit - checks whether the user has an account and a valid
 * SSO token, and refreshes the session cookies (like dotcomsid etc.)
 * if required. Fails with an SSO exception if the user needs to log in.
 */
public class SsoUnit extends BaseTaskUnit {

    /**
     * The flags are bits that can be combined; for example, new SsoUnit(3) sets both.
     */
    public static final int FLAG_IS_CPNI = 1;

    public static final int FLAG_CANCEL_ON_TOKEN_UPDATE_ERROR = 2;

	/**
	 * Static, so every SsoUnit shares one throttle window. It starts at 0, which never throttles.
	 */
	private static long LAST_SERVER_IO_ERROR_TIME = 0;

    /**
     * Defaults to 0 in the no-argument constructor, so no flag is set there.
     */
    private int flags;

    public SsoUnit() {
        // Do not cancel task on an error!
        super();
    }

    public SsoUnit(int flags) {
        this.flags = flags;
    }

    /**
     * True only when every bit of FLAG is set; with flags 2, isSet(FLAG_IS_CPNI) is false.
     */
    private boolean isSet(int FLAG) {
        return (flags & FLAG) == FLAG;
    }

    @Override
    public void doWork(Context c, Uri uri, Bundle state) throws Exception {

        // Stored statically for toastHandler, which has no context of its own; the application
        // context is kept instead of c.
        if (APP_CONTEXT == null) {
            APP_CONTEXT = c.getApplicationContext();
        }

        dumpState("Started", uri, c);
        try {
            doSSO(uri, c, state);

        } catch (Exception e) {
            dumpState("Exception " + e.toString(), uri, c);
            // The same exception is rethrown unchanged after being logged through dumpState.
            throw e;
        }
        dumpState("Success", uri, c);
    }

    private void dumpState(String tag, Uri uri, Context c) {
    }

    private void doSSO(Uri uri, Context c, Bundle state) throws
            SsoTokenUpdateIOException, SsoAuthenticationException, SsoInternalException {
        boolean isCpniTask = isCpniTask(uri);


        // The checks run in order: account first, then CPNI login age, then token validity. The
        // first one that fails decides the error code.
        if (!SsoClient.accountExists(c)) {
            // No account, give up doing the sso
            throw SsoErrorLookup
                    .getException(c, 4001);
        }

        if (isCpniTask) {
            // If this is a CPNI task and the last login is older than 14 days, require a full login
            if (!SsoClient.hasLoggedInWithInDays(c, 14)) {
                throw SsoErrorLookup
                        .getException(c, 4002);
            }
        }

        if (!SsoClient.hasValidToken(c)) {
            // try to re-establish the tokens silently
            if (SsoClient.getRememberMe(c)) {
                boolean throttled = false;
                try {
                    // Throttle: fail fast if the last refresh hit a server IO error less than two seconds ago
                    long now = System.currentTimeMillis();
                    long diff = now - LAST_SERVER_IO_ERROR_TIME;
                    long TWO_SECONDS = 2000;
                    // For example, a failure recorded at 10,000 ms and a new attempt at 11,500 ms
                    // give a diff of 1,500, which is under 2,000, so no refresh request is sent.
                    if (diff < TWO_SECONDS) {
                        throttled = true;
                        throw SsoErrorLookup.getException(c, 4003,
                                "Throttling auth request due to prior IO error");
                    }
                    SsoClient.refreshTokensIfRequired(c);
                    SsoMetrics.track("SSO_REFRESH_COOKIE_SUCCESS");
                } catch (SsoAuthenticationException sae) {
                    // Token refresh failed
                    SsoMetrics.track("SSO_REFRESH_COOKIE_FAILURE", sae);
                    // Only unexpected server responses are softened here; any other authentication
                    // failure is rethrown as it is.
                    if (sae.isUnexpectedServerResponseError()) {
                        // Unexpected server response (e.g. IO error): remember the time
                        // to throttle further refresh requests
                        if (!throttled) {
                            LAST_SERVER_IO_ERROR_TIME = System.currentTimeMillis();
                        }

                        // A CPNI task without CPNI login needs a full login
                        if ((isCpniTask
                                && (isCpniTask && !SsoClient.isLoggedInForCPNI(c)))) {
                            throw SsoErrorLookup.getException(c,
                                    4002, "");
                        } else {
                            // Report a toast that this may not be a valid sign-in error!
                            toastHandler.sendEmptyMessage(0);
                            // Either fail the task or mark it as cancelled, depending on the flags
                            if (!isSet(FLAG_CANCEL_ON_TOKEN_UPDATE_ERROR)) {
                                throw new SsoTokenUpdateIOException(sae);
                            } else {
                                // The cancel path returns normally, so doWork completes and the
                                // caller finds the cancel flag in the state bundle.
                                cancelOnTokenUpdateError(state);
                            }
                        }
                    } else {
                        throw sae;
                    }
                } catch (SsoInternalException sie) {
                    SsoMetrics.track("SSO_REFRESH_COOKIE_FAILURE", sie);
                    sie.printStackTrace();
                    throw sie;
                }
            } else {
                throw SsoErrorLookup
                        .getException(c, 4001);
            }
        }
    }

    static Context APP_CONTEXT = null;

    /**
     * It is bound to the main looper, so the toast is shown on the UI thread even when a worker
     * thread posts the message. With shown time 0, the first message always shows; a second
     * message three seconds later is dropped.
     */
    private static final Handler toastHandler = new Handler(
            Looper.getMainLooper()) {
        private int TOAST_ONCE_EVERY = 5000;

        private long TOAST_SHOWN_TIME = 0L;

        @Override
        public void handleMessage(Message msg) {
            if (System.currentTimeMillis() > TOAST_SHOWN_TIME + TOAST_ONCE_EVERY) {
                String toastMsg = APP_CONTEXT.getResources().getString(R.string.sso_error_token_udpate);
                Toast.makeText(APP_CONTEXT, toastMsg, Toast.LENGTH_LONG).show();
                TOAST_SHOWN_TIME = System.currentTimeMillis();
            }
        }
    };


    /**
     * A task counts as CPNI either through the flag or through a cpni query parameter equal to
     * "true" in any case, so cpni=TRUE counts and cpni=1 does not.
     */
    private boolean isCpniTask(Uri uri) {
        boolean isCPNI = isSet(FLAG_IS_CPNI);

        if (!isCPNI) {
            // a CPNI task can also be specified via the url param cpni=true
            if (!isCPNI) {
                String v = uri.getQueryParameter("cpni");
                // value is compared ignoring case
                if ("true".equalsIgnoreCase(v)) {
                    isCPNI = true;
                }
            }
        }

        return isCPNI;
    }

    private void cancelOnTokenUpdateError(Bundle state) {
        // The key is written into the task's state bundle; nothing else in this class reads it.
        state.putBoolean("com.pelvatix.jibe.EXTRA_CANCEL_FLAG", true);
    }
}
