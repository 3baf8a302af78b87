/*
 * Key names shared by code that passes second-screen identifiers around. EVENT_ID is the query
 * parameter that BaseUnit.parseUri reads from a task URI.
 */
package com.pelvatix.secondscreen;

public class SecondScreenConstants {

	public static final String AT_ID = "atId";
	public static final String EVENT_ID = "eventId";
	public static final String HISTORY_ID = "historyId";
	public static final String TWITTER_HASH = "twitterHash";
	public static final String FIOS_CHANNEL_ID = "fiosChannelId";
	public static final String FIOS_HD_CHANNEL_ID = "fiosHDChannelId";
	public static final String FRAGMENT_POSITION = "position";

}
