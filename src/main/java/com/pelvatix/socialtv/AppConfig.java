/*
 * A ConfigSection holding two string settings, loaded through ConfigManager by the trending
 * adapter.
 */
package com.pelvatix.socialtv;

import com.pelvatix.util.ConfigSection;

public class AppConfig extends ConfigSection {
	public String channel_logo_url;
	public String trending_url;
}
