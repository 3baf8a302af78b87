/*
 * Shared names for the app's content provider and database: the authority, database file name,
 * table and view names, and the timestamp columns and URI.
 */
package com.pelvatix.thebe.data;

import android.net.Uri;

/**
 * Data contract/Interface. 
 */
public class AppDataContract {

    /**
     * TIMESTAMP_CONTENT_URI is built from this value, so any change moves that URI too.
     */
    public static final String AUTHORITY = "com.pelvatix.thebe";

    public static final String DB_NAME = "myfios.db";

    /**
     * TimeStamp columns
     */
    public static final class TimeStampColumns {
        /**
         * Column names for the timestamp table, used with the timestamp URI.
         */
        public static String ID = "_id";      
        public static String UID = "uid";
        public static String TIME = "time";
    };

    /**
     * URIs
     */
    public static final Uri TIMESTAMP_CONTENT_URI = Uri.parse("content://" + AppDataContract.AUTHORITY + "/timestamp");

    public static final String TABLE_NAV_GROUP = "navgroup";
	public static final String TABLE_NAV_ITEM = "navitem";
	public static final String TABLE_TIME_STAMP = "timestamp";
	
	public static final String VIEW_NAV = "navview";
}
