/*
 * Debug logging with String.format arguments.
 */
package com.pelvatix.util;

import android.util.Log;

public final class Logger {

    private static final String TAG = "oxygen";

    private Logger() {
    }

    public static void log(String format, Object... args) {
        // With no arguments the format is logged as it is, so a lone "%" in a plain message is
        // never parsed.
        Log.d(TAG, args.length == 0 ? format : String.format(format, args));
    }
}
