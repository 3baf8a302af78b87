package com.pelvatix.util.upgrade;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.pelvatix.util.PackageUtil;
import com.pelvatix.util.apps.AppListWorker;
import com.pelvatix.util.upgrade.AppUpgradeItem.AppUpgradeType;

/**
 * upgrade manager for checking upgrade information This class will store the
 * information retrieved from the service and provide app upgrade type to inform
 * user how to handle the upgrade This class uses app current version code and
 * feed back information from server to determine the app upgrade type
 * 
 */
public class AppUpgradeManager {
	private static final String TAG = "AppUpgradeManager";

	/////////////// use constant to pass key values ///////////////
	private static final long APPLIST_CHECK_INTERVAL_60_MINS = 60*60*1000;
	/**
	 * 24*60*60*1000 = 86,400,000 ms; the ints multiply in range before widening to long.
	 */
	private static final long OPTIONALUPRADE_INTERVAL_24_HOURS = 24*60*60*1000;
	private static final String PREF_FILE = "vz_util_appupgrade_pref";
	private static final String APP_CURRENT_VERSION_KEY = "app_current_version_key";
	private static final String APP_CURRENT_MINVERSION_KEY = "app_current_minVersion_key";
	private static final String APP_CURRENT_REQUIREDMSG_KEY = "app_current_requiredMsg_key";
	private static final String APP_CURRENT_OPTIONALMSG_KEY = "app_current_optionalMsg_key";
	private static final String APP_CURRENT_NOTIFICATIONURL_KEY = "app_current_notificationUrl_key";
	private static final String APP_CURRENT_STOREURL_KEY = "app_current_storeUrl_key";

	/////////////// synchronize object ///////////////
	private static Object synObj = new Object();

	/////////////// upgrade items ///////////////
	private static AppUpgradeItem upgradeItem;
	/**
	 * Set only by storeAppUpgradeInformation, so it stays NotReady until a store call.
	 */
	private static AppUpgradeType currentUpgradeType = AppUpgradeType.AppUpgradeType_NotReady;

	/////////////// global flags ///////////////
	// Flag - Optional upgrade declined status.
	private static boolean upgradeDeclined = false;
	// Flag - Upgrade accepted status.
	private static boolean upgradeAccepted = false;
	// Flag - App first run after upgrade
	private static boolean firstRun = true;

	/////////////// check time ///////////////
	private static long lastAppListWorkerCheck = 0;
	/**
	 * Zero means the first optional check always counts as more than 24 hours elapsed.
	 */
	private static long lastOptionalStatusCheck = 0;

	/**
	 * Proxy calls to retrieve first run status
	 * 
	 * @return boolean First run value
	 */
	public static boolean getFirstRunFlag() {
		return firstRun;
	}

	/**
	 * Proxy calls to modify first run status
	 * 
	 * @return boolean First run value
	 */
	public static boolean setFirstRunFlag(boolean flag) {
		firstRun = flag;
		return firstRun;
	}

	/**
	 * Proxy calls to retrieve upgrade declined status
	 * 
	 * @return boolean Upgrade declined value
	 */
	public static boolean getDeclinedStatus() {
		return upgradeDeclined;
	}

	/**
	 * Proxy calls to modify upgrade declined status
	 */
	public static void setDeclinedStatus(boolean declineFlag) {
		upgradeDeclined = declineFlag;
	}

	/**
	 * Proxy calls to retrieve upgrade accepted status
	 * 
	 * @return boolean Upgrade accepted value
	 */
	public static boolean getAcceptedStatus() {
		return upgradeAccepted;
	}

	/**
	 * Proxy calls to modify upgrade accepted status
	 */
	public static void setAccptedStatus(boolean acceptFlag) {
		upgradeAccepted = acceptFlag;
	}

	/**
	 * set time for AppListWorker check
	 */
	public static void setAppListWorkerCheckTime() {
		lastAppListWorkerCheck = System.currentTimeMillis();
	}

	/**
	 * check if optional upgrade is needed now
	 * 
	 * @return - true if polling is needed, false otherwise
	 */
	public static boolean checkIfUpgradeAvailable() {
		boolean result = false;
		if (currentUpgradeType == AppUpgradeType.AppUpgradeType_RequiredUpgrade) {
			// required upgrade is pending
			result = true;
		} else if (currentUpgradeType == AppUpgradeType.AppUpgradeType_OptionalUpgrade
				&& (Math.abs(System.currentTimeMillis() - lastOptionalStatusCheck) > OPTIONALUPRADE_INTERVAL_24_HOURS)) {
			// optional upgrade and 24 hrs elapsed and we need check the upgrade
			// status again.
			result = true;
		}
		return result;
	}

