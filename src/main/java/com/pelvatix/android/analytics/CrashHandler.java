/*
 * Installs itself as the process-wide uncaught exception handler and keeps the handler it
 * replaced. On a crash it logs the trace, starts a separate thread to report the throwable through
 * Track.crash, waits a fixed time for that report, and then hands the crash to the previous
 * handler so the default termination still happens.
 */
package com.pelvatix.android.analytics;

import android.util.Log;

class CrashHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler mDefaultHandler;
	private static final long SAVE_WAIT = 3000;

	/**
	 * Building an instance is enough to install it; the earlier default is captured first so it
	 * can be chained to later.
	 */
	public CrashHandler() {
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread t, Throwable ex) {
		// Catching Throwable here means a failure in logging, reporting or the wait cannot stop
		// the crash from reaching the previous handler.
		try {
			Log.e(Helper.TAG, "Caught application crash: " + Log.getStackTraceString(ex));
			saveError(ex);
			// Gives the reporting thread up to 3000 ms before the process is handed on to the
			// previous handler.
			Thread.sleep(SAVE_WAIT);
		} catch (Throwable e) {
			Log.e(Helper.TAG, "Analytics Error Reporting Failed:" + Log.getStackTraceString(e));
		}

		// With no earlier handler installed, the method simply returns after reporting.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(t, ex);
		}
	}

	/**
	 * Async save of the error.
	 */
	private void saveError(final Throwable ex) {
		new Thread() {
			@Override
			public void run() {
				try {
					Track.crash(ex);
				} catch (Exception e) {
					// if we can't record it, we'll just die with it
				}
			}
		}.start();
	}

}
