/*
 * Loads search results from the EmailSearch table as a Cursor, newest first, each row joined to
 * its sender's address and an optional contact name. A filter type read from the construction
 * bundle chooses which WHERE clause is used. Change notifications on the given Uri force a reload.
 */
package com.pelvatix.email.ui.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;

import com.pelvatix.activeandroid.Cache;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.email.EmailConstants;
import com.pelvatix.email.model.AddressInfo;
import com.pelvatix.email.model.EmailSearch;
import com.pelvatix.thebe.addressbook.model.ContactInfo;

public class SearchCursorLoader extends CursorLoader {
	private final ForceLoadContentObserver mObserver;
	private Context context;
	/**
	 * These defaults apply only when no bundle is given.
	 */
	private String searchString = "";
	private int searchFilterType = EmailConstants.SEARCH_FILTER_FROM;

	public SearchCursorLoader(Context context, Uri uri, Bundle bundle) {
		super(context);
		mObserver = new ForceLoadContentObserver();
		this.context = context;
		setUri(uri);
		// A non-null bundle replaces both defaults with whatever it holds under these two keys.
		if (bundle != null) {
			searchString = bundle.getString("SEARCH_STRING");
			searchFilterType = bundle.getInt("SEARCH_FILTER");
		}
	}

	@Override
	public Cursor loadInBackground() {
		String query = null;
		// Quoted LIKE pattern with the search text escaped
		String pattern = DatabaseUtils.sqlEscapeString("%" + searchString + "%");
		
		switch(searchFilterType) {
		case EmailConstants.SEARCH_FILTER_FROM:
			// Matches the sender's address or personal name, or the joined contact's email or
			// display name. Because the contact join is a left join, rows with no contact can
			// still match on the address columns.
			query = new Select("a.*, b.*, d.display_name").distinct()
	                .from(EmailSearch.class)
	                .as("a")
	                .join(AddressInfo.class)
	                .as("b")
	                .on("a.sender = b._id")
	        		.leftJoin(ContactInfo.class)
	        		.as("d")
	        		.on("b.address = d.email_address")
	                .where("(b.address LIKE " + pattern + " or b.personal LIKE " + pattern + " or d.email_address LIKE "
	                		+ pattern + " or d.display_name LIKE " + pattern + ")")
	                .orderBy("a.date desc")
	        		.toSql();
			break;
		case EmailConstants.SEARCH_FILTER_SUBJECT:
			// Matches the subject only.
			query = new Select("a.*, b.*, d.display_name").distinct()
					.from(EmailSearch.class)
					.as("a")
					.join(AddressInfo.class)
					.as("b")
					.on("a.sender = b._id")
					.leftJoin(ContactInfo.class)
					.as("d")
					.on("b.address = d.email_address")
					.where("a.subject LIKE " + pattern)
					.orderBy("a.date desc")
					.toSql();
			break;
		case EmailConstants.SEARCH_FILTER_ALL:
			// There is no WHERE clause, so every EmailSearch row that has a sender address is
			// returned.
			query = new Select("a.*, b.*, d.display_name").distinct()
					.from(EmailSearch.class)
					.as("a")
					.join(AddressInfo.class)
					.as("b")
					.on("a.sender = b._id")
					.leftJoin(ContactInfo.class)
					.as("d")
					.on("b.address = d.email_address")
					.orderBy("a.date desc")
					.toSql();
			break;
		}
		
		SQLiteDatabase mCacheDb = Cache.openDatabase();
		Cursor cursor = mCacheDb.rawQuery(query, null);
		
		// The cursor is wired for reload the same way as in the other loaders.
		cursor.registerContentObserver(mObserver);
		cursor.setNotificationUri(context.getContentResolver(), this.getUri());

		return cursor;
	}
}
