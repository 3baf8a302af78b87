/*
 * Names the analytics actions recorded by the second-screen screens and sends them through one
 * helper. The action strings are grouped by screen: calendar, pre-event, connection, exit and
 * disconnect prompts, and items received during an event. trackEvent forwards an action and a
 * label to Track.event, so the category and the fixed SecondScreen string are the same on every
 * call.
 */
package com.pelvatix.secondscreen;

import com.pelvatix.android.analytics.Track;

public class SecondScreenMetrics {
	
	public static final String METRICS_CATEGORY = "MyFiOS";
	public static final String METRICS_LABEL = "SecondScreen";
	public static final boolean METRICS_ENABLED = true;

	// SecondScreen events
	public static final String SOCIAL_TV_ACTION_TUNE_TO_TV = "SocialTV_TuneToTV";

	//Calendar events
	public static final String SOCIAL_TV_CALENDAR_PAST_EVENT_CLICK = "SocialTV_Calendar_PostEvent_Click";
	/**
	 * Calendar clicks are split by where the event stands in time: past, in progress or upcoming.
	 */
	public static final String SOCIAL_TV_CALENDAR_IN_EVENT_CLICK = "SocialTV_Calendar_InEvent_Click";
	public static final String SOCIAL_TV_CALENDAR_PRE_EVENT_CLICK = "SocialTV_Calendar_PreEvent_Click";

	//PreEventScreen events
	public static final String SOCIAL_TV_VIEW_TRENDING_SHOW = "SocialTV_View_Trending_Show";
	public static final String SOCIAL_TV_PRE_EVENT_CREATE_REMINDER = "SocialTV_PreEvent_Create_Reminder";
	public static final String SOCIAL_TV_PRE_EVENT_DELETE_REMINDER = "SocialTV_PreEvent_Delete_Reminder";
	public static final String SOCIAL_TV_VIEW_ALL_TRENDING_SHOWS = "SocialTV_View_All_Trending_Shows";
	/**
	 * Uses the Rewards_ prefix rather than SocialTV_, so it reports under a different naming
	 * pattern from its neighbours.
	 */
	public static final String REWARDS_SUBMIT_ENROLLMENT = "Rewards_Submit_Enrollment";

	//Connected
	public static final String SOCIAL_TV_EVENT_CONNECTED = "SocialTV_Event_Connected";
	public static final String SOCIAL_TV_EVENT_DISCONNECTED = "SocialTV_Event_Disconnected";
	
	/**
	 * Each exit and disconnect prompt records which of its two choices the user picked.
	 */
	public static final String SOCIAL_TV_EXIT_CONFIRMATION_LEAVE = "SocialTV_Exit_Confirmation_Leave";
	public static final String SOCIAL_TV_EXIT_CONFIRMATION_STAY = "SocialTV_Exit_Confirmation_Stay";
	
	public static final String SOCIAL_TV_DISCONNECT_ALERT_LEAVE = "SocialTV_Disconnect_Alert_Leave";
	public static final String SOCIAL_TV_DISCONNECT_ALERT_RECONNECT = "SocialTV_Disconnect_Alert_Reconnect";
	
	public static final String SOCIAL_TV_POLL_RECIEVED = "SocialTV_Poll_Received";
	public static final String SOCIAL_TV_MEDIA_RECIEVED = "SocialTV_Media_Received";
	public static final String SOCIAL_TV_PLAY_VIDEO = "SocialTV_Play_Video";
	public static final String SOCIAL_TV_POLL_VOTE = "SocialTV_Poll_Vote";
	public static final String SOCIAL_TV_TWITTER_SEARCH = "SocialTV_Twitter_Search";
	public static final String SOCIAL_TV_TWEET_CLICK = "SocialTV_Tweet_Content";
	public static final String SOCIAL_TV_ENROLL_FROM_POLL = "SocialTV_Enroll_Now_from_Poll";
	public static final String SOCIAL_TV_VIEW_REWARDS_FROM_POLL = "SocialTV_View_Rewards_from_Poll";
	
	public static final String SOCIAL_TV_NOTIFICATION_DISPLAYED = "SocialTV_Item_Notication_Displayed";
	public static final String SOCIAL_TV_NOTIFICATION_CLICKED = "SocialTV_Item_Notication_Clicked";
	
	/**
	 * Callers supply only an action constant from this class and a free label. The MyFiOS category
	 * and the SecondScreen string are always passed ahead of them.
	 */
	public static void trackEvent(String action, String label) {
		Track.event(METRICS_CATEGORY, METRICS_LABEL, action, label);
	}

}
