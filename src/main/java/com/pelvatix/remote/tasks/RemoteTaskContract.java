/*
 * Query parameter names that carry the standard and HD channel numbers to STBTuneChannelUnit.
 */
package com.pelvatix.remote.tasks;

public class RemoteTaskContract {
	public static final String ARG_CHANNEL_NUMBER_KEY = "fiostvChannelNumber";
	public static final String ARG_HDCHANNEL_NUMBER_KEY = "fiostvHDChannelNumber";
}
