/*
 * Android bound service that creates the AccountAuthenticator in onCreate and returns its binder
 * from onBind, so the system account manager can reach it; onBind relies on onCreate having run
 * first.
 */
package com.pelvatix.sso;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * A bound Service that instantiates the authenticator
 * when started.
 */
public class AuthenticationService extends Service {

    private static final String TAG = "AuthenticationService";
    
    /**
     * Same string that AndroidAccountStore uses to filter accounts.
     */
    public static final String ACCOUNT_TYPE="com.pelvatix.sso.user";

    // Instance field that stores the authenticator object
    private AccountAuthenticator mAuthenticator;
    @Override
    public void onCreate() {
        Log.d(TAG, "SSOService Authentication Service started.");
        mAuthenticator = new AccountAuthenticator(this);
    }
    @Override
    public void onDestroy() {
        Log.d(TAG, "SSOService Authentication Service stopped.");
    }
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "getBinder()...  returning the AccountAuthenticator binder for intent " + intent);
        return mAuthenticator.getIBinder();
    }
}