	/**
	 * launch app list worker task to retrieve system information
	 */
	public static void launchAppListWorker(Context ctx) {
		// only launch the worker if more than an hour has passed since the
		// last recorded check time
		long elapseTime = Math.abs(System.currentTimeMillis()
				- lastAppListWorkerCheck);
		// A last-check time of 0 lets the first call launch; setAppListWorkerCheckTime is the only
		// place shown that records a check time.
		if (elapseTime <= APPLIST_CHECK_INTERVAL_60_MINS) {
			Log.d(TAG, "launchAppListWorker --- no launch return with elapseTime="
					+ elapseTime);
		} else {
			AppListWorker worker = new AppListWorker(ctx, false);
			Log.d(TAG, "launchAppListWorker --- worker.execute(); is called in the next line");
			// Launch failures are logged and swallowed, so callers never see an exception from
			// here.
			try {
				worker.execute();
				Log.d(TAG, "launchAppListWorker --- worker.execute(); launch ok");
			} catch (Exception e) {
				Log.e(TAG, "launchAppListWorker --- worker.execute(); error="
						+ e.getMessage());
			}
		}
	}

	/**
	 * retrieve upgrade information from saved preference. if pref values==0,
	 * that means there is no pref value saved and need launch AppListWorker to
	 * retrieve the upgrade information
	 * 
	 * @param - ctx Context
	 * @return - upgrade item
	 */
	public static AppUpgradeItem retrieveAppUpgradeInformation(Context ctx) {
		Log.d(TAG, "retrieveAppUpgradeInformation--- start");
		// get the application information
		ApplicationInfo info = ctx.getApplicationInfo();
		// Version codes are compared as ints against the saved version and minVersion.
		int curVersion = PackageUtil.installedVersionCode(ctx, info.packageName);
		AppUpgradeType upgradeType = AppUpgradeType.AppUpgradeType_NotAvailable;
		String upgradeMsg = "";
		String notificationUrl = "";
		String storeUrl = "";
		boolean setFlag = false;
		// Defaults to NotAvailable with empty strings, the value returned when nothing is saved.
		AppUpgradeItem item = new AppUpgradeItem(upgradeType, upgradeMsg,
				notificationUrl, storeUrl);
		int version;
		int minVersion;
		String requiredMsg;
		String optionalMsg;

		// Reads all six keys under the same lock the store method writes them under, so a
		// half-written set is not mixed with an older one inside this process.
		synchronized (synObj) {
			// retrieve existing preference within a sync block
			SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILE,
					Context.MODE_PRIVATE);
			version = mPrefs.getInt(APP_CURRENT_VERSION_KEY, 0);
			minVersion = mPrefs.getInt(APP_CURRENT_MINVERSION_KEY, 0);
			requiredMsg = mPrefs.getString(APP_CURRENT_REQUIREDMSG_KEY, "");
			optionalMsg = mPrefs.getString(APP_CURRENT_OPTIONALMSG_KEY, "");
			notificationUrl = mPrefs.getString(APP_CURRENT_NOTIFICATIONURL_KEY,
					"");
			storeUrl = mPrefs.getString(APP_CURRENT_STOREURL_KEY, "");
		}

		Log.d(TAG, "retrieveAppUpgradeInformation--- version=" + version);
		Log.d(TAG, "retrieveAppUpgradeInformation--- minVersion=" + minVersion);
		Log.d(TAG, "retrieveAppUpgradeInformation--- requiredMsg="
				+ requiredMsg);
		Log.d(TAG, "retrieveAppUpgradeInformation--- optionalMsg="
				+ optionalMsg);
		Log.d(TAG, "retrieveAppUpgradeInformation--- notificationUrl="
				+ notificationUrl);
		Log.d(TAG, "retrieveAppUpgradeInformation--- storeUrl=" + storeUrl);

		// A saved value of 0 for either version is treated as nothing stored, so a server value of
		// 0 is indistinguishable from no data.
		if (version == 0 || minVersion == 0) {
			// nothing saved in pref yet, just use default upgrade item
			upgradeItem = item;
			return item;
		}

		// decide the app upgrade item
		long currentTime = System.currentTimeMillis();
		// check the time elapsed for optional upgrade is longer than 24 hours
		boolean is24HoursPassed = false;
		// Same 24-hour window as checkIfUpgradeAvailable, sharing lastOptionalStatusCheck.
		if (Math.abs(currentTime - lastOptionalStatusCheck) > OPTIONALUPRADE_INTERVAL_24_HOURS) {
			is24HoursPassed = true;
		}

		Log.d(TAG, "retrieveAppUpgradeInformation--- lastOptionalStatusCheck="
				+ lastOptionalStatusCheck);
		Log.d(TAG, "retrieveAppUpgradeInformation--- currentTime="
				+ currentTime);
		Log.d(TAG, "retrieveAppUpgradeInformation--- is24HoursPassed="
				+ is24HoursPassed);

