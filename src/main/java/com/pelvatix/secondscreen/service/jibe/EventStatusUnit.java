/*
 * Reads the live status of the event in the task URI from IAMAT, stores it on the event and
 * reports it as task progress.
 */
package com.pelvatix.secondscreen.service.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonObject;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.secondscreen.SecondScreenConfig;
import com.pelvatix.secondscreen.service.model.SocialEvent;

public class EventStatusUnit extends BaseUnit {

	@Override
	public void doWork(Context context, Uri uri, Bundle extras) throws Exception {
		SocialEvent event = parseUri(uri);
		getStatus(uri, extras, event);
	}

	public void getStatus(Uri uri, Bundle extras, SocialEvent event) throws Exception {
		try {
			String statusPath =  String.format(SecondScreenConfig.IAMAT_API_EVENT_STATUS, event.eventId);
			JsonObject jo = getJson(event.socketUrl + statusPath, true);
			String status = jo.get("status").getAsString();

			//save the status and report it as progress
			event.iamatStatus = status;
			event.save();
			// Progress is sent only after the status is saved, so a listener reading the event
			// then sees the new value.
			TaskManager.sendProgress(uri, extras, status);

		} catch (Exception ex) {
			Track.error("Error retrieving event status for event " + event.eventId, ex);
			Log.e(SecondScreenConfig.TAG, "Error retrieving status for event " + event.eventId, ex);
		}
	}

}
