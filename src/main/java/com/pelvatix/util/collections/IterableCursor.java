/*
 * Exposes the rows of a Cursor as an Iterable of ContentValues, copying one row per next() call.
 * Iterators move the wrapped cursor itself, so they start from its current position and share it.
 */
package com.pelvatix.util.collections;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.Iterator;

/**
 *
 * Iterable implementation of the Cursor wrapper
 *
 *
 */
public class IterableCursor implements Iterable<ContentValues> {

    final Cursor cursor;
    IterableCursor(Cursor c) {
        cursor=c;
    }

    /**
     *
     * Provides Iterator for standard iterator interface
     *
     * @return
     */
    public Iterator<ContentValues> iterator() {

        // One ContentValues is reused for all rows, so each next() overwrites the object it
        // returned before.
        final ContentValues values = new ContentValues();

        Iterator<ContentValues> result = new  Iterator<ContentValues>() {

            @Override
            public boolean hasNext() {
                // Position -1 with 2 rows gives 0 < 2, true; at position 1, 2 < 2 ends iteration.
                return cursor.getPosition() + 1 < cursor.getCount();
            }

            @Override
            public ContentValues next() {
                cursor.moveToNext();
                values.clear();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                return values;
            }

            @Override
            public void remove() {
                // do nothing;
            }
        };

        return result;
    }
}
