/*
 * Process-wide static store for the current user's join tokens, a cookie store and the server time
 * offset. Each credential set gets a local expiry when stored: 9 minutes for the user data and 1
 * hour for the cookies. The matching hasValid methods check those expiries, so callers should test
 * validity before using the getters.
 */
package com.pelvatix.secondscreen.service.model;

import com.google.gson.JsonObject;

import java.util.Date;

import org.apache.http.client.CookieStore;

public class Session {

    private static String USER_HASH;
    private static String SIGNATURE;
    private static String EVENT_SESSION_ID;
    private static long USER_DATA_EXPIRES_ON = 0;
    
    private static CookieStore IAMAT_COOKIES;
    private static long IAMAT_COOKIES_EXPIRE_ON = 0;
    
    //Keeps the server time offset from the device time. (targettime = localdevicetime + offset)
    private static long TIME_OFFSET = 0;
    
    public static class SessionException extends Exception {
        private static final long serialVersionUID = 3957406200850681517L;

        public SessionException(String message) {
            super(message);
        }
        
        public SessionException(Exception ex) {
            super(ex);
        }
    }
    
    /**
     * Throws SessionException when "Success" is false, leaving the previous values untouched.
     * Otherwise it stores the three tokens and marks them valid for 540,000 ms.
     */
    public static void setUserData(JsonObject json) throws SessionException {
        if (!json.get("Success").getAsBoolean()) {
            throw new SessionException("Invalid join event tokens");
        }
        
        JsonObject values = json.getAsJsonObject("Value");
        USER_HASH = values.get("User").getAsString();
        SIGNATURE = values.get("Signature").getAsString();
        EVENT_SESSION_ID = values.get("EventSessionId").getAsString();
        USER_DATA_EXPIRES_ON = System.currentTimeMillis() + ((9 * 60) * 1000);
    }
    
    public static String getUserHash() {
        return USER_HASH;
    }
    
    public static String getSignature() {
        return SIGNATURE;
    }
    
    public static String getEventSessionId() {
        return EVENT_SESSION_ID;
    }
    
    public static boolean hasValidUserData() {
        // Both a stored user hash and an unexpired timestamp are required.
        return USER_HASH != null && (USER_DATA_EXPIRES_ON > System.currentTimeMillis());
    }
    
    /**
     * The one-hour validity starts when the store is set, independent of the cookies' own expiry
     * dates.
     */
    public static void setCookieStore(CookieStore cookieStore) {
        IAMAT_COOKIES_EXPIRE_ON = System.currentTimeMillis() + (60 * 60 * 1000);
        IAMAT_COOKIES = cookieStore;
    }
    
    public static CookieStore getIAMATCookieStore() {
        return IAMAT_COOKIES;
    }
    
    /**
     * Expired cookies are purged first. The store then counts as valid only if cookies remain and
     * the one-hour window has not passed.
     */
    public static boolean hasValidCookieStore() {
        if (IAMAT_COOKIES != null) {
            IAMAT_COOKIES.clearExpired(new Date());
        }
        return (IAMAT_COOKIES != null) && (IAMAT_COOKIES.getCookies().size() > 0) && (IAMAT_COOKIES_EXPIRE_ON > System.currentTimeMillis());
    }
    
    /**
     * Gets the time offset of the local device when compared with the Event Server
     *  time.
     */
    public static long getTimeOffset() {
        return TIME_OFFSET;
    }
    
    /**
     * Written by SyncTimeUnit after a server time sync and read by EventManager.getLocalTime.
     */
    public static void setTimeOffset(long offset) {
        TIME_OFFSET = offset;
    }
}
