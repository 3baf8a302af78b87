/*
 * Keeps process-wide analytics state in static fields: the context, app id, device and package
 * details, the current session and the user id. init must run first, since almost every method
 * reads CONTEXT. It loads device details before starting a session because the session header is
 * built from them. The device id, user id and last crash id are kept in the default shared
 * preferences, so they survive restarts. The crash id is removed when it is read.
 */
package com.pelvatix.android.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.apache.http.HttpHost;

/**
 * Helper class that provides utility and helper methods for/from different
 * components in analytics
 */
class Helper
{
	static final String TAG = "vz_analytics";

	static final boolean USE_PROXY = false;

	static final boolean DEBUG = false;

	static final String PLATFORM_ID = "1";

	private static final String PREF_LAST_CRASH_ID = "VZTRACK_LAST_CRASH_ID";

	private static final String PREF_LAST_USER_ID = "VZTRACK_LAST_USER_ID";

	final static char[] arrAlphaNum = "0123456789ABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();

	static HttpHost PROXY_HOST;

	static int APP_ID = 0;

	static String DEVICE_ID, SESSION_ID, SESSION_START_TIME, PKG_VERSION = "", CARRIER_NAME = "",
			PKG_NAME = "", PKG_NAME_SHORT = "", DEVICE_MODEL = "", SESSION_HEADER = "";

	private static String USER_ID;

	static Context CONTEXT;

	public static void init(int appId, String deviceId, Context c)
	{
		APP_ID = appId;
		CONTEXT = c;

		// Must run before initSession, because buildSessionHeader reads DEVICE_MODEL,
		// PKG_NAME_SHORT, PKG_VERSION and CARRIER_NAME.
		initDeviceDetails(deviceId);
		initSession();
	}

	private static void initSession()
	{
		// Produces the current time in milliseconds, a dash, and seven characters from
		// arrAlphaNum.
		SESSION_ID = (Long.toString(System.currentTimeMillis()) + "-" + getRandomString(7));
		SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		SESSION_START_TIME = fmt.format(new Date(System.currentTimeMillis()));
		SESSION_HEADER = buildSessionHeader();
	}

	/**
	 * Starts a fresh session id, start time and header; events already built keep their old
	 * session values.
	 */
	public static void reInitSession()
	{
		initSession();
	}

	/**
	 * Any failure while reading package or carrier details is ignored, so those fields keep their
	 * previous values, empty strings at first start.
	 */
	private static void initDeviceDetails(String deviceId)
	{
		try
		{
			PackageInfo pkgInfo = CONTEXT.getPackageManager().getPackageInfo(
					CONTEXT.getPackageName(), 0);
			PKG_VERSION = pkgInfo.versionName;
			PKG_NAME = pkgInfo.packageName;
			// For example "com.example.app" gives "app"; a name with no dot gives the whole name,
			// since lastIndexOf returns -1 and the substring starts at 0.
			PKG_NAME_SHORT = PKG_NAME.substring(PKG_NAME.lastIndexOf(".") + 1);
			CARRIER_NAME = ((TelephonyManager) CONTEXT.getSystemService("phone"))
					.getNetworkOperatorName();
		}
		catch (Exception e)
		{
		}

		if (deviceId != null && deviceId.length() > 0)
		{
			DEVICE_ID = deviceId;
		}
		else
		{
			// The return value is not needed; the call fills DEVICE_ID as a side effect.
			getDeviceId();
		}

		DEVICE_MODEL = getModelInfo();
	}

	/**
	 * The screen diagonal is worked out in inches from pixels and dpi, then truncated to two
	 * decimals. For example 1080x1920 at 480 dpi gives sqrt(2.25² + 4²) ≈ 4.589, then 458
	 * hundredths, so 4.58. The result looks like "Maker-Model-1080x1920-4.58".
	 */
	public static String getModelInfo()
	{
		final WindowManager wm = (WindowManager) CONTEXT.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);

		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		double screenInches = Math.sqrt(x + y);
		int intScreen = (int) (screenInches * 100);
		screenInches = intScreen / 100.0;

