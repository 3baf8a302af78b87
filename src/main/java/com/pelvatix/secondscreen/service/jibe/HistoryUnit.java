/*
 * Replaces the stored message history of the event in the task URI, kept as AtEvent rows, with the
 * full history from IAMAT. Past events are fetched once and marked with pastHistoryRetrieved; live
 * and future events refetch on every run. fetchHistory downloads everything up to Long.MAX_VALUE,
 * then deletes the event's rows and saves the new ones in one transaction. save converts each
 * item, stores the rows in one batch and notifies observers keyed by event id.
 */
package com.pelvatix.secondscreen.service.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.secondscreen.SecondScreenConfig;
import com.pelvatix.secondscreen.service.model.AtEvent;
import com.pelvatix.secondscreen.service.model.SocialEvent;

import java.util.ArrayList;
import java.util.List;

//TODO sync call for '/utils/time/sync' must be initiated during the connection

public class HistoryUnit extends BaseUnit {

	/**
	 * Set by doWork and read by save to label each row. Calling fetchHistory without doWork leaves
	 * the rows tagged with this field's event, not the parameter's.
	 */
	SocialEvent event;

	@Override
	public void doWork(Context context, Uri uri, Bundle extras) throws Exception {
		event = parseUri(uri);

		if (event.isPastEvent()) {
			//if fetched atleast once, don't bother again
			if (!event.pastHistoryRetrieved) {
				fetchHistory(event);
				// The flag is set only after fetchHistory returns, so a failed fetch of a past
				// event is retried next time.
				event.pastHistoryRetrieved = true;
				event.save();
			}

		} else {
			fetchHistory(event);
		}
	}

	public void fetchHistory(SocialEvent event) throws Exception {
		// TODO possibility to check latest history time. check event sent here. Version number?
		long time = System.currentTimeMillis();

		//each time fetch all old and new messages, up to Long.MAX_VALUE
		String historyUrl =  String.format(event.socketUrl + SecondScreenConfig.IAMAT_API_HISTORY
				+ Long.MAX_VALUE, event.eventId); ///webhost/foo/abcdefgh/history/till/1323098928346

		JsonObject jo = getJson(historyUrl, true);
		JsonArray atevents = jo.getAsJsonArray("history");

		//truncate and store in one transaction
		ActiveAndroid.beginTransaction();
		try {
			new Delete().from(AtEvent.class).where("eventId = ?", event.eventId).execute();
			save(atevents);
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	private void save(JsonArray histJa) {

		List<AtEvent> atEvents = new ArrayList<AtEvent>(histJa.size());
		for (int i = 0; i < histJa.size(); i++) {
			JsonObject item = histJa.get(i).getAsJsonObject();
			AtEvent atEvent = new AtEvent();
			atEvent.eventId = event.eventId;
			// Each item must carry id, time and event. A missing one throws and aborts the whole
			// save, and the delete before it is rolled back.
			atEvent.historyId = item.get("id").getAsString();
			atEvent.time = item.get("time").getAsLong();
			atEvent.type = item.get("event").getAsString();
			JsonElement dataEl = item.get("data");
			// When data is absent or JSON null, atId, subType and data stay unset on the row.
			if (dataEl != null && !dataEl.isJsonNull()) {
				JsonObject data = item.get("data").getAsJsonObject();
				if (data.get("id") != null) {
					atEvent.atId = data.get("id").getAsString();
				}
				if (data.has("type")) {
					atEvent.subType = data.get("type").getAsString();
				}
				atEvent.data = data;
			}
			atEvents.add(atEvent);
		}

		ActiveAndroid.save(atEvents);
		AtEvent.notifyType(atEvents);

		ContentProvider.notify(AtEvent.class, event.eventId);
	}
}
