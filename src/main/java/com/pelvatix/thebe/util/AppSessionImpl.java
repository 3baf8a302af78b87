/*
 * Implements AppSession by forwarding the session id to Track, the user info to Persona, and
 * reading the current network type from the system ConnectivityManager through the stored Context.
 */
package com.pelvatix.thebe.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.persona.model.Persona;
import com.pelvatix.util.AppSession;

public class AppSessionImpl implements AppSession {
	
	/**
	 * Used only by getNetworkType to reach the connectivity system service.
	 */
	private Context context; 


	public AppSessionImpl(Context context) {
		this.context = context;
	}


	public String getId() {
		return Track.getSessionID();
	}


	public String getUserId() {
		return "";
	}


	public String getUserInfo() {
		return Persona.getUserInfo();
	}


	public String getEncryptedPassword() {
		return "";
	}


	/**
	 * Returns "TYPE_WIFI" on Wi-Fi, the mobile subtype name such as "LTE" on cellular, and
	 * "UNKNOWN" for no active network or any other type such as Ethernet.
	 */
	public String getNetworkType() {
		String network_type = "UNKNOWN";
		ConnectivityManager connManager = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo active_network = connManager.getActiveNetworkInfo();
		// A network that is still connecting counts as active here, not only a fully connected
		// one.
		if (active_network != null && active_network.isConnectedOrConnecting()) {
			if (active_network.getType() == ConnectivityManager.TYPE_WIFI) {
				network_type = "TYPE_WIFI"; // Wifi
				
			} else if (active_network.getType() == ConnectivityManager.TYPE_MOBILE){
				network_type = active_network.getSubtypeName();
			}
		} 
		return network_type;
	}

}
