/*
 * Static helpers shared across the app. init caches the package id, version, environment name,
 * display metrics and device id in static fields, and the later getters and the single-argument
 * dp/px converters read those caches, so init must run before them. Every preference helper uses
 * the private "com.pelvatix.thebe.prefs" file. The rest need a Context on each call or none, and
 * cover date formatting, dialogs, sign-out navigation, view fades, asset JSON, XML entity escaping
 * and device queries. The date and number parse helpers catch their errors and return "", 0, null
 * or the caller's default instead of throwing.
 */
package com.pelvatix.thebe.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.sso.SsoClient;
import com.pelvatix.thebe.ThebeApplication;
import com.pelvatix.util.BitmapLoader;
import com.pelvatix.util.ConfigManager;
import com.pelvatix.util.DeviceIdentity;
import com.pelvatix.util.PackageUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class AppUtil {

	/**
	 * Set only by init and read by the getters below; each field keeps its default (null or 0)
	 * until init runs.
	 */
	private static String APP_ID;
	private static String APP_ENV;
	private static String APP_VERSION;
	private static int APP_VERSION_CODE;
	private static DisplayMetrics DISPLAY_METRICS;
	private static String APP_ANDROID_DEVICE_ID;

	/**
	 * Treats each key as a URL and returns the body stream of an HTTP GET made through
	 * HttpClientFactory; exceptions pass up to the caller of load.
	 */
	public static final BitmapLoader BITMAP_LOADER = new BitmapLoader() {
		@Override
		public InputStream load(String key) throws Exception {
			return com.pelvatix.mammoth.HttpClientFactory.doGet(key);
		}
	};

	public static void init(Context ctx) {
		APP_ID = PackageUtil.getPackageName(ctx);
		APP_VERSION = getAppVersion(ctx);
		APP_VERSION_CODE = getAppVersionCode(ctx);
		APP_ENV = ConfigManager.getCurrentEnvironmentName();
		// Read by the single-argument dpFromPx and pxFromDp; the Context overloads further down
		// read the metrics afresh on each call instead.
		DISPLAY_METRICS = ctx.getResources().getDisplayMetrics();
		APP_ANDROID_DEVICE_ID = DeviceIdentity.getAndroidID(ctx);
	}

	public static String getAppId() {
		return APP_ID;
	}

	public static String getAppVersion() {
		return APP_VERSION;
	}

	public static int getAppVersionCode() {
		return APP_VERSION_CODE;
	}

	public static String getAppEnv() {
		// Returns "" for the "prod" environment and the name in parentheses otherwise, e.g. "dev"
		// gives "(dev)"; init must have set APP_ENV first.
		return !APP_ENV.equals("prod") ? "(" + APP_ENV + ")" : "";
	}

	public static int getOSVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static DisplayMetrics getDisplayMetrics() {
		return DISPLAY_METRICS;
	}
	
	public static String getAppAndroidDevcieID() {
		return APP_ANDROID_DEVICE_ID;
	}

	public static float dpFromPx(float px) {
		// Divides by density: with density 2.0, 100 px gives 50 dp; pxFromDp multiplies instead,
		// so 50 dp gives 100 px.
		return px / DISPLAY_METRICS.density;
	}

	public static float pxFromDp(float dp) {
		return DISPLAY_METRICS.density * dp;
	}

	public static String getPlatform() {
		String platform = "Android " + Build.MODEL + " " + Build.VERSION.SDK_INT;
		// Encoding turns spaces into "+" so the string can go into a URL query, e.g. "Android X
		// 19" becomes "Android+X+19".
		platform = URLEncoder.encode(platform);
		return platform;
	}

	public static String getUserAgent() {
		String userAgent = System.getProperty("http.agent");

		// Falls back to the OS release when the http.agent property is missing or empty; the
		// version code suffix is added either way, e.g. "Android 4.4 appversioncode [42]".
		if (userAgent == null || userAgent.equals("")) {
			userAgent = "Android " + Build.VERSION.RELEASE;
		}

		userAgent += " appversioncode [" + APP_VERSION_CODE + "]";

		return userAgent;
	}

	/**
	 * Reads "com.pelvatix.oxygen", not the running package, and returns null if that package is not
	 * installed.
	 */
	private static String getAppVersion(Context ctx) {
		String appVersion = null;
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo("com.pelvatix.oxygen", 0);
			appVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersion;
	}

	/**
	 * Returns 0 if "com.pelvatix.oxygen" is not installed.
	 */
	private static int getAppVersionCode(Context ctx) {
		int appVersionCode = 0;
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo("com.pelvatix.oxygen", 0);
			appVersionCode = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersionCode;
	}

	public static int getScreenSize(Context ctx) {
		// 1 : small, 2 : normal, 3 : large, 4 : xlarge
		Resources res = ctx.getResources();
		// Any size value other than the four named ones, such as undefined, falls back to 2
		// (normal).
		return (res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ? 4 : (res
				.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ? 3 : (res
				.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL ? 2 : (res
				.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL ? 1 : 2;
	}

	/**
	 * Builds a cancelable alert with one OK button; when exitOnClose is true that button finishes
	 * the activity before dismissing the dialog. The title is set only when non-empty, and any
	 * exception from create or show is printed rather than thrown.
	 */
	public static void showDialog(String msg, String title, final Activity activity, final boolean exitOnClose) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(msg).setCancelable(true);
		if (title != null && title.length() > 0) {
			builder.setTitle(title);
		}
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if (exitOnClose) {
					activity.finish();
				}
				dialog.dismiss();
				dialog.cancel();
			}
		});
		try {
			AlertDialog errorDialog = builder.create();
			errorDialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static boolean isEulaAccepted(Context ctx) {
		SharedPreferences m_prefs = ctx.getSharedPreferences("com.pelvatix.thebe.prefs", Context.MODE_PRIVATE);
		int acceptedEulaVersion = m_prefs.getInt("PREFKEY_EULA_ACCEPTED_VERSION", -1);
		// Only the stored value 1 counts as accepted; the default -1 means nothing was stored, and
		// setEulaAccepted writes 1.
		return acceptedEulaVersion == 1;
	}

	public static void setEulaAccepted(Context ctx) {
		SharedPreferences m_prefs = ctx.getSharedPreferences("com.pelvatix.thebe.prefs", Context.MODE_PRIVATE);
		m_prefs.edit().putInt("PREFKEY_EULA_ACCEPTED_VERSION", 1).commit();
	}

	/**
	 * Compares the cached app version with the one stored last time and, on a mismatch, stores the
	 * new value, so it returns true once per change and false on later calls. A fresh install
	 * counts as an upgrade because the stored default is "". Reads getAppVersion(), so init must
	 * have run.
	 */
	public static boolean isAppUpgrade(Context ctx) {
		boolean upgraded = false;
		SharedPreferences m_prefs = ctx.getSharedPreferences("com.pelvatix.thebe.prefs", Context.MODE_PRIVATE);
		String lastInstalledVersion = m_prefs.getString("lastInstalledVersion", "");
		if (!getAppVersion().equals(lastInstalledVersion)) {
			m_prefs.edit().putString("lastInstalledVersion", getAppVersion()).commit();
			upgraded = true;
		}
		return upgraded;
	}

	public static int getImageResourceId(Context ctx, String imageName) {
		// getIdentifier returns 0 when no drawable of that name exists in this package.
		int id = ctx.getResources().getIdentifier(imageName, "drawable", ctx.getPackageName());
		return id;
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
		// A null active network counts as disconnected.
		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
		return isConnected;
	}

	/**
	 * Convert InputStream to String
	 * 
	 * @param is
	 *            input stream
	 * @return String
	 */
	public static String streamToString(InputStream is) {
		// Decodes as UTF-8 in 1024-char chunks; on an IOException the text read so far is
		// returned, and the stream is closed in every case.
		Writer writer = new StringWriter();
		char[] buffer = new char[1024];
		try {
			Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			int count;
			while ((count = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return writer.toString();
	}

	public static InputStream stringToStream(String str) {
		// The single-argument commons-io overload encodes with the platform default charset.
		return IOUtils.toInputStream(str);
	}

	/**
	 * Format Date
	 * 
	 * @param inDateString
	 *            date string
	 * @return format date string
	 */
	public static String formatDate(String inDateString) {
		String outDateString = "";
		// Parses a yyMMdd string with a two-digit year into a long-month date, e.g. "140305" gives
		// "March 05, 2014" in an English locale; input that cannot be parsed yields "".
		SimpleDateFormat inFormater = new SimpleDateFormat("yyMMdd");
		SimpleDateFormat outFormater = new SimpleDateFormat("MMMM dd, yyyy");
		try {
			Date date = inFormater.parse(inDateString);
			outDateString = outFormater.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return outDateString;
	}

	public static String convertDate(String inDateString) {
		String outDateString = "";
		// Uses the same input pattern as convertDateToMillisec; a string that does not fit it
		// yields "" instead of an exception.
		SimpleDateFormat inFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss. ");
		try {
			Date date = inFormater.parse(inDateString);
			// The span is measured against the current time, with abbreviated units and a minimum
			// resolution of 0.
			outDateString = DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_ALL)
					.toString();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return outDateString;
	}

	public static long convertDateToMillisec(String inDateString) {
		// Stays 0 when parsing fails.
		long dMillisec = 0;
		SimpleDateFormat inFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss. ");
		try {
			Date date = inFormater.parse(inDateString);
			dMillisec = date.getTime();

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dMillisec;
	}

	public static String convertDateToMonthDayYearHourMin(long time) {
		// hh is the 12-hour clock and a is the AM/PM marker, e.g. "03/05/2014 02:30 PM".
		SimpleDateFormat formater = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
		return formater.format(new Date(time));
	}

	public static String convertDateToAbbrev(Context ctx, long time) {
		// Combines a relative date with the time of day; with a one-day transition resolution,
		// times more than a day away are shown as a date rather than as a span.
		return DateUtils.getRelativeDateTimeString(ctx, time, DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0)
				.toString();
	}

	public static String convertDateToDay(long time) {
		SimpleDateFormat formater = new SimpleDateFormat("EEEEEEEE");
		// Today and yesterday come back as those words; any other time gives the full weekday
		// name, e.g. "Monday".
		String day = isTodayOrYesterday(time);
		if (day == null) {
			day = formater.format(new Date(time));
		}
		return day;
	}

	public static String convertDateToMonthDay(long time) {
		// Four or more M letters give the full month name, e.g. "March 5".
		SimpleDateFormat formater = new SimpleDateFormat("MMMMM d");
		return formater.format(new Date(time));

	}

	public static String convertDateToMonthDayYear2(long time) {
		SimpleDateFormat formater = new SimpleDateFormat("MMMMM d, yyyy");
		return formater.format(new Date(time));
	}

	public static String convertDateToMonthDayYear(long time) {
		SimpleDateFormat formater = new SimpleDateFormat("MM/dd/yyyy");
		return formater.format(new Date(time));
	}

	public static String convertDateToHourMin(long time) {
		SimpleDateFormat formater = new SimpleDateFormat("hh:mm a");
		return formater.format(new Date(time));
	}

	public static String convertDateToDayMonthDate(long time) {
		// Eight E letters give the full weekday name and MMM the short month, e.g. "Wednesday Mar
		// 5".
		SimpleDateFormat formater = new SimpleDateFormat("EEEEEEEE MMM d");
		return formater.format(new Date(time));
	}

	public static String convertDateToDayMonthDateYear(long time) {
		// EEE gives the short weekday name, e.g. "Wed Mar 5, 2014".
		SimpleDateFormat formater = new SimpleDateFormat("EEE MMM d, yyyy");
		return formater.format(new Date(time));
	}

	public static String convertDateToTime(long time) {
		// Carries no AM/PM marker; convertDateToAMPM supplies it separately, e.g. "2:30" and "PM".
		SimpleDateFormat formater = new SimpleDateFormat("h:mm");
		return formater.format(new Date(time));
	}

	public static String convertDateToAMPM(long time) {
		SimpleDateFormat formater = new SimpleDateFormat("a");
		return formater.format(new Date(time));
	}

	/**
	 * Compares year and day-of-year in the default time zone. Yesterday is found by subtracting a
	 * day from now, so 31 December still matches when today is 1 January. Any other day, future
	 * days included, gives null, which convertDateToDay uses to fall back to the weekday name.
	 */
	public static String isTodayOrYesterday(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);

		Calendar today = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);

		if (calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
			return "Today";
		} else if (calendar.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
				&& calendar.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {
			return "Yesterday";
		} else {
			return null;
		}
	}

	/**
	 * Queries the default display on each call instead of reading the metrics cached by init; the
	 * int width is returned widened to float.
	 */
	public static float getDisplayPixelWidth(Context ctx) {
		WindowManager wMgr = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wMgr.getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	public static float getDisplayDensity(Context ctx) {
		WindowManager wMgr = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wMgr.getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}

	public static boolean isNotificationEnabled(Context context) {
		SharedPreferences m_prefs = context.getSharedPreferences("com.pelvatix.thebe.prefs", Context.MODE_PRIVATE);
		// Notifications count as enabled until "notificationKey" is stored as false.
		boolean enabled = m_prefs.getBoolean("notificationKey", true);
		return enabled;
	}

	/**
	 * set/update new notifications count
	 * 
	 * @param context
	 * @param newCount
	 *            new count; negative values are stored as 0
	 */
	public static void updateNewNotificationsCount(Context context, int newCount) {

		// Clamps negatives, e.g. -3 is stored as 0.
		if (newCount < 0)
			newCount = 0;

		SharedPreferences m_prefs = context.getSharedPreferences("com.pelvatix.thebe.prefs", Context.MODE_PRIVATE);
		m_prefs.edit().putInt("newNotificationSCount", newCount).commit();
	}

	/**
	 * 
	 * @return previous new notifications count
	 */
	public static int getNewNotificationsCount(Context context) {
		SharedPreferences m_prefs = context.getSharedPreferences("com.pelvatix.thebe.prefs", Context.MODE_PRIVATE);
		int prevNewNotificationSCount = m_prefs.getInt("newNotificationSCount", 0);
		return prevNewNotificationSCount;
	}

	/*
	 * save user name
	 */
	public static void savePreviousUsername(Context context, String userName) {
		SharedPreferences m_prefs = context.getSharedPreferences("com.pelvatix.thebe.prefs", Context.MODE_PRIVATE);
		m_prefs.edit().putString("prevUsername", userName).commit();
	}

	/**
	 * 
	 * @return previous user name
	 */
	public static String getPreviousUserName(Context context) {
		SharedPreferences m_prefs = context.getSharedPreferences("com.pelvatix.thebe.prefs", Context.MODE_PRIVATE);
		// Returns null when no user name was ever saved.
		return m_prefs.getString("prevUsername", null);

	}

	/**
	 * Saves the welcome message state for the given user
	 * 
	 * @param context
	 * @param userName
	 * @param state
	 */
	public static void saveWelcomeMessageState(Context context, String userName, boolean state) {
		SharedPreferences m_prefs = context.getSharedPreferences("com.pelvatix.thebe.prefs", Context.MODE_PRIVATE);
		// The user name itself is the preference key in the shared file; a null or empty name is
		// ignored, so no blank key is written.
		if (userName != null && userName.length() > 0)
			m_prefs.edit().putBoolean(userName, state).commit();
	}

	/**
	 * Checks whether the welcome message was shown to the current user
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isWelcomeMessageShown(Context context) {
		SharedPreferences m_prefs = context.getSharedPreferences("com.pelvatix.thebe.prefs", Context.MODE_PRIVATE);
		// Looks up the id that SsoClient returns, so it finds the state saved by
		// saveWelcomeMessageState only when that method was given the same id; an unset key reads
		// as false.
		String mMdn = SsoClient.getUserId(context);
		return m_prefs.getBoolean(mMdn, false);
	}

	public static boolean isLiveTVEnabled() {
		return false;
	}

	public static int tryParse(String val, int defaultValue) {
		int value = defaultValue;
		// Null, empty, non-numeric or out-of-range input keeps the default, e.g. "12" gives 12,
		// while "12x" or "3000000000" gives defaultValue.
		if (val != null && val.length() > 0) {
			try {
				value = Integer.parseInt(val);
			} catch (Exception e) {
			}
		}
		return value;
	}

	public static long tryParseLong(String val, long defaultValue) {
		long value = defaultValue;
		// Follows the same rules as tryParse, over the long range.
		if (val != null && val.length() > 0) {
			try {
				value = Long.parseLong(val);
			} catch (Exception e) {
			}
		}
		return value;
	}

	public static boolean getBooleanQueryParameter (android.net.Uri uri, String key, boolean defaultValue) {
		String flag = uri.getQueryParameter(key);

		// A present parameter is true unless it is "false" or "0" in any case, so "?k=FALSE" gives
		// false and "?k=" or "?k=yes" gives true; only an absent key returns defaultValue.
		if (flag != null) {
			flag = flag.toLowerCase (Locale.US);
			defaultValue = !("false".equals (flag) || "0".equals (flag));
		}
		return defaultValue;
	}

	/**
	 * Reads density from the given context on each call, so unlike dpFromPx(float) it works before
	 * init.
	 */
	public static float dpFromPx(Context context, float px) {
		return px / context.getResources().getDisplayMetrics().density;
	}

	public static float pxFromDp(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	public static void signOut(final Context ctx) {
		// A null context shows nothing. The dialog cannot be dismissed with back; only Yes signs
		// out, and No just cancels.
		if (ctx != null) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage("Are you sure you want to sign out?\n");
			builder.setCancelable(false);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					logout(ctx);
				}
			}).setNegativeButton("No", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			builder.create().show();
		}
	}

	private static void logout(Context ctx) {
		// Queues the sign-out task first, then shows a toast and opens the internal home URI;
		// FLAG_ACTIVITY_CLEAR_TOP closes activities above a home instance already in the task.
		TaskManager.requestTaskExecution(ctx, AppTaskContract.TASK_USER_SIGNOUT);
		Toast.makeText(ctx, "Signing Out...", Toast.LENGTH_SHORT).show();
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("app_internal://com.pelvatix.thebe/home"));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(intent);
	}
	
	public static void switchVisibility(final View visibleView, final View hideView, int animationTime) {
		// Starting at alpha 0 before becoming visible keeps the shown view from flashing at full
		// opacity before the fade.
		visibleView.setAlpha(0f);
		visibleView.setVisibility(View.VISIBLE);

		// A view's animator keeps its last listener, so clearing it here stops an earlier switch
		// that hid this view from setting it GONE again when this fade ends.
		visibleView.animate().alpha(1f).setDuration(animationTime).setListener(null);

		hideView.animate().alpha(0f).setDuration(animationTime).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// GONE is set only after the fade, so the view stays laid out while it fades.
				hideView.setVisibility(View.GONE);
			}
		});

	}
	
	
	public static JsonObject getAssetJson(String fileNameOrUri) throws IOException {
		String assetName = fileNameOrUri.startsWith("asset://") ? fileNameOrUri.substring(8) : fileNameOrUri;

		// Uses the application context from ThebeApplication, so no Context argument is needed.
		InputStream is = ThebeApplication.getContext().getAssets().open(assetName);
		try {
			InputStreamReader isReader = new InputStreamReader(is, "UTF-8");

			JsonParser parser = new JsonParser ();
			// Throws IllegalStateException if the root value is not a JSON object. The stream is
			// closed in either case.
			return parser.parse(new JsonReader(isReader)).getAsJsonObject();
		} finally {
			IOUtils.closeQuietly(is);
		}
	}
	
	
	public static String decodeXMLString(final String inputXMLString) {

		// Null and empty input are returned unchanged.
		if(inputXMLString != null && inputXMLString.length()>0) {
			// "&amp;" is decoded last so that "&amp;lt;" becomes "&lt;", not "<".
			return inputXMLString.replace("&lt;", "<")
					  .replace("&gt;", ">")
					  .replace("&quot;", "\"")
					  .replace("&apos;", "'")
					  .replace("&amp;", "&");
		}
		return inputXMLString;
	}
	
	/**
	 * For example, "a<b & c" becomes "a&lt;b &amp; c"; null and empty input are returned
	 * unchanged.
	 */
	public static String encodeXMLString(final String inputXMLString) {

		if(inputXMLString != null && inputXMLString.length()>0) {
			// "&" must be escaped first so the entities added below are not escaped again
			return inputXMLString.replace("&", "&amp;")
					  .replace("<", "&lt;")
					  .replace(">", "&gt;")
					  .replace("\"", "&quot;")
					  .replace("'", "&apos;");
		}
		return inputXMLString;
	}
	
	public static void logMemory(Context context) 
	{
	   ActivityManager aManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	   ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
	   aManager.getMemoryInfo (memoryInfo);
	   
	   // Logs available memory, the low-memory flag and the threshold at debug level under the tag
	   // "DEBUG".
	   Log.d("DEBUG", "availMem ["+memoryInfo.availMem+"]   lowMemory ["+memoryInfo.lowMemory+"]  threshold ["+memoryInfo.threshold+"]");	   
	}
	
	public static boolean isTablet(Context context) {
	    // The size constants are ordered small to xlarge, so both large and xlarge count as a
	    // tablet.
	    return (context.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Log the Notification State
	 * 
	 * @param isAppNotificationEnabled
	 */
	public static void logNotificationStatus(boolean isAppNotificationEnabled) {
		// The flag is sent as the string "true" or "false" in the event's last field.
		Track.event("PushNotification", "", "Notification_Setting_State", Boolean.toString(isAppNotificationEnabled));
	}
}
