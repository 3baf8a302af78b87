package com.pelvatix.twitter.jibe;

import android.net.Uri;

/**
 * This class declares the task registry for the Twitter business logic
 */
public final class TwitterTaskContract {

	/** Search tweets task */
	public static final Uri TASK_SEARCH_TWEETS = Uri.parse("task://com.pelvatix.twitter/tweets/search");

	/** Retrieve user favorites task */
	public static final Uri TASK_GET_USER_FAVORITES = Uri.parse("task://com.pelvatix.twitter/tweets/getUserFavorites");

	/** Get home timeline task */
	public static final Uri TASK_GET_HOME_TIMELINE = Uri.parse("task://com.pelvatix.twitter/timelines/getHomeTimeLine");

	/** Get user timeline task */
	public static final Uri TASK_GET_USER_TIMELINE = Uri.parse("task://com.pelvatix.twitter/timelines/getUserTimeLine");

	/** Get mentions timeline task */
	public static final Uri TASK_GET_MENTIONS_TIMELINE = Uri.parse("task://com.pelvatix.twitter/timelines/getMentionsTimeLine");

	/** Get tweet detail task */
	public static final Uri TASK_GET_TWITTER_DETAIL = Uri.parse("task://com.pelvatix.twitter/getTwitterDetail");

	/** Send tweet task */
	public static final Uri TASK_SEND_TWEET = Uri.parse("task://com.pelvatix.twitter/sendTweet");

	/** Twitter signin task */
	public static final Uri TASK_TWITTER_SIGNIN = Uri.parse("task://com.pelvatix.twitter/signin");

	/** Update tweet favorite task */
	public static final Uri TASK_UPDATE_FAVORITE = Uri.parse("task://com.pelvatix.twitter/updateFavorite");

	/** Retweet a tweet */
	public static final Uri TASK_RETWEET = Uri.parse("task://com.pelvatix.twitter/retweet");

	/** Follow/unfollow a user */
	public static final Uri TASK_UPDATE_FOLLOW = Uri.parse("task://com.pelvatix.twitter/updateFollow");

	/** Twitter signout task */
	public static final Uri TASK_TWITTER_SIGNOUT = Uri.parse("task://com.pelvatix.twitter/signout");

	/** Get user detail task */
	public static final Uri TASK_GET_TWITTER_USER_DETAIL = Uri.parse("task://com.pelvatix.twitter/getTwitterUserDetail");

	/** Get follower list task */
	public static final Uri TASK_GET_TWITTER_FOLLOWER_LIST = Uri.parse("task://com.pelvatix.twitter/getTwitterFollowerList");

	/** Get following list task */
	public static final Uri TASK_GET_TWITTER_FOLLOWING_LIST = Uri.parse("task://com.pelvatix.twitter/getTwitterFollowingList");

	/** Shorten URL via Bitly */
	public static final Uri TASK_GET_BITLY_URL = Uri.parse("task://com.pelvatix.twitter/getBitlyUrl");

	/** Search tweet total result count */
	public static final String ARG_SEARCH_RESULT_COUNT = "searchResultCount";

	/** New message */
	public static final String ARG_NEW_MSG = "twitterNewMsg";

	/** Tweet message */
	public static final String ARG_TWITTER_MSG = "twitterMsg";

	/** Follow indicator */
	public static final String ARG_TWITTER_FOLLOW = "twitterFollow";

	/** Post a recipient name */
	public static final String ARG_TWITTER_RECIPIENT_NAME = "twitterRecipientName";
	
	/** Post a message attachment */
	public static final String ARG_ATTACHMENT = "twitterAttachment";

	/** Post a message attachment indicator */
	public static final String ARG_HAS_ATTACHMENT = "twitterHasAttachment";

	/** Twitter status key */
	public static final String ARG_STATUS_ID = "statusId";

	/** Start index for retrieving list */
	public static final String ARG_START_INDEX = "startIndex";

	/** Number of tweets in one page list */
	public static final String ARG_PAGE_SIZE = "pageSize";

	/** User id */
	public static final String ARG_USER_ID = "userId";

	/** User screen name */
	public static final String ARG_USER_SCREEN_NAME = "userScreenName";

	/** Search tweet key */
	public static final String ARG_SEARCH_KEY = "searchKey";

	/** Cursor for following/followers list */
	public static final String ARG_NEXT_CURSOR = "nextCursor";

}
