/*
 * Holds the constants that screens, tasks and the task service share: intent extra keys, request
 * codes, task URIs, a delay value, one date format, and the callback interfaces through which
 * fragments report a chosen device, pass, request, rule or Wi-Fi action. Bhr4Service registers a
 * Task under each of the eight task URIs, and Bhr4InfoActivity reads the two info extras when it
 * builds its pages.
 */
package com.pelvatix.bhr4;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Bhr4Contracts {

    /**
     * Each key is the package name, then .extra., then a field name; sender and receiver must use
     * the same constant for a value to arrive.
     */
    public static final String EXTRA_DEVICE_ID = "com.pelvatix.bhr4.extra.device_id";
    public static final String EXTRA_PASS_ID = "com.pelvatix.bhr4.extra.pass_id";
    public static final String EXTRA_WIFI_ID = "com.pelvatix.bhr4.extra.wifi_id";
    public static final String EXTRA_REQUEST_ID = "com.pelvatix.bhr4.extra.request_id";
    public static final String EXTRA_RULEINFO_ID = "com.pelvatix.bhr4.extra.ruleinfo_id";
    public static final String EXTRA_PASS_NAME = "com.pelvatix.bhr4.extra.pass_name";
    public static final String EXTRA_TITLE = "com.pelvatix.bhr4.extra.title";

    public static final String EXTRA_DEVICE_MODE = "com.pelvatix.bhr4.extra.device_mode";
    public static final String EXTRA_WIFI_FREQUENCY = "com.pelvatix.bhr4.extra.wifi_frequency";

    /**
     * Kept distinct (1000 and 1001) so a returned result can be told apart by its code alone.
     */
    public static final int REQUEST_CODE_WIFI_DETAIL_SCREEN = 1000;
    public static final int REQUEST_CODE_PARENTAL_CONTROL_SCREEN = 1001;

    /**
     * Task URIs are keys into the locator filled by Bhr4Service; a URI with no entry there has no
     * task behind it.
     */
    public static final Uri TASK_DEVICES =       Uri.parse("task://com.pelvatix.bhr4/tasks/devices");
    public static final Uri TASK_PASSES =       Uri.parse("task://com.pelvatix.bhr4/tasks/passes");
    public static final Uri TASK_REQUESTS =       Uri.parse("task://com.pelvatix.bhr4/tasks/requests");
    public static final Uri TASK_RULES =         Uri.parse("task://com.pelvatix.bhr4/tasks/rules");
    public static final Uri TASK_ROUTER =        Uri.parse("task://com.pelvatix.bhr4/tasks/router");
    public static final Uri TASK_WPS_POLL =      Uri.parse("task://com.pelvatix.bhr4/tasks/wps_poll");
    public static final Uri DASH_SYNC =        Uri.parse("task://com.pelvatix.bhr4/tasks/dashsync");
    public static final Uri FULL_SYNC =        Uri.parse("task://com.pelvatix.bhr4/tasks/fullsync");

    public static final long BHR4_WIFI_UPDATE_DELAY = 20000;

    /**
     * Most listeners pass the long id of the chosen record; PassCreateListener passes a name
     * instead, and WpsSelectedListener alone has three methods, its success callback taking the
     * SSID.
     */
    public interface DeviceSelectedListener { void onDeviceSelected(long deviceId); }
    public interface LimboDeviceSelectedListener { void onLimboSelected(long deviceId);  }
    public interface WpsSelectedListener { void onWpsSelected(); void onWpsCancel(); void onWpsConnectionSuccess(String ssid);}
    public interface DeviceTechListener { void onDeviceTech(long deviceId); }
    public interface DeviceEditListener { void onDeviceEdit(long deviceId); }
    public interface WifiSelectedListener { void onWifiSelected(); }
    public interface WifiEditListener { void onWifiEdit(long deviceId); }
    public interface PassSelectedListener { void onPassSelected(long passId); }
    public interface PassCreateListener { void onPassCreate(String passName); }
    public interface PassEditListener { void onPassEdit(long passId); }
    public interface PassListListener { void onPassList(); }
    public interface ManageGuestListener { void onManageGuest(); }
    public interface RequestSelectedListener { void onRequestSelected(long requestId); }
    public interface RuleSelectedListener { void onRuleSelected(long ruleInfoId); }
    public interface RuleEditListener { void onRuleEdit(long ruleInfoId);}

    public interface RuleCreateListener { void onRuleCreate(long passId); }


    public interface ParentalClickListener { void onParentalClick(long deviceId); }
    public interface BasicModeEditListener { void onEdit(); }

    /**
     * The pattern gives a short weekday, short month, two-digit day and four-digit year; the
     * locale is fixed once when the class loads, and the field is static and not final, so any
     * caller can replace it for everyone.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("E, MMM dd, yyyy", Locale.getDefault());

    /**
     * Bhr4InfoActivity puts the layout id (an int) and an asset URL (a String) under these keys
     * for the pages it builds.
     */
    public static final String EXTRA_INFO_LAYOUT_ID = "com.pelvatix.bhr4.extra.info.layout_id";
    public static final String EXTRA_INFO_LOAD_URL = "com.pelvatix.bhr4.extra.info.load_url";
    public static final String EXTRA_INFO_MSG_ID = "com.pelvatix.bhr4.extra.info_msg_id";
    
}
