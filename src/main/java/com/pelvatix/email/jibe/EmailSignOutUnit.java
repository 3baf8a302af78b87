/*
 * Task unit for sign-out that empties the email database and removes the web mail auth flag from
 * the default preferences, wrapping any failure as EmailSystemException 1282.
 */
package com.pelvatix.email.jibe;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.EmailConstants;
import com.pelvatix.email.data.EmailDataContract;
import com.pelvatix.email.exception.EmailSystemException;
import com.pelvatix.jibe.units.BaseTaskUnit;

public class EmailSignOutUnit extends BaseTaskUnit {

	private static final String CLASSTAG = EmailSignOutUnit.class
			.getSimpleName();

	@Override
	public synchronized void doWork(Context context, Uri taskUri,
			Bundle parameters) throws Exception {
		try {
			//Clean the email database
			EmailDataContract.cleanEmailDatabase(context);
			
			//reset preference
			SharedPreferences m_prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
				// Without the flag, the next EmailAuthenticationUnit run authenticates again
				// instead of trusting a cached success.
				m_prefs.edit()
				.remove(
						"webmailauthpreferencekey")
				.commit();

		} catch (Exception e) {
			e.printStackTrace();
			Track.error("EMAIL, Email_Signout", e);
			// prevUsername in com.pelvatix.email.prefs is left alone, so EmailSessionTimedOutUnit
			// still compares against the user who signed out.
			throw new EmailSystemException(EmailConstants.ERROR_GENERAL_EXCP);
		}

	}

}
