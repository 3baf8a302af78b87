/*
 * Names analytics events and sends them through Track.event under one fixed category and label,
 * both "Bhr4". Each event string is that category, an underscore and a suffix, so EVENT_ERROR
 * becomes "Bhr4_Error". Callers pass one of these constants as the action and may add a label of
 * their own; the one-argument form sends an empty string in its place.
 */
package com.pelvatix.bhr4;

import com.pelvatix.android.analytics.Track;

public class Bhr4Metrics {
    public static final String METRICS_CATEGORY = "Bhr4";
    public static final String METRICS_LABEL = "Bhr4";

    /**
     * A compile-time true constant, so the guards in both trackEvent methods never return early;
     * setting it false turns off every event sent through this class.
     */
    public static final boolean METRICS_ENABLED = true;

    public static final String EVENT_ERROR = METRICS_CATEGORY + "_Error";
    /**
     * Screen and click events come first, grouped by the screen their names give: dashboard,
     * gateway settings, devices, guest Wi-Fi, each Wi-Fi band, device detail and parental control.
     */
    public static final String EVENT_VIEW_DASHBOARD = METRICS_CATEGORY + "_View_Dashboard";
    public static final String EVENT_DASHBOARD_MANAGE_GUEST_WIFI = METRICS_CATEGORY + "_Dashboard_Manage_GuestWIFI";
    public static final String EVENT_DASHBOARD_DEVICES_PARENTAL_CONTROL = METRICS_CATEGORY + "_Dashboard_Devices_Parental_Control";
    public static final String EVENT_DASHBOARD_ADD_DEVICES = METRICS_CATEGORY + "_Dashboard_Add_Devices";
    public static final String EVENT_DASHBOARD_GATEWAY_SETTINGS = METRICS_CATEGORY + "_Dashboard_Gateway_Settings";

    public static final String EVENT_GATEWAY_SETTINGS_MY_NETWORK_CLICK = METRICS_CATEGORY + "_Gateway_Settings_MyNetwork_Click";
    public static final String EVENT_GATEWAY_SETTINGS_GUEST_NETWORK_CLICK = METRICS_CATEGORY + "_Gateway_Settings_GuestNetwork_Click";
    public static final String EVENT_DEVICES_MY_NETWORK_CLICK = METRICS_CATEGORY + "_Devices_MyNetwork_Click";
    public static final String EVENT_DEVICES_GUEST_NETWORK_CLICK = METRICS_CATEGORY + "_Devices_GuestNetwork_Click";
    public static final String EVENT_GUEST_WIFI_EDIT_CLICK = METRICS_CATEGORY + "_Guest_WIFI_Edit_Click";
    public static final String EVENT_GUEST_WIFI_EDIT_PASSWORD_RECOMMENDATIONS_CLICK = METRICS_CATEGORY + "_Guest_WIFI_Edit_PasswordRecommendations_Click";
    public static final String EVENT_GUEST_WIFI_ENABLED_CLICK = METRICS_CATEGORY + "_Guest_WIFI_Enabled_Click";
    public static final String EVENT_GUEST_WIFI_SAVE_CLICK = METRICS_CATEGORY + "_Guest_WIFI_Save_Click";
    /**
     * These values drop the My of the constant name: EVENT_MY_WIFI_5GHZ_EDIT_CLICK sends
     * "Bhr4_5GHz_WIFI_Edit_Click", and the 2.4GHz group keeps the dot, as in
     * "Bhr4_2.4GHz_WIFI_Edit_Click".
     */
    public static final String EVENT_MY_WIFI_5GHZ_EDIT_CLICK = METRICS_CATEGORY + "_5GHz_WIFI_Edit_Click";
    public static final String EVENT_MY_WIFI_5GHZ_EDIT_PASSWORD_RECOMMENDATIONS_CLICK = METRICS_CATEGORY + "_5GHz_WIFI_Edit_PasswordRecommendations_Click";
    public static final String EVENT_MY_WIFI_5GHZ_ENABLED_CLICK = METRICS_CATEGORY + "_5GHz_WIFI_Enabled_Click";
    public static final String EVENT_MY_WIFI_5GHZ_SAVE_CLICK = METRICS_CATEGORY + "_5GHz_WIFI_Save_Click";
    public static final String EVENT_MY_WIFI_24GHZ_EDIT_CLICK = METRICS_CATEGORY + "_2.4GHz_WIFI_Edit_Click";
    public static final String EVENT_MY_WIFI_24GHZ_EDIT_PASSWORD_RECOMMENDATIONS_CLICK = METRICS_CATEGORY + "_2.4GHz_WIFI_Edit_PasswordRecommendations_Click";
    public static final String EVENT_MY_WIFI_24GHZ_ENABLED_CLICK = METRICS_CATEGORY + "_2.4GHz_WIFI_Enabled_Click";
    public static final String EVENT_MY_WIFI_24GHZ_SAVE_CLICK = METRICS_CATEGORY + "_2.4GHz_WIFI_Save_Click";
    public static final String EVENT_MY_NETWORK_FREQUENCY_INFO_CLICK = METRICS_CATEGORY + "_MyNetwork_Frequency_Info_Click";
    public static final String EVENT_MY_NETWORK_5GHZ_CLICK = METRICS_CATEGORY + "_MyNetwork_5GHz_Click";
    public static final String EVENT_MY_NETWORK_24GHZ_CLICK = METRICS_CATEGORY + "_MyNetwork_2.4GHz_Click";
    public static final String EVENT_DEVICES_DETAIL_CLICK = METRICS_CATEGORY + "_Devices_Detail_Click";
    public static final String EVENT_DEVICE_DETAIL_TECHNICAL_INFO_CLICK = METRICS_CATEGORY + "_DeviceDetail_Technical_Info_Click";
    public static final String EVENT_DEVICES_EDIT_DONE = METRICS_CATEGORY + "_DeviceEdit_Done";
    public static final String EVENT_DEVICES_DETAIL_EDIT_CLICK = METRICS_CATEGORY + "_DeviceDetail_Edit_Click";
    public static final String EVENT_DEVICE_DETAIL_ENABLE_CLICK = METRICS_CATEGORY + "_DeviceDetail_Enable_Click";
    public static final String EVENT_DEVICE_DETAIL_PARENTAL_CONTROL_CLICK = METRICS_CATEGORY + "_DeviceDetail_ParentalControl_Click";
    public static final String EVENT_PARENTAL_CONTROL_SAVE_CLICK = METRICS_CATEGORY + "_ParentalControl_Save_Click";
    public static final String EVENT_PARENTAL_CONTROL_CLEAR_SCHEDULE_CLICK = METRICS_CATEGORY + "_ParentalControl_Clear_Schedule_Click";
    /**
     * Has no _Click suffix, unlike the parental-control events above it.
     */
    public static final String EVENT_CREATE_PARENTAL_RULES = METRICS_CATEGORY + "_CreateParentalRules";

