/*
 * Shared keys for the services feature: the argument key for a product name, the widget type that
 * finds the feed URL, and the one-day refresh interval.
 */
package com.pelvatix.myservices;

import android.text.format.DateUtils;

public class MyServicesConstants {
    public static final String CATEGORY = "CATEGORY";
    public static final String PRODUCT_NAME = "PRODUCT_NAME";
    public static final String MYSERVICES_WIDGET_TYPE = "MyServices";

    public static long MYSERVICES_DATA_REFRESH_INTERVAL = DateUtils.DAY_IN_MILLIS;
}