		String modelInfo = Build.MANUFACTURER + "-" + Build.MODEL + "-" + dm.widthPixels + "x" + dm.heightPixels + "-" + screenInches;
		return modelInfo;
	}

	/**
	 * Lookup order is the cached field, then the "VZA_UDID" preference, then a newly generated id
	 * that is saved, so the id stays the same across restarts.
	 */
	public static String getDeviceId()
	{
		if (DEVICE_ID != null) return DEVICE_ID;

		SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(CONTEXT);
		DEVICE_ID = sprefs.getString("VZA_UDID", null);
		if (DEVICE_ID == null)
		{
			DEVICE_ID = generateDeviceId();
			sprefs.edit().putString("VZA_UDID", DEVICE_ID).commit();
		}

		return DEVICE_ID;
	}

	/**
	 * Tries ANDROID_ID, then the telephony device id, then the Wi-Fi MAC address, and finally "G_"
	 * plus seven random characters, so the result is not null.
	 */
	private static String generateDeviceId()
	{
		String deviceId = null;
		try
		{
			deviceId = Settings.Secure.getString(CONTEXT.getContentResolver(), Settings.Secure.ANDROID_ID);

			if (deviceId == null)
			{
				TelephonyManager telephonyManager = (TelephonyManager) CONTEXT
						.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = telephonyManager.getDeviceId();
			}
		}
		catch (Exception e)
		{
			L.e(e);
		}
		if (deviceId == null)
		{
			try
			{
				WifiManager wm = (WifiManager) CONTEXT.getSystemService(Context.WIFI_SERVICE);
				deviceId = wm.getConnectionInfo().getMacAddress();
			}
			catch (Exception e)
			{
			}
		}
		if (deviceId == null)
		{
			deviceId = "G_" + getRandomString(7);
		}
		return deviceId;
	}

	/**
	 * Uses the same keys and values as the SESSION attributes in Event.toXML, as "KEY:value;"
	 * pairs. It is rebuilt whenever the session or the user id changes.
	 */
	private static String buildSessionHeader()
	{
		StringBuilder sb = new StringBuilder(250);
		sb.append("SESSIONID:")
		.append(SESSION_ID)
		.append(";CTS:")
		.append(SESSION_START_TIME)
		.append(";AID:")
		.append(APP_ID)
		.append(";PID:")
		.append(PLATFORM_ID)
		.append(";OS:")
		.append(Build.VERSION.RELEASE)
		.append(";MDL:")
		.append(DEVICE_MODEL)
		.append(";AVER:")
		.append(PKG_NAME_SHORT)
		.append("-").append(PKG_VERSION)
		.append(";PROV:")
		.append(CARRIER_NAME)
		.append(";UDID:")
		.append(getDeviceId())
		.append(";UID:")
		.append(getUserId())
		.append(";");
		return sb.toString();
	}

	public static String getSessionHeader()
	{
		return SESSION_HEADER;
	}

	public static void setUserId(String userId)
	{
		// A repeat of the current id causes no preference write and no header rebuild.
		if (!getUserId().equals(userId))
		{
			SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(CONTEXT);
			sprefs.edit().putString(PREF_LAST_USER_ID, userId).commit();
			USER_ID = userId;
			SESSION_HEADER = buildSessionHeader();
		}
	}

	public static String getUserId()
	{
		if (USER_ID == null)
		{
			// Loaded from preferences once and then cached; it defaults to "" when nothing was
			// stored.
			USER_ID = PreferenceManager.getDefaultSharedPreferences(CONTEXT).getString(PREF_LAST_USER_ID, "");
		}
		return USER_ID;
	}

	static void saveLastCrashId(Event evt)
	{
		SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(CONTEXT);
		sprefs.edit().putString(PREF_LAST_CRASH_ID, getCrashId(evt)).commit();
	}

	/**
	 * Reads the stored id and deletes it, so each saved crash id is returned once; later calls get
	 * null until a new one is saved.
	 */
	static String getLastCrashId()
	{
		SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(CONTEXT);
		String id = sprefs.getString(PREF_LAST_CRASH_ID, null);
		sprefs.edit().remove(PREF_LAST_CRASH_ID).commit();
		return id;
	}

	static String getCrashId(Event evt)
	{
		// The zone suffix is added, for example "03/01/2024 10:15:00 GMT--<session id>".
		SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
		String timeStamp = fmt.format(new Date(evt.mTimeStamp));
		return timeStamp + "--" + evt.mSessionId;
	}

	/**
	 * Generate a Random String on the basis on Alphabets and digits
	 * 
	 * @param ranLength
	 *            Length of the String
	 * @return Returns the generated Random String
	 */
	public static String getRandomString(int ranLength)
	{
		String ret = "";
		long tim = System.currentTimeMillis();
		// Seeded from the current millisecond, so calls made within the same millisecond return
		// the same string.
		Random random = new Random(tim);
		for (int i = 0; i < ranLength; i++)
		{
			int ranNumber = random.nextInt(arrAlphaNum.length);
			ret = ret + arrAlphaNum[ranNumber];
		}
		return ret;
	}

	/**
	 * Returns true only when the Wi-Fi or mobile network is connected; other network types are not
	 * checked.
	 */
	public static Boolean isDataConnected()
	{
		Boolean isConnected = false;

		ConnectivityManager connManager = (ConnectivityManager) CONTEXT.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mCellNet = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mWifi != null && mWifi.isConnected())
		{
			isConnected = true;
		}
		else if (mCellNet != null && mCellNet.isConnected())
		{
			isConnected = true;
		}
		return isConnected;
	}

	/**
	 * Thin logging wrappers using TAG; each e variant writes at debug level through Log.d.
	 */
	public static class L
	{

		public static void i(String msg)
		{
			Log.i(TAG, msg);
		}

		public static void d(String msg)
		{
			Log.d(TAG, msg);
		}

		public static void d(String msg, Exception e)
		{
			Log.d(TAG, msg + Log.getStackTraceString(e));
		}

		public static void e(String msg)
		{
			Log.d(TAG, msg);
		}

		public static void e(String msg, Exception e)
		{
			Log.d(TAG, msg + Log.getStackTraceString(e));
		}

		public static void e(Exception e)
		{
			Log.d(TAG, Log.getStackTraceString(e));
		}
	}
}
