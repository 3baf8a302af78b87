/*
 * Looks up installed packages through the PackageManager: version codes (-1 when a package is not
 * installed), the installer, launch and market intents, and whether an intent has an activity.
 */
package com.pelvatix.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class PackageUtil {

    private PackageUtil() {
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String installedSource(Context context, String packageName) {
        // Returns the installer the PackageManager recorded for the package; this can be null, for
        // example for a package installed without a store.
        return context.getPackageManager().getInstallerPackageName(packageName);
    }

    public static int installedVersionCode(Context context, String packageName) {
        try {
            // Flags of 0 ask for no extra package details; only versionCode is read.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 stands for a package that is not installed; isInstalled relies on it by testing
            // for a result of 0 or more.
            return -1;
        }
    }

    public static boolean isInstalled(Context context, String packageName) {
        return installedVersionCode(context, packageName) >= 0;
    }

    /** The package's launcher intent, or null when it has none. */
    public static Intent getLaunchIntent(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    public static Intent getMarketIntent(String packageName) {
        return getMarketIntent(Uri.parse("market://details?id=" + packageName));
    }

    public static Intent getMarketIntent(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    public static Intent getMarketSearchIntent(String query) {
        return getMarketIntent(Uri.parse("market://search?q=" + Uri.encode(query)));
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, the ones an
        // implicit startActivity can reach; an empty list means nothing would open.
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static boolean isIntentAvailable(Context context, Uri uri) {
        return isIntentAvailable(context, new Intent(Intent.ACTION_VIEW, uri));
    }
}
