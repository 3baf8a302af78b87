/*
 * Stores the single-sign-on user's credentials as Android AccountManager accounts of one account
 * type. Each account is tagged with the environment passed to the constructor, so every read and
 * write sees only that environment's accounts. saveAccount reuses the account with the same user
 * name, or else removes the environment's accounts and adds a new one. It then writes the
 * remember-me flag, the encrypted password, the renew token with its expiry and the login time as
 * user data. The getters take the environment's first account and read these back, decrypting the
 * password and dropping an expired renew token.
 */
package com.pelvatix.sso;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.pelvatix.android.analytics.Track;

import java.util.Calendar;
import java.util.Date;

/**
 * Class deals with the Account manager and manages the user accounts and stores that information in the device
 */
class AndroidAccountStore implements SsoClient.AccountStore {
    // Keys that used to save the preference, retrieve and remove the preferences.
    private static final String USER_DATA_ENVIRONMENT = "com.pelvatix.sso.USER_DATA_COOKIE_ENVIRONMENT";
    private static final String USER_DATA_REMEMBER_ME_KEY = "com.pelvatix.sso.USER_DATA_REMEMBER_ME_KEY";
    private static final String USER_DATA_LAST_USER_UI_LOGIN_KEY = "com.pelvatix.sso.USER_DATA_FIRST_TIME_LOGIN_DATE_KEY";
    private static final String USER_DATA_RENEW_TOKEN_ID = "com.pelvatix.sso.USER_DATA_RENEW_TOKEN_ID";
    private static final String USER_DATA_RENEW_TOKEN_EXPIRES_ON = "com.pelvatix.sso.USER_DATA_RENEW_TOKEN_EXPIRES_ON";
    /**
     * Same string as AuthenticationService.ACCOUNT_TYPE; every lookup in this class filters
     * accounts by this type.
     */
    private static final String ACCOUNT_TYPE = "com.pelvatix.sso.user";
    /**
     * Used only to turn off automatic sync on newly created accounts.
     */
    private static final String SYNC_AUTHORITY = "com.pelvatix.sso.accounts";
    // Key used to encrypt the stored password
    private static final String ENCRYPTION_KEY = "YOUR_16_CHAR_KEY";
    private Context mContext;
    /**
     * Written to each saved account and compared case-insensitively by every lookup and by
     * removeAccounts; it must not be null, or those comparisons throw.
     */
    private String environment;

    public AndroidAccountStore(Context context, String authDomain) {
        mContext = context;
        environment = authDomain;
    }
    /**
     * Method converts the environment to supplied environment type.
     * @param String Environment name.
     * @return String supplied environment type name.
     */
    private String convertToAccountEnv(String env) {
        // Maps prod, stage and sit, in any letter case, to their DOMAIN_ names and returns any
        // other value unchanged; for example "Stage" becomes "DOMAIN_STG".
        if ("prod".equalsIgnoreCase(env)) {
            env = "DOMAIN_PROD";
        } else if ("stage".equalsIgnoreCase(env)) {
            env = "DOMAIN_STG";
        } else if ("sit".equalsIgnoreCase(env)) {
            env = "DOMAIN_SIT";
        }
        return env;
    }

