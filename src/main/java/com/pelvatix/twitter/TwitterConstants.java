/*
 * Collects the constants shared by the Twitter screens. It holds the request and result codes used
 * with startActivityForResult, the Intent extra keys, and the numeric modes for timelines, search,
 * favorites and follower lists. It also holds the compose extra keys, the tweet length limit, the
 * cache sizes and refresh intervals, the paging size and one pattern string per screen mode.
 */
package com.pelvatix.twitter;

public class TwitterConstants {

	// Authentication
	public static final int TWITTER_REQUEST_CODE = 1;
	/**
	 * Used as a result code, while TWITTER_REQUEST_CODE is the request code passed to
	 * startActivityForResult by the list adapters.
	 */
	public static final int TWITTER_EXIT_RESULT_CODE = 2;
		
	// Keys
	public static final String STATUS_ID = "STATUS_ID";
	public static final String USER_ID = "USER_ID";
	public static final String USER_SCREEN_NAME = "USER_SCREEN_NAME";
	public static final String USER_NAME = "USER_NAME";
	public static final String SEARCH_QUERY = "SEARCH_QUERY"; 
	/**
	 * The constant's name and its string value differ, so code that reads this extra must use the
	 * constant and not a literal built from its name.
	 */
	public static final String USER_LIST_MODE_KEY = "RELATIONSHIP_MODE_KEY";
	public static final String SEARCH_RESULT_COUNT_KEY = "SEARCH_RESULT_COUNT_KEY";
	public static final String LAUNCH_MODE_KEY = "LAUNCH_MODE_KEY";
	/**
	 * Used when no count is stored under SEARCH_RESULT_COUNT_KEY.
	 */
	public static final int DEFAULT_SEARCH_RESULT_COUNT = 100;
	
	public static final String STATUS_MODE_KEY = "STATUS_MODE_KEY";
	
	// Compose request parameters
	public static final String COMPOSE_NEW_KEY = "COMPOSE_NEW_KEY";
	public static final String COMPOSE_TEXT_KEY = "COMPOSE_TEXT_KEY";
	public static final String COMPOSE_MEDIA_URL_KEY = "COMPOSE_MEDIA_URL_KEY";
	
	// Time line mode
	public static final int TIMELINE_MODE_HOME = 1;
	/**
	 * Timeline, search and favorites modes share one numbering from 1 to 5, so each of these
	 * values has to stay distinct from the others.
	 */
	public static final int TIMELINE_MODE_USER = 2;
	public static final int TIMELINE_MODE_MENTIONS = 3;
	public static final int SEARACH_MODE = 4;
	public static final int USER_FAVORITES_MODE = 5;
	
	// Relationship type
	public static final int RELATIONSHIP_MODE_FOLLOWERS = 1;
	/**
	 * These reuse 1 and 2, which overlap the timeline modes. A mode value therefore only means
	 * something together with the key it was stored under.
	 */
	public static final int RELATIONSHIP_MODE_FOLLOWING = 2;
	
	public static final int MAX_TWEET_CHARS = 140;
	
	// Caching stuff
	public static final int MAX_STATUS_ITEMS = 500;
	/**
	 * Maximum cached row counts: statuses allow up to 500 rows and users up to 200.
	 */
	public static final int MAX_USER_ITEMS = 200;
	/**
	 * Both intervals are in milliseconds, for example 2 * 60 * 1000 = 120000.
	 */
	public static final int CACHE_STATUS_INTERVAL = 2 * 60 * 1000; // 2 mins
	/**
	 * 5 * 60 * 1000 = 300000 ms.
	 */
	public static final int CACHE_USER_INTERVAL = 5 * 60 * 1000; // 5 mins

	public static final String TWITTER_RECIPIENT_NAME = "TWITTER_RECIPIENT_NAME";
	
	public static final int PAGE_SIZE = 25;
	
	public static final int MAX_ITEMS_DEFAULT = 500;
	
	/**
	 * Each pattern string corresponds to one of the modes or screens defined above, such as home
	 * timeline, compose or user detail.
	 */
	public static final String PATTERN_TIMELINE_MODE_HOME = "twitterhometimeline";
	public static final String PATTERN_TIMELINE_MODE_USER = "twitterusertimeline";
	public static final String PATTERN_TIMELINE_MODE_MENTIONS = "twittermentionstimeline";
	public static final String PATTERN_COMPOSE = "twittercompose";
	public static final String PATTERN_SEARACH_MODE = "twittersearch";
	public static final String PATTERN_USER_DETAIL = "twitteruserdetail";
	public static final String PATTERN_USER_FAVORITES_MODE = "twitterfavorites";
	
	
}
