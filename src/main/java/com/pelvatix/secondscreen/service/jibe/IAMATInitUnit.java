package com.pelvatix.secondscreen.service.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.secondscreen.SecondScreenConfig;
import com.pelvatix.secondscreen.service.model.Session;
import com.pelvatix.secondscreen.service.model.SocialEvent;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * Prepares the IAMAT session for the event in the task URI. When Session reports no valid cookie
 * store, doWork installs an empty BasicCookieStore, then calls the event's metadata endpoint
 * through the shared client with that store in place. registerUser builds a Twitter-style user
 * record from short device and hash prefixes and posts it to /user/new.
 */
public class IAMATInitUnit extends BaseUnit {

	/**
	 * Computed when the class loads; a device id shorter than five characters makes substring
	 * throw at that point.
	 */
	static String smallDId = Track.getDeviceID().substring(0, 5);

	@Override
	public void doWork(Context context, Uri uri, Bundle extras) throws Exception {

		SocialEvent event = parseUri(uri);
		if (!Session.hasValidCookieStore()) {
			Session.setCookieStore(new BasicCookieStore());
			// INVOKE META INFO
			getJson(event.socketUrl + SecondScreenConfig.IAMAT_API_META + event.eventId, true);
		}
	}

	/**
	 * Registers a user with the IAMAT service.
	 */
	@SuppressWarnings("unused")
	private void registerUser(SocialEvent event) {

		try {
			JsonObject mainreq = new JsonObject();
			JsonObject twitter = new JsonObject();
			mainreq.add("twitter", twitter);

			String smallHash = Session.getUserHash().substring(0, 4);
			// A device prefix abcde and a hash prefix 1234 give the name vza_abcde_1234.
			String name = "vza_" + smallDId + "_" + smallHash;
			
			twitter.addProperty("id", smallHash);
			twitter.addProperty("id_str", smallHash);
			twitter.addProperty("name", name);
			twitter.addProperty("screen_name", name);
			twitter.addProperty("description", "verizon android user. " + name);
			// Any failure, including a user hash shorter than four characters, is caught and
			// dropped without logging.
			getJson(event.socketUrl + SecondScreenConfig.IAMAT_API_USER_NEW, mainreq, true);
		} catch (Exception ex) {
			//Ignore exception
		}
	}
}