    /**
     * With no user name this returns the environment's first account, in the order the
     * AccountManager lists them.
     */
    private Account getExistingAccount() {
        return getExistingAccount(null);
    }
    /**
     * Finds the account of the current environment, matching the user name when one is given.
     * @param userName user name to match, or null for any user
     * @return the matching account, or null when there is none
     */
    private Account getExistingAccount(String userName) {
        Account account = null;
        AccountManager accountManager = AccountManager.get(mContext);
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        for (int i = 0; i < accounts.length; i++) {
            Account acct = accounts[i];
            String acctEnv = accountManager.getUserData(acct, USER_DATA_ENVIRONMENT);
            // Missing environment data is turned into an empty string so the comparison below
            // never sees null.
            if (acctEnv == null)
                acctEnv = "";
            // The name filter runs before the environment test, so with a name given, only an
            // account of that name (ignoring case) in this environment can match.
            if (userName != null && !acct.name.equalsIgnoreCase(userName)) {
                continue;
            }
            if (environment.toString().equalsIgnoreCase(acctEnv)) {
                account = acct;
                // The first match wins; later accounts of the same environment are never returned.
                break;
            }
        }

        return account;
    }
    /**
     *  this method remove the existing accounts and create new user account when there is no account found.
     * @param String username
     * @return Account 
     * @throws SsoInternalException
     */
    private Account createNewAccount(String userName) throws SsoInternalException {
        // Clears every account of the current environment first, so each environment keeps a
        // single account; the removals finish asynchronously through deleteCallBack.
        removeAccounts();
        Account account = new Account(userName, ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(mContext);
        // The account is added with no password and no user data; saveAccount fills these in right
        // after.
        accountManager.addAccountExplicitly(account, null, null);
        // disable automatic sync
        try {
            ContentResolver.setSyncAutomatically(account, SYNC_AUTHORITY, false);
        } catch (Exception e) {
            // A failure here is only logged, because the account has already been added.
            Log.e("SSO2", "Error disabling sync on new account" + e.getMessage());
        }
        return account;
    }
    /**
     * 
     * @param userId
     * @param password
     * @param rememberMe
     * @param renewToken
     * @param isfirstTimeLogin when true, the stored login time is updated
     * @throws SsoInternalException
     */
    @Override
    public void saveAccount(String userId, String password, boolean rememberMe, String renewToken, boolean isfirstTimeLogin) throws SsoInternalException {
        // Any failure, including from encryption or account creation, is rethrown as
        // SsoInternalException, so callers handle one exception type.
        try {
            AccountManager accountManager = AccountManager.get(mContext);
            // The same name in this environment keeps the existing account and its other user
            // data; any other name replaces the environment's account.
            Account account = getExistingAccount(userId);
            if (account == null) {
                account = createNewAccount(userId);
            }
            //Set the remember me 
            accountManager.setUserData(account, USER_DATA_REMEMBER_ME_KEY, rememberMe ? "Y" : "N");
            // Always store the password encrypted
            accountManager.setPassword(account, SsoUtils.encrypt(ENCRYPTION_KEY, password));
            // set the environment
            accountManager.setUserData(account, USER_DATA_ENVIRONMENT, environment);
            // A null or empty token clears both the token and its expiry, so getRenewToken returns
            // null afterwards.
            if (renewToken != null && renewToken.length() > 0) {
                accountManager.setUserData(account, AndroidAccountStore.USER_DATA_RENEW_TOKEN_ID, renewToken);
                // renew token is valid for 14 days
                long rtokenExpiry = System.currentTimeMillis() + 1209600000L;
                // The expiry is stored as a decimal string of epoch milliseconds: 14 × 24 × 3600 ×
                // 1000 = 1209600000, so a token saved at time T expires at T + 1209600000.
                accountManager.setUserData(account, AndroidAccountStore.USER_DATA_RENEW_TOKEN_EXPIRES_ON, "" + rtokenExpiry);
            } else {
                accountManager.setUserData(account, AndroidAccountStore.USER_DATA_RENEW_TOKEN_ID, null);
                accountManager.setUserData(account, AndroidAccountStore.USER_DATA_RENEW_TOKEN_EXPIRES_ON, null);
            }

            //if username exists and the first time login to NPA UI get the login time and set
            String sLastLoginTime = accountManager.getUserData(account, USER_DATA_LAST_USER_UI_LOGIN_KEY);
            // The time is written when the caller flags a first-time login or when none is stored
            // yet, so the first save of an account always records one.
            if (isfirstTimeLogin || sLastLoginTime==null) {
                long time = Calendar.getInstance().getTimeInMillis();
                accountManager.setUserData(account, USER_DATA_LAST_USER_UI_LOGIN_KEY, "" + time);
            }
        } catch (Exception ex) {
            throw new SsoInternalException(ex);
        }
    }
    /**
     * returns user name
     * @return String
     * @throws SecurityException
     */
    @Override
    public String getUserId() throws SecurityException {
        String userId = null;
        Account acct = getExistingAccount();
        if (acct != null) {
            // Stays null when the environment has no account.
            userId = acct.name;
        }
        return userId;
    }
    /**
     * returns password of the account
     * @return account password
     */
    @Override
    public String getPassword() {
        String pwd = null;
        Account acct = getExistingAccount();
        if (acct != null) {
            AccountManager accountManager = AccountManager.get(mContext);
            // Reads the value that saveAccount encrypted with the same key.
            String epwd = accountManager.getPassword(acct);
            try {
                // If decryption throws, the stored password is blanked and null is returned.
                pwd = SsoUtils.decrypt(ENCRYPTION_KEY, epwd);
            } catch (Exception ex) {
                // Clear the stored password when it cannot be decrypted
                accountManager.setPassword(acct, "");
            }
        }
        return pwd;
    }
    /**
     * returns renew token.
     * @return String REnew Token
     */
    @Override
    public String getRenewToken() {
        String renewToken = null;
        Account acct = getExistingAccount();
        if (acct != null) {
            AccountManager accountManager = AccountManager.get(mContext);
            String rToken = accountManager.getUserData(acct, AndroidAccountStore.USER_DATA_RENEW_TOKEN_ID);
            // A missing or unparsable expiry becomes -1, which fails the expiry > 0 test below.
            long lrTokenExpiry = SsoUtils.tryParseLong(accountManager.getUserData(acct, AndroidAccountStore.USER_DATA_RENEW_TOKEN_EXPIRES_ON), -1);

            // The token is returned only while the current time is before its expiry; one saved at
            // T is returned until T + 1209600000 and gives null from then on. An expired token
            // stays in the store.
            if (rToken != null && rToken.length() > 0 && lrTokenExpiry > 0 && (System.currentTimeMillis() < lrTokenExpiry)) {
                renewToken = rToken;
            }
        }
        return renewToken;
    }
    /**
     * returns true/false if remember me is stored in the device.
     * @return boolean true/false
     */
    @Override
    public boolean getRememberMe() {
        boolean rememberMe = false;
        Account acct = getExistingAccount();
        if (acct != null) {
            AccountManager accountManager = AccountManager.get(mContext);
            String asRememberMe = accountManager.getUserData(acct, USER_DATA_REMEMBER_ME_KEY);
            
            
            // Only a stored "Y", in any case, counts as true; "N", missing data or no account all
            // give false.
            if (asRememberMe != null && asRememberMe.equalsIgnoreCase("Y")) {
                rememberMe = true;
            }else
                rememberMe=false;
        }
        return rememberMe;
    }
    /**
     * Returns user account exists or not.
     * @return boolean true/false
     */
    @Override
    public boolean accountExists() {
        // True when the environment has an account, whatever its user name.
        Account acct = getExistingAccount();return acct != null;
    }

    /**
     * method that returns the last logged in time from NPA UI.
     * @return long last log in time in millis
     */
    @Override
    public long getLogInTime(){
        // 0 is returned when there is no account or no stored login time.
        long lastUILogin=0;
        Account acct = getExistingAccount();    // get first account that are logged in
        if (acct != null){
            AccountManager accountManager = AccountManager.get(mContext);
            String sLastLoginTime = accountManager.getUserData(acct, USER_DATA_LAST_USER_UI_LOGIN_KEY);
            if (sLastLoginTime != null){
                try{
                    lastUILogin=Long.parseLong(sLastLoginTime);
                }catch(NumberFormatException nfe){
                //incase if the string value not present set.
                    lastUILogin = Calendar.getInstance().getTimeInMillis();
                    // An unparsable stored time is replaced by the current time, both in the store
                    // and in the return value, so later calls read a valid number.
                    accountManager.setUserData(acct, USER_DATA_LAST_USER_UI_LOGIN_KEY, ""+lastUILogin);
                }
            }
        }
        return lastUILogin;
    }
    /**
     * Method removes all accounts of the current environment in the device.
     * @throws SsoInternalException
     */
    @Override
    public void removeAccounts() throws SsoInternalException {
        try {
            AccountManager accountManager = AccountManager.get(mContext);
            Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
            if (accounts != null) {
                for (int i = 0; i < accounts.length; i++) {
                    Account acct = accounts[i];

                    String env = accountManager.getUserData(acct, USER_DATA_ENVIRONMENT);
                    if (env == null)
                        env = "";
                    // Only accounts of this store's environment are removed; accounts of other
                    // environments are left in place.
                    if (environment.equalsIgnoreCase(env)) {
                        // removeAccount returns at once; the result of the removal arrives later
                        // in deleteCallBack.
                        accountManager.removeAccount(acct, deleteCallBack, null);
                    }
                }
            }
        } catch (Exception ex) {
            throw new SsoInternalException(ex);
        }
    }

    /**
     * Unlike the instance methods, this lists every account of the type whatever its environment,
     * one bracketed line per account.
     */
    static String dumpState(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        StringBuilder statBuilder = new StringBuilder(400);
        for (int i = 0; i < accounts.length; i++) {
            Account acct = accounts[i];
            String acctEnv = accountManager.getUserData(acct, USER_DATA_ENVIRONMENT);
            String rememberMe = accountManager.getUserData(acct, USER_DATA_REMEMBER_ME_KEY);
            String pwd = accountManager.getPassword(acct);
            if (pwd != null) {
                try {
                    // If decryption fails, the encrypted value stays in pwd, so the password is
                    // still reported as present.
                    pwd = SsoUtils.decrypt(ENCRYPTION_KEY, pwd);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            //read the saved login time and assign that back.
            String sLastLoginTime = accountManager.getUserData(acct, USER_DATA_LAST_USER_UI_LOGIN_KEY);
            Date dt = null;
            if(sLastLoginTime!=null){
                long lastLogIn = Long.parseLong(sLastLoginTime);
                dt = new Date(lastLogIn);
            }       
            String renewToken = accountManager.getUserData(acct, AndroidAccountStore.USER_DATA_RENEW_TOKEN_ID);
            String renewTokenExpiry = accountManager.getUserData(acct, AndroidAccountStore.USER_DATA_RENEW_TOKEN_EXPIRES_ON);
            Date renewTokenExpiryDate = null;
            // A missing, unparsable or non-positive expiry leaves the date null, and the builder
            // then prints null.
            if (SsoUtils.tryParseLong(renewTokenExpiry, -1) > 0)
                renewTokenExpiryDate = new Date(SsoUtils.tryParseLong(renewTokenExpiry, -1));

            // For the password and the renew token only a Y/N flag goes into the text, never the
            // values.
            statBuilder.append("AndroidAccountStore State [")
                        .append("Environment:").append(acctEnv)
                        .append(", ").append("UserId:").append(acct.name)
                        .append(", ").append("Password:").append((pwd != null) ? "Y" : "N")
                        .append(", ").append("RememberMe:").append(rememberMe)
                        .append(", ").append("LastLogIn:").append(dt)
                        .append(", ").append("hasRenewToken:").append((renewToken != null && renewToken.length() > 0) ? "Y" : "N")
                        .append(", ").append("renewTokenExpiry:").append(renewTokenExpiryDate)
                        .append("]");
            statBuilder.append("\n");
        }
        return statBuilder.toString();
    }
    // Account manager requires an account manager call back to remove the account.
    static private AccountManagerCallback deleteCallBack = new AccountManagerCallback() {
        @Override
        public void run(AccountManagerFuture amFuture) {
            // getResult blocks until the removal result is ready and rethrows any failure, which
            // is only reported through Track.error; the Boolean result itself is discarded.
            try {
                ((Boolean) amFuture.getResult()).booleanValue();
            } catch (Exception excep) {
                Track.error("Sso android account store log out error", excep);
            }
        }
    };

}
