package com.pelvatix.bitly.util;

import com.pelvatix.util.ConfigSection;

/**
 * Settings for the Bitly shortener, filled in by ConfigManager.
 */
public class Config extends ConfigSection {

	// Bitly Access Token
	public String accessToken;

	// Bitly url
	public String shortenUrl;
}
