/*
 * Cursor loader that returns every stored TrendingShow row, highest intPercentage first, queried
 * directly from the database and reloaded when its URI is notified.
 */
package com.pelvatix.socialtv.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.pelvatix.activeandroid.Cache;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.socialtv.model.TrendingShow;

public class TrendingLoader extends CursorLoader {

	private Context context;
	private final Loader<Cursor>.ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

	public TrendingLoader(Context context, Uri uriForQuery) {
		super(context);
		this.context = context;
		setUri(uriForQuery);
	}

	@Override
	public Cursor loadInBackground() {

		String strSQL = new Select().from(TrendingShow.class).orderBy("intPercentage desc").toSql();

		Cursor cursor = Cache.openDatabase().rawQuery(strSQL, null);
		cursor.registerContentObserver(mObserver);
		// Only changes notified on this URI reach mObserver and trigger a new load.
		cursor.setNotificationUri(context.getContentResolver(), getUri());
		return cursor;
	
		
	}
}
