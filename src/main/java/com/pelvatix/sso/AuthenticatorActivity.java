/*
 * Authenticator activity that finishes right after the base onCreate, so it never shows a screen
 * of its own.
 */
package com.pelvatix.sso;

import android.accounts.AccountAuthenticatorActivity;
import android.os.Bundle;

public class AuthenticatorActivity extends AccountAuthenticatorActivity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      
        // Okay just finish off
        finish();
    }
}
