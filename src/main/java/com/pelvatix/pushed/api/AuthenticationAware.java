package com.pelvatix.pushed.api;

import android.content.Context;

/**
 * Authentication class which indicates whether a user is logged
 * in or not.
 * 
 */
public abstract class AuthenticationAware {

	/**
	 * Determines whether or not the provided user is logged in/authenticated
	 * and able to perform a request against the application server.
	 * 
	 * @param context the application or activity context.
	 * @return true if the user has valid credentials and is logged in/authed.
	 */
	public abstract boolean isAlive(Context context);
	
	/**
	 * Retrieves the current user name for the client.
	 * 
	 * @param context the application or activity context.
	 * @return the user's basic authentication username.
	 */
	public abstract String getUserName(Context context);
}
