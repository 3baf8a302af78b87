/*
 * Forwards analytics events to Track.event with a fixed first argument. trackEvent always sends
 * "SUPPORT" and trackSearchEvent always sends "SUPPORT_SEARCH". The LABEL_ constants are public
 * string values that callers can pass in.
 */
package com.pelvatix.support;

import com.pelvatix.android.analytics.Track;

public class SupportMetrics {

    public static final String METRICS_CATEGORY = "SUPPORT";

    public static final String CATEGORY_SEARCH = "SUPPORT_SEARCH";

    public static final String LABEL_INAPP_SUGGESTION_CLICK = "IN_APP_SUGGEST_CLICK";

    public static final String LABEL_SERVER_SUGGESTION_CLICK = "SERVER_SUGGEST_CLICK";

    public static final String LABEL_SERVER_SEARCH_QUERY = "SERVER_SEARCH_QUERY";

    public static final String LABEL_SERVER_SEARCH_CLICK = "SERVER_SEARCH_CLICK";

    public static final String LABEL_CONTACT_US = "SUPPORT_OPTION";

    /**
     * The three caller strings follow the category unchanged and in the same order, and null
     * values are passed on as they are.
     */
    public static void trackEvent(String groupName,
        String action,
        String value) {
        Track.event(METRICS_CATEGORY, groupName, action, value);
    }

    public static void trackSearchEvent(String groupName,
        String action,
        String value) {
        Track.event(CATEGORY_SEARCH, groupName, action, value);
    }
}
