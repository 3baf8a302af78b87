/*
 * Refreshes the locally stored list of social TV events for the SocialTV dashboard tile. doWork
 * loads the tile row, then fetches only when an event is overrunning, the refresh interval has
 * elapsed, or the URI carries forceload=true. fetchData downloads the tile's dataUrl through the
 * SSO client and checks the Success flag. It then stamps every event with the response's session
 * id, replaces all stored events, and notifies observers of the tile and the event table.
 */
package com.pelvatix.secondscreen.service.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.persona.jibe.TileDataException;
import com.pelvatix.persona.model.DashBoard;
import com.pelvatix.secondscreen.service.model.EventManager;
import com.pelvatix.secondscreen.service.model.SocialEvent;
import com.pelvatix.thebe.ThebeApplication;
import com.pelvatix.thebe.util.AppUtil;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A unit that fetches the event list for the SocialTV tile.
 */

public class EventListUnit extends BaseUnit {

	protected DashBoard.TileInfo mTileInfo;

	@Override
	public void doWork(Context context, Uri uri, Bundle extras) throws Exception {
		// Loads the single tile row whose widgetType is SocialTV. Its dataUrl, refreshInterval and
		// minRetrievedOn drive the rest of the unit.
		mTileInfo = new Select("_id,widgetId,widgetType,refreshInterval,dataUrl,minRetrievedOn")
				.from(DashBoard.TileInfo.class).where("widgetType = 'SocialTV'").executeSingle();

		if (dataFetchRequired() || AppUtil.getBooleanQueryParameter(uri, "forceload", false)) {
			fetchData();
		}
	}

	/**
	 * Any overrunning live or future event forces a fetch at once, before the interval is checked.
	 */
	protected boolean dataFetchRequired() {

		boolean fetchRequired = true;

		//Check if there are any events that are in their overrun time. If so, fetch list again, 
		//so as to ensure that if time is extended, user gets new end time.
		List<SocialEvent> ses = EventManager.getLiveAndFutureEvents();
		for (SocialEvent e : ses) {
			if (e.isOverrunning()) {
				return fetchRequired;
			}
		}

		// Otherwise fetch only once the refresh interval (in minutes) has elapsed.
		long refreshInterval = AppUtil.tryParse(mTileInfo.refreshInterval, 0);
		// Both sides are in minutes. With minRetrievedOn 1000 and refreshInterval "5", the check
		// skips the fetch at minute 1003 because 1005 > 1003, and fetches at minute 1005. An
		// unparseable interval counts as 0.
		if ((mTileInfo.minRetrievedOn + refreshInterval) > (System.currentTimeMillis() / 60000)) {
			fetchRequired = false;
		}

		return fetchRequired;
	}

	protected void fetchData() throws Exception {

		long st = System.currentTimeMillis();

		JsonObject req = new JsonObject();
		req.addProperty("handle", getUserId(ThebeApplication.getContext()));
		req.addProperty("deviceId", Track.getDeviceID());
		req.addProperty("devicetype", "phone");
		req.addProperty("deviceos", "android");

		JsonObject tileData = getJson(mTileInfo.dataUrl, null, false);

		long etm = System.currentTimeMillis() - st;

		st = System.currentTimeMillis();
		// The reply is validated before anything local changes, so a failed Success leaves the
		// stored events as they were.
		validate(tileData);

		// Save the tile cache
		mTileInfo.saveData(null);

		// Expects Value.SessionId and Value.Events. A missing key throws after the tile has
		// already been saved.
		JsonObject ses = tileData.getAsJsonObject("Value");
		String sesId = ses.get("SessionId").getAsString();
		Type listType = new TypeToken<List<SocialEvent>>() {
		}.getType();

		GsonBuilder gsonb = new GsonBuilder();
		// SocialEvent acts as its own Gson type adapter, so each list element is converted by that
		// instance.
		gsonb.registerTypeAdapter(SocialEvent.class, new SocialEvent());
		Gson gson = gsonb.create();

		List<SocialEvent> events = gson.fromJson(ses.get("Events"), listType);
		for (SocialEvent event : events) {
			// The session id comes once per response, so it is copied onto every event before
			// saving.
			event.sessionId = sesId;
		}
		
		//deep truncate only happens when event list is refreshed.
		ActiveAndroid.deepTruncate(SocialEvent.class);
		ActiveAndroid.save(events);

		// Notify the view
		ContentProvider.notify(DashBoard.TileInfo.class, mTileInfo.widgetId);
		ContentProvider.notify(SocialEvent.class);
	}

	protected void validate(JsonObject jsonObj) throws Exception {
		// A false Success raises TileDataException carrying the full response text.
		boolean success = jsonObj.get("Success").getAsBoolean();
		if (!success) {
			throw new TileDataException("Event list fetch failed. " + jsonObj.toString());
		}
	}
}
