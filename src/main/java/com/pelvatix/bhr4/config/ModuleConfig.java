/*
 * Loads bhr4_config.xml through ConfigManager once, when the class is first used, copies its
 * bhr4_base_url into the static BHR4_BASE_URL, and forces DEBUG off.
 */
package com.pelvatix.bhr4.config;

import com.pelvatix.util.ConfigManager;
import com.pelvatix.util.ConfigSection;

public class ModuleConfig extends ConfigSection {

    public static String BHR4_BASE_URL;

    public static boolean DEBUG;

    public String bhr4_base_url;

    static {
        // Grab Config
        ModuleConfig config = ConfigManager.load("bhr4_config.xml", ModuleConfig.class);
        BHR4_BASE_URL = config.bhr4_base_url;
        DEBUG = false;

}

}
