/*
 * Holds one app entry from the app list and turns it into a PendingIntent or an installed or
 * update check. An appId whose URI scheme is "action" is treated as an intent action named by the
 * URI host. Any other appId is treated as a package name and compared with the installed version
 * code from PackageUtil. getIntent, isInstalled and isUpdateAvailable each branch on that same
 * scheme test.
 */
package com.pelvatix.util.apps;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.pelvatix.util.PackageUtil;

/**
 * Class with all the details of an item for use in the application. 
 *
 */
public class AppItem {
	public String title;
	public String iconUrl;
	public String description;
	public String appId;
	public String alert;
	public int version;
	public int minVersion;
	public String requiredMsg;
	public String optionalMsg;
	public String notificationUrl;
	public String storeUrl;

	public PendingIntent getIntent(Context context) {
		// A plain package name parses with no colon and so gets a null scheme, which is why the
		// null check comes before equals.
		if (Uri.parse(appId).getScheme() != null && Uri.parse(appId).getScheme().equals("action")) {
			return getActionIntent(context);
		} else {
			return getPackageIntent(context);
		}
	}

	public PendingIntent getPackageIntent(Context context) {
		int ver = PackageUtil.installedVersionCode(context, appId);

		PendingIntent pIntent;

		// Both a negative installed code and an older install lead to the market intent, so only
		// an install at or above version launches the app; e.g. installed 3 with version 5 opens
		// the market, installed 5 launches.
		if (ver < 0) {
			pIntent = PendingIntent.getActivity(context, 0, PackageUtil.getMarketIntent(appId), 0);
			return(pIntent);
		}
		else if (ver < this.version) {
			pIntent = PendingIntent.getActivity(context, 0, PackageUtil.getMarketIntent(appId), 0);
			return(pIntent);

		}
		else {
			pIntent = PendingIntent.getActivity(context, 0, PackageUtil.getLaunchIntent(context, appId), 0);
			return(pIntent);
		}
	}

	public PendingIntent getActionIntent(Context context) {

		Intent uriIntent = new Intent(Uri.parse(appId).getHost());
		PendingIntent pIntent;

		if (PackageUtil.isIntentAvailable(context, uriIntent)) {
			pIntent = PendingIntent.getActivity(context, 0, new Intent(Uri.parse(appId).getHost()), 0);
			return(pIntent);
		} else {
			// The fallback uses storeUrl, not appId, because an action appId is not a package name
			// the market could look up.
			pIntent = PendingIntent.getActivity(context, 0, PackageUtil.getMarketIntent(Uri.parse(storeUrl)), 0);
			return(pIntent);
		}
	}

	public boolean isInstalled(Context context) {
		if (Uri.parse(appId).getScheme() != null && Uri.parse(appId).getScheme().equals("action")) {
			Intent uriIntent = new Intent(Uri.parse(appId).getHost());
			return (PackageUtil.isIntentAvailable(context, uriIntent));
		}
		// For packages, only a version code above zero counts as installed.
		return(PackageUtil.installedVersionCode(context, appId) > 0);
	}

	public boolean isUpdateAvailable(Context context) {
		if (Uri.parse(appId).getScheme() != null && Uri.parse(appId).getScheme().equals("action")) {
			return (false);
		}
		// Action items never report an update; packages do whenever the installed code is below
		// version.
		return(PackageUtil.installedVersionCode(context, appId) < this.version);
	}
}
