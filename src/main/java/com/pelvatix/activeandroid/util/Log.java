/*
 * The ORM's log: info messages go to android.util.Log only when logging was enabled through
 * ActiveAndroid.initialize.
 */
package com.pelvatix.activeandroid.util;

public final class Log {

	private static volatile boolean sEnabled;

	private Log() {
	}

	public static void setEnabled(boolean enabled) {
		sEnabled = enabled;
	}

	public static void i(String tag, String msg) {
		if (sEnabled) {
			android.util.Log.i(tag, msg);
		}
	}
}
