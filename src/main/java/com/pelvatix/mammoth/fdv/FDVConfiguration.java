/*
 * Holds the base URL and the path segments that FDVRequestFactory joins into endpoint URLs, filled
 * by ConfigManager from XML.
 */
package com.pelvatix.mammoth.fdv;

import com.pelvatix.util.ConfigSection;

public final class FDVConfiguration extends ConfigSection {

	public String base_url;
	public String profile;
	public String retrieve_pin;
	public String calls;
	public String voicemail;
	public String voicemail_settings;
	public String incoming_call_block;
	public String calling_features;
	
}
