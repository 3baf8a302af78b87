/*
 * Ties the push library's authentication checks to SSO: the user name is the SSO user id, and a
 * user counts as alive only when that id is non-empty.
 */
package com.pelvatix.notifications.messaging;

import android.content.Context;
import android.text.TextUtils;

import com.pelvatix.pushed.api.AuthenticationAware;
import com.pelvatix.sso.SsoClient;

public class SsoAwareness extends AuthenticationAware {

	@Override
	public String getUserName(Context context) {
		return SsoClient.getUserId(context);
	}

	@Override
	public boolean isAlive(Context context) {
		boolean isAlive = true;
		if (TextUtils.isEmpty(SsoClient.getUserId(context))) {
			isAlive = false;
		}
		return isAlive;
	}

}
