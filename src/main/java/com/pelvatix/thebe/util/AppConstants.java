package com.pelvatix.thebe.util;

public class AppConstants {
	public static final String LOGTAG = "Thebe App";

	public final static String PREF_FILE = "com.pelvatix.thebe.prefs";

	public final static String APP_PACKAGE_NAME = "com.pelvatix.oxygen";

	public static final String PREFKEY_PREVIOUS_USER_NAME = "prevUsername";

	public static final String PREFKEY_LAST_INSTALLED_VERSION = "lastInstalledVersion";

	// Used for determining when to show EULA Acceptance Dialog
	public static final String PREFKEY_EULA_ACCEPTED_VERSION = "PREFKEY_EULA_ACCEPTED_VERSION";
	public static final int EULA_VERSION = 1; // Update this to show EULA again.

	public static final String PREFKEY_NEW_MNSCOUNT = "newNotificationSCount";

	// Notification action codes
	public static final String ACTION_CODE = "ACTION_CODE";
	// WebView Intent URI
	public static final String WEBVIEW_INTENT_URI = "app_internal://com.pelvatix.thebe/webview";

	public static final String PREFKEY_GCM_INBOX_LU = "gcm.cache.lastupdated";

	public static final String PREFKEY_NOTIFICATION = "notificationKey";
	
	public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

}
