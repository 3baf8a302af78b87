package com.pelvatix.fios.wifi;

import android.text.format.DateUtils;

/**
 * Wifi Constants
 */
public class WifiConstants {
	/** Wifi Widget Id */
	public static final String WIFI_WIDGET_ID = "12";

	/** refresh frequency */
	public static long WIFI_DATA_REFRESH_INTERVAL = DateUtils.WEEK_IN_MILLIS;
}
