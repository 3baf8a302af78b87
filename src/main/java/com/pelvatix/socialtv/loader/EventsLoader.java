/*
 * Cursor loader for the social-event list. It first has EventManager sort the events, then reads
 * every SocialEvent row straight from the database, ordered by sortOrder ascending. The returned
 * cursor is tied to the loader's URI, so a change notification on that URI forces a reload.
 */
package com.pelvatix.socialtv.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.pelvatix.activeandroid.Cache;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.secondscreen.service.model.EventManager;
import com.pelvatix.secondscreen.service.model.SocialEvent;

public class EventsLoader extends CursorLoader {

	private Context context;
	private final Loader<Cursor>.ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

	public EventsLoader(Context context, Uri uriForQuery) {
		super(context);
		this.context = context;
		setUri(uriForQuery);
	}

	@Override
	public Cursor loadInBackground() {
		EventManager
				.sortEvents();

		String strSQL = new Select().from(SocialEvent.class).orderBy("sortOrder asc").toSql();

		Cursor cursor = Cache.openDatabase().rawQuery(strSQL, null);
		// Registering mObserver means a content change seen by this cursor makes the loader load
		// again.
		cursor.registerContentObserver(mObserver);
		cursor.setNotificationUri(context.getContentResolver(), getUri());
		return cursor;
	
		
	}
}
