/*
 * The account type's authenticator for the system account manager. Accounts are created by the
 * app's own sign-in (AndroidAccountStore), so adding one from the system settings opens
 * AuthenticatorActivity and nothing here hands out or checks credentials.
 */
package com.pelvatix.sso;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Account creation goes to AuthenticatorActivity; getAuthToken and editProperties throw
 * UnsupportedOperationException, and confirmCredentials, updateCredentials and getAuthTokenLabel
 * return null.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Used only to build the intent that addAccount returns.
     */
    private final Context mContext;

    public AccountAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {
        // The returned bundle holds only KEY_INTENT, so the account manager starts
        // AuthenticatorActivity rather than getting an account here; the response travels in the
        // intent so that activity can report the outcome.
        Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Any caller asking to edit this account type's properties gets an exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        // Returns no bundle and makes no call on response.
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        // Tokens are never issued through the account manager; callers get an exception.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Every feature query, even with an empty features array, is answered false.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
