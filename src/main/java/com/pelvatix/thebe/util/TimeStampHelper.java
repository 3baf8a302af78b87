package com.pelvatix.thebe.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelvatix.thebe.data.AppDataContract;

/**
 * This code is used to save last refresh time stamp and validate if it
 * expired.
 */
public class TimeStampHelper {

  /**
   * update the specified time stamp
   * @param ctx the context
   * @param uid the id for the timer, e.g settings, banner, or list add id here.
   */
  static public void putTimeStamp(Context ctx, String uid) {
    Cursor cursor = null;
    long currTime = System.currentTimeMillis();
    String selection = AppDataContract.TimeStampColumns.UID + "= ?";
    // Reading and writing use the same UID selection, so each uid keeps at most one row written
    // through here.
    String[] selectionArgs = new String[] { String.valueOf(uid) };

    try {
      cursor = ctx.getContentResolver().query(
          AppDataContract.TIMESTAMP_CONTENT_URI, null, selection, selectionArgs, null);

      ContentValues values = new ContentValues();
      values.put(AppDataContract.TimeStampColumns.UID, uid);
      // Time is stored as a string of epoch milliseconds and parsed back in isExpired.
      values.put(AppDataContract.TimeStampColumns.TIME, String.valueOf(currTime));

      // An existing row for the uid is updated, otherwise a new row is inserted; this
      // query-then-write is not atomic.
      if (cursor.getCount() > 0) {
        ctx.getContentResolver().update(AppDataContract.TIMESTAMP_CONTENT_URI,
            values, selection, selectionArgs);
      } else {
        ctx.getContentResolver().insert(AppDataContract.TIMESTAMP_CONTENT_URI,
            values);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * check if refresh timer expired
   * @param ctx the context
   * @param uid the id for the timer, e.g settings, banner, or list add id here.
   * @param expTime expiration time in milli-second, if last sync time past for this period of time, return true
   * @return true if expired; otherwise, return false
   */
  public static boolean isExpired(final Context ctx, final String uid,
      final long expTime) {
    Cursor cursor = null;
    long currTime = System.currentTimeMillis();
    String selection = AppDataContract.TimeStampColumns.UID + "= ?";
    String[] selectionArgs = new String[] { String.valueOf(uid) };
    try {
      cursor = ctx.getContentResolver().query(
          AppDataContract.TIMESTAMP_CONTENT_URI, null, selection, selectionArgs, null);

      // With no row for the uid the method falls through and reports expired.
      if (cursor.getCount() > 0) {
        cursor.moveToFirst();
        String dbTime = cursor.getString(cursor
            .getColumnIndex(AppDataContract.TimeStampColumns.TIME));
        long lastTime = Long.parseLong(dbTime);
        // Expiry is strict: e.g. saved at 1000, now 61000, expTime 60000 gives 60000, not greater,
        // so not expired.
        if (currTime - lastTime > expTime) {
          return true;
        } else {
          return false;
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return true;
  }
}
