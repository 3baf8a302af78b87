package com.pelvatix.util;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A Singleton that provides static access to a "session context".
 * A session context is application defined state that represents
 * the current user and general application state.
 */
public class AppSessionManager {

	/**
	 * The context is not used; only the session value is stored, replacing any earlier one.
	 */
	public static <T extends AppSession> void configure(Context context, T value) {
		reference.set(value);
	}
	
	public static boolean isConfigured() {
		return reference.get() != null;
	}
	
	/**
	 * Throws until configure has stored a session.
	 */
	public static AppSession getInstance() {
		AppSession session = reference.get();
		if (session == null) {
			throw new RuntimeException("No AppSession instance configured");
		}
		return session;
	}

	private static final AtomicReference<AppSession> reference = new AtomicReference<AppSession>(null);

}
