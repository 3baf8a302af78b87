/*
 * Loads the app's configuration once, when the class is first initialized. ConfigManager.load
 * fills a fresh instance's string fields from the config source, and the static block copies them
 * into the static finals that the rest of the app reads. Numeric settings arrive as strings and
 * are parsed there with fallback values.
 */
package com.pelvatix.thebe.config;

import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.util.ConfigManager;
import com.pelvatix.util.ConfigSection;

/**
 * App config information. 
 */
public class AppConfig extends ConfigSection {
	
	static {
		// Load all config properties
		AppConfig config = ConfigManager.load(AppConfig.class);
		PERSONA_DASH_URL = config.persona_dash_url;
		MYSERVICES_URL = config.myservices_url;
		FEEDBACK_URL = config.feedback_url;
        // Both timeouts go through AppUtil.tryParse with 60000 as the fallback, so a missing or
        // non-numeric value yields a 60-second timeout.
        PERSONA_URL_CON_TIMEOUT = AppUtil.tryParse(config.persona_url_con_timeout, 60000);
        PERSONA_URL_DATA_TIMEOUT = AppUtil.tryParse(config.persona_url_data_timeout, 60000);
        SUPPORT_CONTACT_URL = config.support_contact_us_url;
        CRASH_LOG_URL = config.crashlog_url;
        UPDATE_CHECK_URL = config.updatecheck_url;
        LOF_CARDS_URL = config.lof_cards_url;
        STB_PROFILE_URL = config.stb_profile_url;
        STB_DISCOVERY_HOST = config.stb_discovery_host;
        // The discovery port falls back to 4538 in the same way.
        STB_DISCOVERY_PORT = AppUtil.tryParse(config.stb_discovery_port, 4538);
	}

	/**
	 * A compile-time constant, unlike the fields below, so it is not read from config.
	 */
	public static final boolean DEBUG = false;	 	

	public static final	String PERSONA_DASH_URL;
	public static final String MYSERVICES_URL;
	public static final String FEEDBACK_URL;
	public static final int PERSONA_URL_CON_TIMEOUT;
	public static final int PERSONA_URL_DATA_TIMEOUT;
	public static final String SUPPORT_CONTACT_URL;
	public static final String CRASH_LOG_URL;
	public static final String UPDATE_CHECK_URL;
	public static final String LOF_CARDS_URL;
	public static final String STB_PROFILE_URL;
	public static final String STB_DISCOVERY_HOST;
	public static final int STB_DISCOVERY_PORT;

	// These are loaded by ConfigManager
	public String persona_dash_url;
	public String myservices_url;
	public String feedback_url;
	/**
	 * Kept as strings because the loader fills raw text, and the static block turns these into the
	 * int timeouts.
	 */
	public String persona_url_con_timeout;
	public String persona_url_data_timeout;
	public String support_contact_us_url;
	public String crashlog_url;
	public String updatecheck_url;
	public String lof_cards_url;
	/** the set-top-box profile service (remote/tasks/STBProfileUnit) */
	public String stb_profile_url;
	/** where the set-top-box discovery packet goes (remote/middleware/setp/SetpWifiTransport) */
	public String stb_discovery_host;
	/**
	 * Parsed into STB_DISCOVERY_PORT by the static block.
	 */
	public String stb_discovery_port;

}
