package com.pelvatix.util.collections;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Support class to implement functional programming techniques for Android Cursor wrapping
 *
 *
 */
public class CursorConverter {

    /**
     * Converts a cursor to an iterable for the traditional external iterator implementation
     *
     * @param data
     * @param func
     * @param <T>
     * @param <C>
     * @param <X>
     * @return
     */
    public static <T, C extends Cursor, X extends Function<ContentValues, T>> Iterable<T> asIterable(C data, X func) {
        // The list is sized from the row count, and rows are read from the current cursor position
        // onward, so a cursor already moved past the start yields only the remaining rows.
        ArrayList<T> result = new ArrayList<T>(data.getCount());
        ContentValues vals = new ContentValues();

        while ( data.moveToNext() ) {
            // One ContentValues is reused for every row, so the function must copy what it needs
            // before returning.
            DatabaseUtils.cursorRowToContentValues(data, vals);
            result.add(func.apply(vals));
            // Clearing keeps columns of one row from carrying into the next.
            vals.clear();
        }

        return result;
    }

    /**
     * Imports the cursor contents as list and applies the given function on each cursor row
     *
     * @param data
     * @param func
     * @param <T>
     * @param <C>
     * @param <X>
     * @return
     */
    public static <T, C extends Cursor, X extends Function<ContentValues, T>> List<T> asList(C data, X func) {
        // Rows are read from the cursor's current position to the end; the cursor is left after
        // the last row.
        ArrayList<T> result = new ArrayList<T>(data.getCount());
        ContentValues vals = new ContentValues();

        while ( data.moveToNext() ) {
            DatabaseUtils.cursorRowToContentValues(data, vals);
            result.add(func.apply(vals));
            // The shared ContentValues is emptied after each row, so any reference the function
            // kept ends up empty.
            vals.clear();
        }

        return result;
    }

    /**
     * Obtains a new object from the cursor given a position
     *
     * @param data
     * @param func
     * @param position
     * @param <T>
     * @param <C>
     * @param <X>
     * @return
     */
    public static <T, C extends Cursor, X extends Function<ContentValues, T>> T from(C data, X func, Integer position) {
        // The result of the move is ignored; an out-of-range position leaves the cursor off a row
        // before the row is read.
        data.moveToPosition(position);
        ContentValues vals = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(data, vals);
        return func.apply(vals);
    }



}
