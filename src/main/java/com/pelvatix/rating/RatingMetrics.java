/*
 * Names the analytics category, actions and values for rating events, and sends each event through
 * Track.event.
 */
package com.pelvatix.rating;

import com.pelvatix.android.analytics.Track;

public class RatingMetrics
{
	/** Metrics category name */
	public static final String METRICS_CATEGORY = "APP_RATING";

	/** Shown the in app dialogue */
	public static final String ACTION_IN_APP = "IN_APP";
	/** Shown the dialogue to rate in market */
	public static final String ACTION_MARKET = "MARKET";
	
	/** Value for when the user responds with no thanks */
	public static final String VALUE_NO_THANKS = "NO_THANKS";
	/** value for when the user responds with remind me later */
	public static final String VALUE_REMIND_ME_LATER = "REMIND_ME_LATER";
	/** value for when the user responds with rate me to the first dialogue */
	public static final String VALUE_RATED = "RATED";
	/**
	 * Unlike ACTION_IN_APP and ACTION_MARKET, this action has no matching value constant here, so
	 * callers pass their own value.
	 */
	public static final String ACTION_IN_APP_RATED = "IN_APP_RATED";
	
	/**
	 * Generic method to track an event
	 */
	public static void trackEvent(String action, String value)
	{
		// Every event is sent under APP_RATING, so all rating actions share one category and
		// differ only in action and value.
		Track.event(RatingMetrics.METRICS_CATEGORY, action, value);
	}
	
	
}
