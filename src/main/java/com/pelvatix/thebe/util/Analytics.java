package com.pelvatix.thebe.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Holds the string values used as analytics categories, event names and labels, plus
 * appendDevConfig, which suffixes a label with the device's current orientation so the same label
 * is reported separately for landscape and portrait.
 */
public class Analytics {

    /**
     * Category values, one per feature area, plus ERROR_CATEGORY for error reports.
     */
    public static final String CATEGORY_LOF = "Life_On_FiOS";
    public static final String CATEGORY_WIFI = "WiFi";
    public static final String CATEGORY_MYSERVICES = "MyServices";
    public static final String CATEGORY_PUSHNOTIFICATION = "PushNotification";
    public static final String ERROR_CATEGORY = "VZError";

    /**
     * Event name values; the WiFi and MyServices ones share a feature prefix followed by the
     * fetch, received or error step.
     */
    public static final String EVENT_HOME_CLICK = "HomeClick";
    public static final String EVENT_NAV_CLICK = "NavClick";
    public static final String EVENT_APPSWITCH_CLICK = "AppSwitchClick";
    public static final String EVENT_WIFI_FETCH_DATA = "WiFi_Fetch_Data";
    public static final String EVENT_WIFI_RECEIVED_DATA = "WiFi_Received_Data";
    public static final String EVENT_WIFI_ERROR = "WiFi_Error";
    public static final String EVENT_WIFI_BLANK_SSID = "WiFi_Blank_SSID";
    public static final String EVENT_LOF_CLICK = "LifeOnFiOSClick";
    public static final String EVENT_AD_BANNER_CLICK = "AdBannerThumbnailClick";
    public static final String EVENT_AD_LINKOUT = "LinkOut";
    public static final String EVENT_MYSERVICES_FETCH_DATA = "MyServices_Fetch_Data";
    public static final String EVENT_MYSERVICES_RECEIVED_DATA = "MyServices_Received_Data";
    public static final String EVENT_MYSERVICES_ERROR = "MyServices_Error";
    public static final String EVENT_MYSERVICES_CLICK = "MyServicesClick";
    
    /**
     * Notification event values all use the Notification_ prefix; the setting-state constant
     * spells its name with Event_ but its value follows the same pattern.
     */
    public static final String EVENT_NOTIFICATION_STATUS = "Notification_Status";
    public static final String EVENT_NOTIFICATION_GO = "Notification_Go";
    public static final String EVENT_NOTIFICATION_RECEIVED = "Notification_Received";
    public static final String EVENT_NOTIFICATION_CLICKED= "Notification_Clicked";
    public static final String EVENT_NOTIFICATION_DEVICE_REGISTER_EXCEPTION= "Notification_Register_Exception";
    public static final String EVENT_NOTIFICATION_DEVICE_UNREGISTER_EXCEPTION= "Notification_UnRegister_Exception";
    public static final String EVENT_NOTIFICATION_INBOX_EXCEPTION= "Notification_Inbox_Exception";
    public static final String Event_APP_NOTIFICATION_SETTING = "Notification_Setting_State";
    
    
    /**
     * Label values, which callers can pass through appendDevConfig to get the _LAND or _PORT
     * variant.
     */
    public static final String LABEL_HOME = "Home";
    public static final String LABEL_NAV = "Nav";
    public static final String LABEL_APPSWITCH = "Apps";
    public static final String LABEL_LOF = "LifeOnFiOS";
    public static final String LABEL_ADS = "Ads";
    public static final String LABEL_MYSERVICES = "MyServices";
    public static final String LABEL_WIDGET = "Widget";
    public final static String LABEL_NOTIFICATION = "Notification";

    // Extras
    public static final String LABEL_ACTION_CODE = "ActionCode";

    /**
     * Append app orientation detail at the end of the event label
     * 
     * @return String
     */
    public static String appendDevConfig(String label, Context context) {
        // Orientation is read from the context's current configuration: "Home" becomes "Home_LAND"
        // in landscape and "Home_PORT" in portrait, and any other value, such as undefined,
        // returns the label unchanged.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            return label + "_LAND";
        else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            return label + "_PORT";
        else
            return label;
    }


}
