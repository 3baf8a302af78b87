/*
 * Central settings for the second-screen feature: relative IAMAT API paths that callers append to
 * an event's socket URL, timing defaults, a set of socket event names to suppress, and the task
 * URIs that identify the background units. shouldIgnoreEvent checks an event name against the
 * suppression map.
 */
package com.pelvatix.secondscreen;

import android.net.Uri;

import com.pelvatix.util.ConfigSection;

import java.util.HashMap;

public class SecondScreenConfig extends ConfigSection {
	public static final String TAG = "SecondScreen";
	public static final boolean DEBUG = false;

	public static final String IAMAT_API_GET_POINTS = "/user/points/";
	/**
	 * The %s is filled with the event id through String.format, and callers append the upper time
	 * bound after till/.
	 */
	public static final String IAMAT_API_HISTORY = "/atcode/%s/history/till/";
	/**
	 * Also formatted with the event id, so id abc gives /atcodes/abc/live.
	 */
	public static final String IAMAT_API_EVENT_STATUS = "/atcodes/%s/live";
	public static final String IAMAT_API_META = "/metadata/atcodes/";
	public static final String IAMAT_API_USER_NEW = "/user/new";
	public static final String IAMAT_API_SYNC_TIME = "/utils/time/sync";

	/**
	 * Three minutes, expressed in seconds.
	 */
	public static final int SOCKET_DISCONNECT_DELAY_SEC = 3 * 60;
	public static final int DEFAULT_HISTORY_PAGE_SIZE = 20;

	/**
	 * These are held as strings, unlike the numeric defaults above, so readers must parse them.
	 */
	public String default_history_page_size;
	public String socket_disconnect_delay_sec;

	/**
	 * Utility by ID to check whether the socket event should be ignored.
	 */
	public static boolean shouldIgnoreEvent(String evt) {
		return SUPPRESS_SOCKET_EVENTS.containsKey(evt);
	}

	/**
	 * Used as a set: only the keys matter, and each key maps to itself.
	 */
	private static final HashMap<String, String> SUPPRESS_SOCKET_EVENTS = new HashMap<String, String>(
			10);
	static {

		SUPPRESS_SOCKET_EVENTS.put("update_feed", "update_feed");
	}

	public static class Tasks {
		public static final Uri TASK_SECONDSCREEN_CONNECT_URI = Uri
				.parse("task://com.pelvatix.thebe/secondscreen_connect");

		public static final Uri TASK_SECONDSCREEN_HISTORY_URI = Uri
				.parse("task://com.pelvatix.thebe/secondscreen_history");
		
		public static final Uri TASK_SECONDSCREEN_EVENT_LIST_URI = Uri
				.parse("task://com.pelvatix.thebe/secondscreen_eventlist");		

		/**
		 * The same task URI with forceload=true, which EventListUnit reads to fetch even before
		 * the refresh interval has elapsed.
		 */
		public static final Uri TASK_SECONDSCREEN_EVENT_LIST_REFETCH_URI = TASK_SECONDSCREEN_EVENT_LIST_URI
				.buildUpon().appendQueryParameter("forceload", "true").build();

		public static final Uri TASK_SECONDSCREEN_POINTS_URI = Uri
				.parse("task://com.pelvatix.thebe/secondscreen_points");

		public static final Uri TASK_SECONDSCREEN_EVENT_STATUS_URI = Uri
				.parse("task://com.pelvatix.thebe/secondscreen_eventstatus");
	}
}
