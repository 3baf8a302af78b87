/*
 * Keeps analytics events in one SQLite table until they are sent, and hands them back oldest first
 * for upload. save writes a batch in one transaction after handleLimit has checked the row count;
 * peek reads the oldest rows but stops at the first change of session; delete removes sent rows by
 * id. Each method fetches the database from the helper and stores it in the shared db field. The
 * helper builds the table from the column arrays and, on any version change, drops and recreates
 * it.
 */
package com.pelvatix.android.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Database simplification for events logging.  Just saves events and clears out on save to server.
 * Manages a single table for all events.
 */
public class SQLiteStore
{
	// database attributes
	private static final String DATABASE_NAME = "vzanalytics.db";
	/**
	 * Raising this number makes onUpgrade drop and recreate the table on the next open, losing
	 * every unsent event.
	 */
	private static final int DATABASE_VERSION = 11;

	// table attributes
	private static final String[] TABLES = {"events"};
	/**
	 * Column order fixes the cursor indexes peek reads: 0 id, 1 sesId, 2 sesdatetime, 3 pkgver, 4
	 * datetime, and so on up to 11 userid; reordering or inserting a column changes what those
	 * reads return.
	 */
	private static final String[][] TABLE_COLUMNS = {{"id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL", "sesId TEXT", "sesdatetime TEXT", "pkgver TEXT", "datetime long", "category TEXT", "action TEXT", "label TEXT", "labelvalue TEXT", "msg TEXT", "appid INTEGER", "userid TEXT"}};

	private SQLiteDatabase db;
	private DatabaseHelper dbHelper;
	private Context mContext = null;

	public SQLiteStore(Context context)
	{
		this.mContext = context;
		this.dbHelper = new DatabaseHelper(this.mContext);
	}