		// Required is tested first so it wins even inside the 24-hour window. Example: current 5,
		// minVersion 6, version 8 gives Required every call.
		if (curVersion < minVersion) {
			// this is required upgrade, show the message even user has declined
			// the optional
			// upgrade
			item.setUpgradeType(AppUpgradeType.AppUpgradeType_RequiredUpgrade);
			item.setUpgradeMsg(requiredMsg);
			setFlag = true;
		} else if ((curVersion < version) && is24HoursPassed) {
			// this is an optional upgrade. we need to check if 24hrs passed
			// since last time we
			// checked. only send this back when 24hrs passed
			item.setUpgradeType(AppUpgradeType.AppUpgradeType_OptionalUpgrade);
			item.setUpgradeMsg(optionalMsg);
			setFlag = true;
			// Reset only when an optional result is returned, which starts the next 24-hour
			// window.
			lastOptionalStatusCheck = currentTime;
		} else {
			item.setUpgradeType(AppUpgradeType.AppUpgradeType_NoUpgrade);
		}

		// URLs are copied only for an upgrade result; NoUpgrade keeps the empty defaults.
		if (setFlag == true) {
			item.setNotificationUrl(notificationUrl);
			item.setStoreUrl(storeUrl);
		}

		Log.d(TAG,
				"retrieveAppUpgradeInformation--- AppUpgradeType="
						+ item.getUpgradeType());
		Log.d(TAG,
				"retrieveAppUpgradeInformation--- upgradeMsg="
						+ item.getUpgradeMsg());
		Log.d(TAG,
				"retrieveAppUpgradeInformation--- notificationUrl="
						+ item.getNotificationUrl());
		Log.d(TAG,
				"retrieveAppUpgradeInformation--- storeUrl="
						+ item.getStoreUrl());

		// Cached so getAppUpgradeItem returns the most recent result, including the default one.
		upgradeItem = item;
		return item;
	}
	
	/**
	 * get AppUpgradeItem via a AppUpgradeManager call
	 */
	public static AppUpgradeItem getAppUpgradeItem() {
		// Null until retrieveAppUpgradeInformation has run once.
		return upgradeItem;
	}

	/**
	 * store information got from the web service into the shared preference
	 * and decide the upgrade type by app current version code
	 * 
	 * @param ctx
	 *            - Context
	 * @param version
	 *            - new app version
	 * @param minVersion
	 *            - minimum app version
	 * @param requiredMsg
	 *            - upgrade msg to be shown when required upgrade with minimum
	 *            version higher than current
	 * @param optionalMsg
	 *            - upgrade msg to be shown at every 24 hours interval when
	 *            optional upgrade is decided by
	 *            (current < version but current >= minVersion)
	 */
	public static void storeAppUpgradeInformation(Context ctx, int version, int minVersion, String requiredMsg, String optionalMsg, String notificationUrl, String storeUrl) {
		// save the values in the preference
		synchronized (synObj) {
			SharedPreferences mPrefs = ctx.getSharedPreferences(PREF_FILE,
					Context.MODE_PRIVATE);
			// commit writes synchronously while the lock is held, so a following retrieve sees the
			// new values.
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putInt(APP_CURRENT_VERSION_KEY, version);
			editor.putInt(APP_CURRENT_MINVERSION_KEY, minVersion);
			editor.putString(APP_CURRENT_REQUIREDMSG_KEY, requiredMsg);
			editor.putString(APP_CURRENT_OPTIONALMSG_KEY, optionalMsg);
			editor.putString(APP_CURRENT_NOTIFICATIONURL_KEY, notificationUrl);
			editor.putString(APP_CURRENT_STOREURL_KEY, storeUrl);
			editor.commit();
		}

		int curVersion = PackageUtil.installedVersionCode(ctx, ctx.getApplicationInfo().packageName);
		// Same ordering as in retrieve, but without the 24-hour gate, so this records only whether
		// an upgrade exists; checkIfUpgradeAvailable applies the gate for the optional case.
		if (curVersion < minVersion) {
			// current version is below the minimum: required upgrade
			currentUpgradeType = AppUpgradeType.AppUpgradeType_RequiredUpgrade;
		} else if (curVersion < version) {
			// newer version available: optional upgrade
			currentUpgradeType = AppUpgradeType.AppUpgradeType_OptionalUpgrade;
		} else {
			currentUpgradeType = AppUpgradeType.AppUpgradeType_NoUpgrade;
		}

		Log.d(TAG, "storeAppUpgradeInformation--- version=" + version);
		Log.d(TAG, "storeAppUpgradeInformation--- minVersion=" + minVersion);
		Log.d(TAG, "storeAppUpgradeInformation--- current Version="
				+ curVersion);
		Log.d(TAG, "storeAppUpgradeInformation--- requiredMsg=" + requiredMsg);
		Log.d(TAG, "storeAppUpgradeInformation--- optionalMsg=" + optionalMsg);
		Log.d(TAG, "storeAppUpgradeInformation--- notificationUrl="
				+ notificationUrl);
		Log.d(TAG, "storeAppUpgradeInformation--- storeUrl=" + storeUrl);
		Log.d(TAG, "storeAppUpgradeInformation--- leave");
	}
}
