/*
 * Names the action and value strings used for analytics events and sends them through Track with
 * wrappers that fix the event category. Callers pass one of the constants as the action and,
 * optionally, a value string or an exception.
 */
package com.pelvatix.sso;

import com.pelvatix.android.analytics.Track;

/**
 * Metrics constants and helper routines
 */
public class SsoMetrics {

    static final String ACTION_SSO_SIGIN_UI_SHOWN = "ACTION_SSO_SIGIN_UI_SHOWN";
    static final String ACTION_SSO_LOGOUT_FAILURE = "SSO_LOGOUT_FAILURE";
    static final String ACTION_SSO_LOGOUT_SUCCESS = "SSO_LOGOUT_SUCCESS";
    
    static final String VALUE_SSO_USING_CAPTCHA = "SSO_USING_CAPTCHA";
    static final String VALUE_SSO_NOT_USING_CAPTCHA = "SSO_NOT_USING_CAPTCHA";
    
    static final String ACTION_SSO_WIRELESS_USER = "SSO_WIRELESS";
    static final String VALUE_WIRELESS_USER_CLICK_WIRELESS_APP          = "Wireless Click";
    static final String VALUE_WIRELESS_USER_CLICK_WIRELESS_MARKET_APP   = "Wireless Click - Market";
    
    
    static final String ACTION_SSO_LOGIN_FAILURE = "SSO_LOGIN_FAILURE";
    static final String ACTION_SSO_LOGIN_SUCCESS = "SSO_LOGIN_SUCCESS";
    static final String ACTION_SSO_LOGIN_ACCOUNT_LOCKED = "SSO_LOGIN_ACCOUNT_LOCKED";
    static final String ACTION_SSO_LOGIN_TEMPORARY_PASSWORD = "SSO_LOGIN_TEMPORARY_PASSWORD";
    
    static final String ACTION_SSO_KEEP_SIGNED_IN = "SSO_KEEP_SIGNED_IN";
    
    static final String ACTION_SSO_REFRESH_COOKIE_FAILURE = "SSO_REFRESH_COOKIE_FAILURE";
    static final String ACTION_SSO_REFRESH_COOKIE_SUCCESS = "SSO_REFRESH_COOKIE_SUCCESS";
    
    /**
     * Passed as the category argument of every Track.event call below.
     */
    private static final String LABEL = "CommonSSO";

    static void login(final String userId) {
        Track.logIn(userId);
    }

    static void track(final String action) {
        Track.event(LABEL, action, "");
    }
    
    /**
     * The event value is the message, a dot, then the class, for example "timeout.class
     * java.io.IOException"; a null message prints as "null". The same exception also goes to
     * Track.error, with the action in the text.
     */
    static void track(final String action, Exception ex) {
        Track.event(LABEL, action, ex.getMessage() + "." + ex.getClass());
        Track.error("Sso error. " + action, ex);
    }

    static void track(String action, String value) {
        Track.event(LABEL, action, value);
    }
}
