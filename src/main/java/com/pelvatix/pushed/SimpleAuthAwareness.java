/*
 * Lets AppServerAgent requests run without a login: the login check always passes and every
 * request names the same user.
 */
package com.pelvatix.pushed;

import android.content.Context;

import com.pelvatix.pushed.api.AuthenticationAware;

/**
 * An authentication aware class that is set to return a fixed username
 * and is always alive.
 *
 */
public class SimpleAuthAwareness extends AuthenticationAware {
	
	@Override
	public boolean isAlive(Context context) {		
		return true;
	}

	@Override
	public String getUserName(Context context) {
		String userName = "sampleuser";
		return userName;
	}

}
