/*
 * Loads the search settings once, in the static initializer, through ConfigManager and copies them
 * into static finals. These are two search addresses, the suggestion address, the minimum
 * characters before suggesting and the wait after typing.
 */
package com.pelvatix.support.search;

import com.pelvatix.util.ConfigManager;
import com.pelvatix.util.ConfigSection;

public class SearchConfig extends ConfigSection {

    public String search_url;

    public String search_app_url;

    public static final String SEARCH_URL;

    public static final String SEARCH_APP_URL;

    public String suggestion_url;

    /**
     * The instance defaults of 3 and 600 apply only where the loaded instance keeps them. The
     * static copies are then fixed for the life of the class.
     */
    public int suggestMinChars = 3;

    public int suggestWaitAfterType = 600;

    public static final String SUGGESTION_URL;

    public static final int SUGGEST_MIN_START_CHARS;

    public static final int SUGGEST_WAIT_AFTER_TYPE;

    static {
        // An exception here fails class initialization, so every later use of SearchConfig fails
        // too.
        SearchConfig config = ConfigManager.load(SearchConfig.class);

        SEARCH_URL = config.search_url;
        SEARCH_APP_URL = config.search_app_url;

        SUGGESTION_URL = config.suggestion_url;
        SUGGEST_MIN_START_CHARS = config.suggestMinChars;
        SUGGEST_WAIT_AFTER_TYPE = config.suggestWaitAfterType;

    }
}