    /**
     * WPS events: start and cancel, the info entries from two screens, adding a device that way,
     * and saving or skipping a device rename.
     */
    public static final String EVENT_WPS_START_CLICK = METRICS_CATEGORY + "_WPS_Start_Click";
    public static final String EVENT_WPS_CANCEL_CLICK = METRICS_CATEGORY + "_WPS_Cancel_Click";
    public static final String EVENT_DEVICES_WPS_INFO = METRICS_CATEGORY + "_Devices_WPS_Info";
    /**
     * The name repeats ADD, but the value is "Bhr4_AddDevices_WPS_Info".
     */
    public static final String EVENT_ADD_ADD_DEVICES_WPS_INFO = METRICS_CATEGORY + "_AddDevices_WPS_Info";
    public static final String EVENT_DEVICES_ADD_DEVICE_VIA_WPS = METRICS_CATEGORY + "_Devices_AddDevice_Via_WPS";
    public static final String EVENT_ADD_DEVICES_VIA_WPS = METRICS_CATEGORY + "_AddDevices_AddDevice_Via_WPS";
    public static final String EVENT_WPS_RENAME_DEVICE_SKIP = METRICS_CATEGORY + "_WPS_Rename_Device_Skip";
    public static final String EVENT_WPS_RENAME_DEVICE_SAVE = METRICS_CATEGORY + "_WPS_Rename_Device_Save";

    public static final String EVENT_FIOS_QUANTUM_INTRO_INFO = METRICS_CATEGORY + "_Fios_Quantum_Introduction_Info";

    /**
     * Events from here down name a fetch or change (Get, Update, Delete, Trigger) rather than a
     * click, and none has a _Click suffix.
     */
    public static final String EVENT_DELETE_PARENTAL_RULES = METRICS_CATEGORY + "_DeleteParentalRules";
    public static final String EVENT_UPDATE_PARENTAL_RULES = METRICS_CATEGORY + "_UpdateParentalRules";
    public static final String EVENT_GET_PARENTAL_RULES = METRICS_CATEGORY + "_GetParentalRules";
    public static final String EVENT_GET_DEVICES = METRICS_CATEGORY + "_GetDevices";
    public static final String EVENT_TRIGGER_WPS = METRICS_CATEGORY + "_TriggerWps";
    public static final String EVENT_GET_WPS = METRICS_CATEGORY + "_GetWps";
    public static final String EVENT_UPDATE_DEVICES = METRICS_CATEGORY + "_UpdateDevices";
    public static final String EVENT_UPDATE_WIFI = METRICS_CATEGORY + "_UpdateWifi";
    public static final String EVENT_GET_WIFI = METRICS_CATEGORY + "_GetWifi";
    public static final String EVENT_GET_ROUTER_INFO = METRICS_CATEGORY + "_GetRouterInfo";

    /**
     * Sends the category, the fixed label, the action and an empty fourth argument; the caller has
     * no way to set a label here.
     */
    public static void trackEvent(String action) {
        if (!METRICS_ENABLED) return;
        Track.event(METRICS_CATEGORY, METRICS_LABEL, action, "");
    }

    /**
     * The caller's label goes in the fourth argument, after the action; the second argument stays
     * the fixed METRICS_LABEL, so both overloads report the same value in that slot.
     */
    public static void trackEvent(String action, String label) {
        if (!METRICS_ENABLED) return;
        Track.event(METRICS_CATEGORY, METRICS_LABEL, action, label);
    }
}
