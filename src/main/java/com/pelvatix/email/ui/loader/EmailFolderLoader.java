/*
 * Loads the folder list from the cache database as a Cursor and reloads whenever the notification
 * Uri is changed. Folders that have an action row with mailId 'DummyMailId' and type 6 are left
 * out.
 */
package com.pelvatix.email.ui.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.pelvatix.activeandroid.Cache;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.email.model.EmailAction;
import com.pelvatix.email.model.EmailFolder;

public class EmailFolderLoader extends CursorLoader {
	private final ForceLoadContentObserver mObserver;
	private Context context;

	public EmailFolderLoader(Context context, Uri uri) {
		super(context);
		mObserver = new ForceLoadContentObserver();
		this.context = context;
		setUri(uri);
	}

	@Override
	public Cursor loadInBackground() {
		// Folders are sorted by sys descending first; folders with equal sys are then sorted by
		// sortOrder ascending.
		String query = new Select("a.*")
				.from(EmailFolder.class)
				.as("a")
				.leftJoin(EmailAction.class)
				.as("b")
				.on("(a.folderId = b.folderId and b.mailId = 'DummyMailId' and b.actionType = 6)")
		        .where("b.actionType is null")
		        .orderBy("a.sys desc")
		        .orderBy("a.sortOrder asc")
				.toSql();
		SQLiteDatabase mCacheDb = Cache.openDatabase();
		Cursor cursor = mCacheDb.rawQuery(query, null);
		
		// The observer and notification Uri are wired as in the other loaders, so a notify on the
		// Uri reloads the folder list.
		cursor.registerContentObserver(mObserver);
		cursor.setNotificationUri(context.getContentResolver(), this.getUri());

		return cursor;
	}
}
