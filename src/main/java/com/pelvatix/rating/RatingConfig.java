/*
 * Holds the preference keys, status values and rating labels for the rating prompt, kept in the
 * RATING_GROUP preferences. The start-count key is built from the app version code, so each new
 * version starts with its own counter. setNeverAsk writes STATUS_NEVER_SHOW into that per-version
 * key.
 */
package com.pelvatix.rating;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvatix.thebe.util.AppUtil;

public class RatingConfig
{
	public static final String PREF_GROUP = "RATING_GROUP";
	
	public static final String PREF_APP_DATE = "RATE_APP_DATE";
	public static final String PREF_APP_START_COUNT = "RATE_APP_START_COUNT_";

	public static final String PREF_IN_APP_RATING = "RATE_IN_APP_RATING";
	public static final String PREF_MARKET_RATED = "RATE_MARKET_RATED";
	
	//-------------------------------------------------------------------------
	
	public static final int STATUS_NEVER_SHOW = -2;
	public static final int STATUS_NOT_SHOWN = -1;
	public static final int STATUS_SHOW_RESET = 0;
	
	//-------------------------------------------------------------------------
	
	public static final String[] RATING_MAP = {"Terrible","Poor","Fair","Good","Excellent"};
	
	//-------------------------------------------------------------------------
	
	/**
	 * Returns the preferences reference for the app
	 */
	public static SharedPreferences getPrefEditor(Context context)
	{
		// Returns the SharedPreferences themselves, not an editor; callers call edit() on the
		// result.
		SharedPreferences prefs = context.getSharedPreferences(PREF_GROUP, Context.MODE_PRIVATE);
		
		return prefs;
	}
	
	//-------------------------------------------------------------------------
	
	public static void setNeverAsk(Context context)
	{
		SharedPreferences.Editor editor = getPrefEditor(context).edit();
		String prefCount = getStartCountPref(context);
		// commit writes synchronously. Only the current version's key is set, so after an update
		// the key differs and the prompt state starts again.
		editor.putInt(prefCount,STATUS_NEVER_SHOW).commit();
	}
	
	//-------------------------------------------------------------------------
	
	/**
	 * Creates a common pref string to keep track of how many times the app was started
	 * We are relying on the app version code to keep track of per version.
	 */
	public static String getStartCountPref(Context context)
	{
		// For app version code 12, the key is RATE_APP_START_COUNT_12.
		return PREF_APP_START_COUNT + AppUtil.getAppVersionCode();
	}
	
}