	public void save(ArrayList<Event> tmpEvents)
	{
		// Runs before the transaction opens, so an over-full table is emptied first and the new
		// batch becomes its only content.
		handleLimit();

		db = this.dbHelper.getWritableDatabase();
		try
		{
			db.beginTransaction();
			for (int i = 0; i < tmpEvents.size(); i++)
				save(tmpEvents.get(i));
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	public void save(Event evt)
	{
		db = this.dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("datetime", evt.mTimeStamp);
		values.put("sesId", evt.mSessionId);
		values.put("category", evt.mType.toString());
		values.put("label", evt.mLabel);
		values.put("labelvalue", evt.mValue);
		values.put("action", evt.mAction);
		values.put("sesdatetime", evt.mSessionStartTime);
		// appid is taken from Helper.APP_ID rather than from the event.
		values.put("appid", Helper.APP_ID);
		values.put("pkgver", evt.mPkgVersion);
		values.put("userid", evt.mUserId);

		// A null message is left unset, so the msg column stays NULL.
		if (evt.mMessage != null)
			values.put("msg", evt.mMessage);

		// SQLite table names are case-insensitive, so EVENTS matches the events table the helper
		// creates.
		db.insert("EVENTS", null, values);
	}

	public void handleLimit()
	{
		int eventsInDB = count();
		try
		{
			if (eventsInDB > Track.MAX_EVENTS_IN_DB)
			{
				db = this.dbHelper.getWritableDatabase();
				// Removes every row, not just the oldest: with a limit of 500 and 501 rows stored,
				// all 501 are deleted before the next batch is inserted.
				db.execSQL("delete from EVENTS");
				Helper.L.e(String.format("Purged analytics db as log is full (%d events).", eventsInDB));
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public int count()
	{
		int howManyEvents = 0;
		db = this.dbHelper.getReadableDatabase();
		Cursor cdata = db.rawQuery("SELECT COUNT(*) FROM EVENTS", null);
		try
		{
			// An empty result leaves the count at 0.
			if (cdata.moveToFirst())
				howManyEvents = cdata.getInt(0);
		}
		catch (Exception ex)
		{
			Helper.L.e("Error checking db limit.", ex);
		}
		finally
		{
			if (cdata != null)
				cdata.close();
		}

		return howManyEvents;
	}

	public ArrayList<Event> peekCrashesOrErrors(int howMany)
	{
		// try crashes first
		ArrayList<Event> crashEvents = peek("category='" + Event.TYPE_APP_ERROR + "' AND label='" + Event.LABEL_CRASH + "'", howMany);
		// Error-labelled events are read only when no crash-labelled one is stored.
		if (crashEvents.size() == 0)
			crashEvents = peek("category='" + Event.TYPE_APP_ERROR + "' AND label='" + Event.LABEL_ERROR + "'", howMany);

		return crashEvents;
	}

	/** peeks at the oldest howMany logs from the sqlite db (doesn't delete them) */
	public ArrayList<Event> peek(int howMany)
	{
		return peek(null, howMany);
	}

	private ArrayList<Event> peek(String query, int howMany)
	{
		ArrayList<Event> tmpList = new ArrayList<Event>(30);
		db = this.dbHelper.getReadableDatabase();
		// Rows come back in ascending id order, oldest first, capped at howMany; a null query
		// selects every category.
		Cursor cdata = db.query("EVENTS", null, query, null, null, null, "id", Integer.toString(howMany));
		try
		{
			if (cdata.moveToFirst())
			{
				String sessionId = cdata.getString(1);
				while (!cdata.isAfterLast())
				{
					// The first row's session fixes the batch, so the result can be shorter than
					// howMany; for example, with ids 1 to 3 in session A, id 4 in session B and
					// howMany 10, three events are returned.
					if (!sessionId.equals(cdata.getString(1)))
						break; // get events from subsequent sessions later.

					// Arguments are the category, label and action columns, in that order.
					Event evt = new Event(cdata.getString(5), cdata.getString(7), cdata.getString(6));
					evt.mTimeStamp = cdata.getLong(4);
					evt.mSessionId = sessionId;
					evt.mValue = cdata.getString(8);
					evt.mMessage = cdata.getString(9);
					evt.mSessionStartTime = cdata.getString(2);
					evt.mPkgVersion = cdata.getString(3);
					evt.mId = cdata.getInt(0);
					evt.mAppId = cdata.getInt(10);
					evt.mUserId = cdata.getString(11);
					tmpList.add(evt);
					cdata.moveToNext();
				}
			}
		}
		catch (Exception ex)
		{
			// A read error is logged, and whatever events were built so far are returned.
			Helper.L.e("Error peeking at db logs.", ex);
		}
		finally
		{
			if (cdata != null)
				cdata.close();
		}
		return tmpList;
	}

	/** deletes the list oF eventsToDelete from analytics db */
	public void delete(ArrayList<Event> eventsToDelete)
	{
		db = this.dbHelper.getWritableDatabase();
		try
		{
			db.beginTransaction();
			for (int i = 0; i < eventsToDelete.size(); i++)
				db.delete("EVENTS", "id=" + eventsToDelete.get(i).mId, null);
			db.setTransactionSuccessful();
		}
		finally
		{
			db.endTransaction();
		}
	}

	public void delete(Event evtToDelete)
	{
		db = this.dbHelper.getWritableDatabase();
		db.delete(TABLES[0], "id=" + evtToDelete.mId, null);
	}

	public void close()
	{
		// getWritableDatabase reopens the database if it was closed, and the result is then
		// closed.
		if (this.dbHelper != null)
			this.dbHelper.getWritableDatabase().close();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
	{

		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			StringBuilder sbCreateDB = new StringBuilder();
			// Builds one create statement per table, for example create table events (id INTEGER
			// PRIMARY KEY ..., sesId TEXT, ..., userid TEXT), and resets the builder for the next
			// table.
			for (int t = 0; t < TABLES.length; t++)
			{
				for (int c = 0; c < TABLE_COLUMNS[t].length; c++)
				{
					if (c == 0)
						sbCreateDB.append("create table " + TABLES[t].toString() + " (");
					sbCreateDB.append(TABLE_COLUMNS[t][c]);
					if (c == TABLE_COLUMNS[t].length - 1)
						sbCreateDB.append(")");
					else
						sbCreateDB.append(",");
				}
				db.execSQL(sbCreateDB.toString());
				sbCreateDB.setLength(0);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			for (int t = 0; t < TABLES.length; t++)
				db.execSQL("DROP TABLE IF EXISTS " + TABLES[t]);
			onCreate(db);
		}
	}
}
