/*
 * Holds the action names for Rewards analytics events and two helpers that send them. Every event
 * goes through Track.event with the fixed category and label "MyRewards", the caller's action
 * name, and either the caller's label or an empty string. Most enrolment constants come in pairs,
 * one plain and one with an _EQUITY suffix, so callers choose the variant by choosing the
 * constant.
 */
package com.pelvatix.rewards;

import com.pelvatix.android.analytics.Track;

public class RewardsMetrics {

	/* Metrics Constants specific to Rewards module */

	public static final boolean METRICS_ENABLED = true;

	/**
	 * Category and label hold the same text and fill the first two Track.event arguments on every
	 * call.
	 */
	public static final String METRICS_CATEGORY = "MyRewards";

	public static final String METRICS_LABEL = "MyRewards";

	/**
	 * Enrolment outcome actions; the _EQUITY forms report the equity variant of the same outcome.
	 */
	public static final String ENROLL_SOCIAL_REWARDS = "Enroll_In_SocialRewards";
	
	public static final String ENROLL_SOCIAL_REWARDS_EQUITY = "Enroll_In_SocialRewards_WithEquity";

	public static final String FAILED_TO_ENROLL = "Failed_To_Enroll_In_SocialRewards";
	
	public static final String FAILED_TO_ENROLL_EQUITY = "Failed_To_Enroll_In_SocialRewards_Equity";

	/** Referral screen metrics */
	public static final String REFER_A_FRIEND_PAGE = "SocialRewards_referAFriend_page";

	/**
	 * One action per sharing channel, with REFER_A_FRIEND_OTHERS for any channel not listed.
	 */
	public static final String REFER_A_FRIEND_EMAIL = "SocialRewards_referAFriend_Email";

	public static final String REFER_A_FRIEND_FACEBOOK = "SocialRewards_referAFriend_FaceBook";

	public static final String REFER_A_FRIEND_GOOGLE_PLUS = "SocialRewards_referAFriend_GooglePlus";

	public static final String REFER_A_FRIEND_TWITTER = "SocialRewards_referAFriend_Twitter";

	public static final String REFER_A_FRIEND_MYFIOS = "SocialRewards_referAFriend_MyFiOS";
	
	public static final String REFER_A_FRIEND_OTHERS = "SocialRewards_referAFriend_Others";

	/** Points screen metrics */
	public static final String VIEW_POINTS_SUMMARY = "SocialRewards_viewPoints_summary";

	/**
	 * Earned and redeemed history views are reported as separate actions.
	 */
	public static final String VIEW_POINT_HISTORY_EARNED = "SocialRewards_viewPoints_history_earned";

	public static final String VIEW_POINT_HISTORY_REDEEMED = "SocialRewards_viewPoints_history_redeemed";

	/** Earn points metrics */
	public static final String EARN_POINTS_PAGE = "SocialRewards_EarnPoints_page";

	public static final String EARN_POINTS_SPECIFIC_OFFER_STARTED = "SocialRewards_specialOffer_started";

	/** Enrollment Metrics */
	public static final String ENROLLMENT_LEARN_SHOWN = "Enrollment_LearnShown";

	public static final String ENROLLMENT_FORM_SHOWN = "Enrollment_FormShown";

	public static final String SOCIAL_REWARDS_ENROLLMENT_INITIATED = "SocialRewards_Enrollment_initiated";
	
	/**
	 * The equity names do not follow a single pattern, so callers should pass these constants
	 * rather than build the strings.
	 */
	public static final String SOCIAL_REWARDS_ENROLLMENT_INITIATED_EQUITY = "SocialRewardsEquity_Enrollment_initiated";

	public static final String ENROLLMENT_SUCCESS = "SocialRewards_Enrollment_success";
	
	public static final String ENROLLMENT_SUCCESS_EQUITY = "SocialRewards_Equity_Enrollment_success";

	public static final String ENROLLMENT_FAIL = "SocialRewards_failed";
	
	public static final String ENROLLMENT_FAIL_EQUITY = "SocialRewardsEquity_failed";

	public static final String ENROLLMENT_USER_CANCEL = "SocialRewards_UserCancelEnroll";
	
	public static final String ENROLLMENT_USER_CANCEL_EQUITY = "SocialRewardsEquity_UserCancelEnroll";
	
	public static final String ENROLLMENT_FIRST_RUN = "SocialRewards_FirstRun";
	
	public static final String ENROLLMENT_FIRST_RUN_EQUITY = "SocialRewardsEquity_FirstRun";
	
	public static final String ENROLLMENT_FIRST_RUN_ENROLL_BUTTON = "SocialRewards_FirstRun_EnrollButton";
	
	public static final String ENROLLMENT_FIRST_RUN_ENROLL_BUTTON_EQUITY = "SocialRewardsEquity_FirstRun_EnrollButton";

	/** Points redemption metrics */
	public static final String REDEEM_POINTS_PAGE_ENTRY = "SocialRewards_RedeemPoints_page";

	/**
	 * Redemption is reported as entry, start, completion and failure actions.
	 */
	public static final String REDEEM_POINTS_STARTED = "SocialRewards_RedeemPoints_started";

	public static final String REDEEM_POINTS_COMPLETED = "SocialRewards_RedeemPoints_completed";
	
	public static final String REDEEM_POINTS_FAILURE = "SocialRewards_RedeemPoints_cancelled"; 

	/** Help metrics */
	public static final String HELP_PAGE = "SocialRewards_Help";

	
	// /////////////////// Util Methods /////////////////////////
	public static void trackEvent(final String actionName, final String label) {
		// The caller's label is passed as the last argument, after the fixed category, label and
		// the action name.
		Track.event(METRICS_CATEGORY, METRICS_LABEL, actionName, label);
	}

	public static void trackEvent(final String actionName) {
		// Sends an empty string rather than null as the label, so events from this overload always
		// carry a label.
		Track.event(METRICS_CATEGORY, METRICS_LABEL, actionName, "");
	}

}
