/*
 * Network state checks that the generic isNetworkAvailable does not cover: whether the device is
 * on a connected Wi-Fi network (the set-top box is reached over the home Wi-Fi).
 */
package com.pelvatix.thebe.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityMgr {

	/**
	 * True when the active network is Wi-Fi and connected.
	 */
	public static boolean isConnectedWiFiNetwork(Context ctx) {
		ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnected()
				&& activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
