/*
 * Task unit that resolves an event from the task URI and fetches its join URL with the
 * SSO-protected client. It checks the reply's Success flag, then stores the reply as session user
 * data.
 */
package com.pelvatix.secondscreen.service.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.pelvatix.secondscreen.service.model.Session;
import com.pelvatix.secondscreen.service.model.SocialEvent;

public class AuthorizationUnit extends BaseUnit {

	@Override
	public void doWork(Context context, Uri uri, Bundle extras) throws Exception {
		SocialEvent event = parseUri(uri);
		fetchAuthenticationData(event);
	}

	public void fetchAuthenticationData(SocialEvent event) throws Exception {

		JsonObject req = new JsonObject();
		req.addProperty("sessionid", event.sessionId);
		req.addProperty("eventid", event.eventId);

		JsonObject jo = getJson(event.joinUrl, false);
		validate(jo);
		Session.setUserData(jo);

	}

	/**
	 * Throws when the body is null, lacks Success, or has Success false. The exception text
	 * includes the raw response, and with a null body it ends in "null".
	 */
	public static void validate(JsonObject data) throws Session.SessionException {
		if (data == null || !data.has("Success") || !data.get("Success").getAsBoolean()) {
			throw new Session.SessionException("Join event unit failed. Invalid server response." + data);
		}
	}

}
