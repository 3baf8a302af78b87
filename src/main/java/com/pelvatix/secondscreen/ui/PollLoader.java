/*
 * Loads the newest stored poll event for one eventId and atId on a background thread, and loads it
 * again whenever poll event data changes. loadInBackground queries the newest row of any
 * POLL_EVENTS type. If that row is a "poll_sh_results" row, it returns the matching
 * "poll_final_response" row instead when one exists. It then registers a PollEventObserver on the
 * type observer URI. A change posts a message to handler, which calls onContentChanged so the
 * loader reloads.
 */
package com.pelvatix.secondscreen.ui;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.secondscreen.service.model.AtEvent;

public class PollLoader extends AsyncTaskLoader<AtEvent> {
	public static final String POLL_EVENTS[] = {"sh_poll", "poll_answered_response", 
												"poll_final_response", "poll_sh_results"};
	public static final String POLL_EVENTS_QUERY;
	
	Context context;
	String eventId = null;
	String atId = null;
	
    private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onContentChanged();
		}
	};
	private final PollEventObserver pollObserver = new PollEventObserver(handler);
	private final Loader<AtEvent>.ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
	static {
		// builds "(type ='a' OR type ='b' ...)" from POLL_EVENTS
		StringBuilder builder = new StringBuilder(200);
		builder.append("(");
		for(int i = 0; i < POLL_EVENTS.length; ++i) {
			// For the four types this yields "(type ='sh_poll' OR type ='poll_answered_response'
			// OR type ='poll_final_response' OR type ='poll_sh_results')", with no trailing OR.
			builder.append("type ='").append(POLL_EVENTS[i]).append("'");
			if (i < (POLL_EVENTS.length-1))
				builder.append(" OR ");
		}
	    builder.append(")");
	    POLL_EVENTS_QUERY = builder.toString();
	}
	
	public PollLoader(Context context, String eventId, String atId) {
		super(context);
		this.context = context;
		this.eventId = eventId;
		this.atId = atId;
		
		// Marks a pending change, so the first onStartLoading finds it through takeContentChanged
		// and calls forceLoad.
		onContentChanged();
	}

	@Override
	public AtEvent loadInBackground() {
    	AtEvent event = null;
		try {
			String selection = "eventId=? AND atId=? AND " + POLL_EVENTS_QUERY ;
			String selectionArgs[] = {eventId, atId};

			Uri uri = AtEvent.getTypeObserverUri("uionly", POLL_EVENTS);
			 // Sorting by time descending and taking a single row gives the newest event, or null
			 // when no row matches.
			 event = new Select().from(AtEvent.class).where(selection, eventId, atId)
										.orderBy("time desc").executeSingle(true);
				
			if (event != null && "poll_sh_results".equalsIgnoreCase(event.type)) {
				AtEvent final_result = new Select().from(AtEvent.class).
						where("eventId=? AND atId=? AND type=?", eventId, atId, "poll_final_response").
						executeSingle(true);
				if (final_result != null)
					event = final_result;
			}
			
			// This line is reached only when both queries succeed; an exception skips the observer
			// registration.
			context.getContentResolver().unregisterContentObserver(pollObserver);
			context.getContentResolver().registerContentObserver(uri, true, pollObserver);
		}
		catch (Exception ex) {
			Log.e("SecondScreen", "error occured in loadInBackground()");
		}
		
		// Null when no row matched or when a query threw.
		return event;
	}

	@Override
	protected void onStartLoading() {
		if (takeContentChanged()) {
			forceLoad();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		context.getContentResolver().unregisterContentObserver(pollObserver);
	}
	
	private class PollEventObserver extends ContentObserver {
		public PollEventObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			handler.sendEmptyMessage(0);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			handler.sendEmptyMessage(0);
		}
	}
}
