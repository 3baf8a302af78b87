/*
 * Forwards each tracking call to Track.event unchanged except for the action. getAction returns an
 * empty string for any input, so the action sent is only the suffix, for example "_SUCCESS" or
 * "_MENU".
 */
package com.pelvatix.analytics.tracking;

import com.pelvatix.android.analytics.Track;

public class EventTracker {
	public static void logSuccessEvent(String category, String lable, String action, String value) {
		Track.event(category, lable, getAction(action) + "_SUCCESS", value);
	}

	public static void logErrorEvent(String category, String lable, String action, String value) {
		Track.event(category, lable, getAction(action) + "_ERROR", value);
	}

	public static void logViewEvent(String category, String lable, String action, String value) {
		Track.event(category, lable, getAction(action) + "_VIEW", value);
	}

	public static void logMenuEvent(String category, String lable, String action, String value) {
		Track.event(category, lable, getAction(action) + "_MENU", value);
	}

	private static String getAction(String action) {
		return "";
	}
}
