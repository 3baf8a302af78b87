/*
 * Loads the messages of one folder from the local cache database as a Cursor, joining each message
 * to its sender's address row and, where one exists, a contact's display name. The constructor
 * stores the folder and a notification Uri. loadInBackground builds the SQL, runs it, and wires
 * the cursor so that a change notified on that Uri makes the loader reload.
 */
package com.pelvatix.email.ui.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.pelvatix.activeandroid.Cache;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.email.model.AddressInfo;
import com.pelvatix.email.model.Email;
import com.pelvatix.email.model.EmailAction;
import com.pelvatix.email.model.EmailOutbox;
import com.pelvatix.thebe.addressbook.model.ContactInfo;

public class EmailCursorLoader extends CursorLoader {
	/**
	 * Created once per loader and registered on every cursor it returns, so any content change
	 * reported to a cursor forces a fresh load.
	 */
	private final ForceLoadContentObserver mObserver;
	private Context context;
	private String folderId;

	public EmailCursorLoader(Context context, String folderId, Uri uri) {
		super(context);
		mObserver = new ForceLoadContentObserver();
		this.context = context;
		this.folderId = folderId;
		// The Uri is only used as the cursor's notification Uri; the query itself never goes
		// through a ContentResolver.
		setUri(uri);
	}

	@Override
	public Cursor loadInBackground() {
		String query = null;
		// Only the folder id "Outbox" reads from the EmailOutbox table; folderId must not be null
		// because equals is called on it.
		if (folderId.equals("Outbox")) {
			// The left join on actions with "c.actionType is null" keeps only messages that have
			// no action row of type 1 or 3 for the same mailId and folderId. The escaped id is
			// quoted, so O'Brien becomes 'O''Brien'.
			query = new Select("a.*, b.*, c.actionType, d.display_name").distinct()
	                .from(EmailOutbox.class)
	                .as("a")
	                .join(AddressInfo.class)
	                .as("b")
	                .on("a.sender = b._id")
	                .leftJoin(EmailAction.class)
	                .as("c")
	                .on("(a.mailId = c.mailId and a.folderId = c.folderId and (c.actionType = 1 or c.actionType = 3))")
	        		.leftJoin(ContactInfo.class)
	        		.as("d")
	        		.on("b.address = d.email_address")
	                .where("(a.folderId = " + DatabaseUtils.sqlEscapeString(folderId) + ") and c.actionType is null")
	                .orderBy("a.date desc")
	        		.toSql();
		} else {
			// Same query as the outbox branch, read from the Email table instead.
			query = new Select("a.*, b.*, c.actionType, d.display_name").distinct()
					.from(Email.class)
					.as("a")
					.join(AddressInfo.class)
					.as("b")
					.on("a.sender = b._id")
					.leftJoin(EmailAction.class)
					.as("c")
					.on("(a.mailId = c.mailId and a.folderId = c.folderId and (c.actionType = 1 or c.actionType = 3))")
					.leftJoin(ContactInfo.class)
					.as("d")
					.on("b.address = d.email_address")
					.where("(a.folderId = " + DatabaseUtils.sqlEscapeString(folderId) + ") and c.actionType is null")
					.orderBy("a.date desc")
					.toSql();
		}
		SQLiteDatabase mCacheDb = Cache.openDatabase();
		// No selection arguments are passed because the folder id is already inlined and escaped
		// in the SQL.
		Cursor cursor = mCacheDb.rawQuery(query, null);
		
		cursor.registerContentObserver(mObserver);
		// Writers that notify this Uri through the ContentResolver reach the cursor, which then
		// triggers the observer registered above.
		cursor.setNotificationUri(context.getContentResolver(), this.getUri());

		return cursor;
	}
}
