/*
 * Stand-in for the GCM client library's GCMRegistrar (the push cloud is not reachable here).
 * register() makes a registration id on the device and delivers it as the cloud would, in a
 * REGISTRATION broadcast to the app's own receiver; unregister() delivers the matching
 * "unregistered" broadcast. The id and the registered-on-server flag live in preferences.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString()));
    }

    public static void unregister(Context context) {
        deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, context.getPackageName()));
    }

    public static void onDestroy(Context context) {
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static void deliver(Context context, Intent intent) {
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
