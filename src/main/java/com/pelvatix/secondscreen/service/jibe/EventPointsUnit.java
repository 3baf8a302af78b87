/*
 * Fetches the user's points for the event in the task URI from the IAMAT service and stores them
 * on the event.
 */
package com.pelvatix.secondscreen.service.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonObject;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.secondscreen.SecondScreenConfig;
import com.pelvatix.secondscreen.service.model.SocialEvent;

public class EventPointsUnit extends BaseUnit {

	@Override
	public void doWork(Context context, Uri uri, Bundle extras) throws Exception {
		SocialEvent event = parseUri(uri);
		getPoints(event);
	}

	public void getPoints(SocialEvent event) throws Exception {
		int tmpPoints;
		try {

			// The URL is the event's socket URL, then /user/points/, then the event id, sent
			// through the shared client with the IAMAT header.
			JsonObject jo = getJson(event.socketUrl + SecondScreenConfig.IAMAT_API_GET_POINTS
					+ event.eventId, true);
			tmpPoints = jo.get("points").getAsInt();
		} catch (Exception ex) {
			// Any failure, whether network, status or a missing points field, stores -1. The event
			// is saved either way, so the old value is always overwritten.
			tmpPoints = -1;
			Log.e(SecondScreenConfig.TAG, "Error retrieving points for event " + event.eventId, ex);
			Track.error("Error retrieving points for event " + event.eventId, ex);
		}

		event.points = tmpPoints; //override event points, so someone could catch new points
		event.save();
	}

}
