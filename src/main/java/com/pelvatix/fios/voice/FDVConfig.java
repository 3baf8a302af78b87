/*
 * Loads the FDV configuration from its XML file on the first call and afterwards returns that same
 * cached instance.
 */
package com.pelvatix.fios.voice;

import com.pelvatix.mammoth.fdv.FDVConfiguration;
import com.pelvatix.util.ConfigManager;

public class FDVConfig {

	private static FDVConfiguration config = null;

	public static FDVConfiguration getConfig() {
		if (config == null) {
			config = ConfigManager.load("com.pelvatix.mammoth.fdv.xml", FDVConfiguration.class);
		}

		return config;
	}
}
