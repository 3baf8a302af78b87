package com.pelvatix.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Service class provides easy access to basic information about the device that the application is running on.
 *
 */
public class DeviceIdentity {
    /***
     * Used to fetch the device identifier from the shared prefs.
     */
    private static final String PREF_FILE = "deviceidentity";
    /***
     * Used to fetch the device identifier from the shared prefs.
     */
    private static final String PREF_KEY = "deviceid";
    /**
     * Returns the operating system that would be identified by the server.
     */
    public static String getOSType() {
        return OS_TYPE;
    }

    /**
     * Returns an integer representation of the operating system version.
     */
    @SuppressWarnings({"deprecation", "static-access"})
    public static int getOSVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns the phone manufacture name that is installed on the device.
     */
    public static String getManufactureName() {
        return Build.MANUFACTURER;
    }

    /**
     * Returns the phone name that is installed on the device.
     */
    public static String getModel() {
        return Build.MODEL;
    }

    public static String getIPAddress() {
        String resValue = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        resValue = inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("IP Address", ex.toString());
        }
        return resValue;
    }

    private static final String LABEL_WIFI_ONLY = "WiFi Only";
    private static final String LABEL_FORMAT = "%s:%s (%s)";
    private static final String OS_TYPE = "ANDROID";

    /**
     * Returns a human friendly device label.
     */
    public static String getDeviceLabel(Context context) {
        String phoneNumber = getDevicePhoneNumber(context);
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = LABEL_WIFI_ONLY;
        }
        return String.format(LABEL_FORMAT, Build.MANUFACTURER, Build.MODEL, phoneNumber);
    }

    public static synchronized String getId(Context context) {
        String id = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getString(PREF_KEY, null);
        if (TextUtils.isEmpty(id)) {
            id = getUniqueID(context);
            context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit().putString(PREF_KEY, id).commit();
        }
        return id;
    }

    /**
     * Returns the User Equipment Identifier for the devices through either the ANDROID_ID, the MEID, or the WIFI mac address.
     * <p>If the scenario of the device not having a MEID is encountered you should look on the
     * <a href="http://developer.android.com/reference/android/telephony/TelephonyManager.html">Android Developer Online Site for details</a>
     * </p>
     *
     * @return The ANDROID_ID, MEID or WIFI mac address of the device
     */
    private static String getUniqueID(Context context) {
        String id = getAndroidID(context);
        if (TextUtils.isEmpty(id)) {
            id = getPhoneMEID(context);
            if (TextUtils.isEmpty(id)) {
                id = getWifiMacAddress(context);
            }
        }
        return id;
    }

    /**
     * Returns the user-readable name of the phone as MANUFACTURER:MODEL.
     */
    public static String getDeviceName() {
        return new StringBuilder(String.valueOf(Build.MANUFACTURER)).append(":").append(Build.MODEL).toString();
    }

    /**
     * Returns the phone number for this device.
     * <p>Since the phone number isn't actually available through a purely programmatic API
     * in the Android platform, this implementation is still a best guess.</p>
     *
     * @return The best guess for the MSISDN (phone number).
     */
    public static String getDevicePhoneNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNum = tm.getLine1Number();

        // clean up the number
        if (phoneNum != null && phoneNum.length() == 11 && phoneNum.charAt(0) == '1') {
            // remove the leading "1"
            phoneNum = phoneNum.substring(1);
        }
        return phoneNum;
    }

    /**
     * Determines the wifi mac address on a device.
     *
     * @return the mac address as reported by the WifiManager
     */
    public static String getWifiMacAddress(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wi = wm.getConnectionInfo();
        String mac = wi.getMacAddress();
        return mac;
    }

    /**
     * Returns the MEID for the current device.
     * <p>Because Context.TELEPHONY_SERVICE is used, the application must have been granted the
     * android.permission.READ_PHONE_STATE permission.</p>
     * <p>This implementation currently does not fall back if a MEID isn't available.</p>
     *
     * @return the string representation of the MEID or null if one wasn't found.
     */
    public static String getPhoneMEID(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String meid = tm.getDeviceId();
        // if device doesn't have a meid, we check if the string meets our requirements
        if (!isValidMEID(meid)) {
            meid = null;
        }
        return meid;
    }

    /**
     * Returns the Android ID for this device.  This is a pseudo-unique ID.
     *
     * @return A string representation of the android ID.
     */
    public static String getAndroidID(Context context) {
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidID;
    }

    /**
     * Rejects an MEID that parses to zero.
     *
     * @param str the string representation of the MEID
     * @return false if the string parses to zero, true otherwise.
     */
    private static boolean isValidMEID(String str) {
        boolean res = true;
        if (0L == getLong(str)) {
            res = false;
        }
        return res;
    }

    /**
     * Converts a provided String into a long.
     *
     * @param str The string to be converted
     * @return the long value, or -1 if it can't be parsed.
     */
    private static long getLong(String str) {
        long res = -1;
        try {
            res = Long.parseLong(str);
        } catch (Exception e) {
            // ignore
        }
        return res;
    }
}
