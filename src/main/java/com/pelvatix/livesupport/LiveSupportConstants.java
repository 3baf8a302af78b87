/*
 * Shared constant values for the live support feature: keys for passing data, numeric codes and
 * durations, with no logic of its own.
 */
package com.pelvatix.livesupport;

public class LiveSupportConstants {
    public static final String TAG = "LiveSupport";
    public static final String SEC_PHRASE = "httpurl";
    public static final String SESSION_DATE = "date";
    public static final String SESSION_ALREADY_EXIST = "108";
    public static final String SMART_CAM_NOTIFY_ID = "data";
    public static final String SESSION_DATA = "EXTRA_URL";
    /**
     * 600000 is ten minutes if read as milliseconds; EXPIRY_TIME below is twice that.
     */
    public static final long SESSION_EXPIRATION_TIME = 600000;
    /**
     * The four codes 512 to 515 are distinct from one another.
     */
    public static final int SOCKET_DISCONNECTION_ERROR = 513;
    public static final int SESSION_TIMEOUT_REQUEST = 515;
    public static final int STREAM_LIVE_VIDEO = 512;
    public static final boolean DeBUG = false;
    public static final long EXPIRY_TIME = 1200000;
    public static final String PHOTO_URI = "photo_uri";
    public static final int PHOTO_UPLOAD_RESQUEST = 514;
}
