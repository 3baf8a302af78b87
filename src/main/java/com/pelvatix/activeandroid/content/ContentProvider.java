/*
 * Content provider over the ORM's tables, declared in the manifest with the app's package name as
 * authority. createUri() builds content://<package>/<table>[/<id>] for a model class, and works as
 * soon as ActiveAndroid.initialize has run; notify() tells the observers of such a URI that its
 * table changed. The provider only reads (the app writes through the models), from the table
 * named by the first path segment; a further segment is ignored (the selection carries the
 * filter). Cursors watch the table URI, so both notify(type) and notify(type, id) reach them.
 */
package com.pelvatix.activeandroid.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelvatix.activeandroid.Cache;
import com.pelvatix.activeandroid.Model;

public class ContentProvider extends android.content.ContentProvider {

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = uri.getPathSegments().get(0);
		Cursor cursor = Cache.openDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), tableUri(table));
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	public static Uri createUri(Class<? extends Model> type) {
		return createUri(type, null);
	}

	/** The table URI, with id (any string) appended as a path segment when not null. */
	public static Uri createUri(Class<? extends Model> type, String id) {
		Uri uri = tableUri(Cache.getTableInfo(type).getTableName());
		return id == null ? uri : uri.buildUpon().appendPath(id).build();
	}

	public static void notify(Class<? extends Model> type) {
		notify(type, null);
	}

	public static void notify(Class<? extends Model> type, String id) {
		Cache.getContext().getContentResolver().notifyChange(createUri(type, id), null);
	}

	private static Uri tableUri(String table) {
		return new Uri.Builder().scheme("content").authority(Cache.getContext().getPackageName())
				.appendPath(table).build();
	}
}
