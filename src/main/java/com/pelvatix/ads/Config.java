package com.pelvatix.ads;

import com.pelvatix.util.ConfigSection;

/**
 * Config object passed to config manager
 */
public class Config extends ConfigSection {
	/** Server url format, %s = package */
	public String urlFormat;
}
