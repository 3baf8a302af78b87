/*
 * Groups the callback URL, consumer key and secret, and three token/authorize endpoint URLs as
 * public ConfigSection fields.
 */
package com.pelvatix.twitter;

import com.pelvatix.util.ConfigSection;

public class Config extends ConfigSection {

	public String callbackUrl;
	public String consumerKey;
	public String consumerSecret;
	public String requestTokenUrl;
	public String accessTokenUrl;
	public String authorizeUrl;
	
}
