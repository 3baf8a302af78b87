/*
 * Task unit that detects a change of signed-in user by comparing getUserId with a name kept in the
 * private preference file com.pelvatix.email.prefs. On a change it wipes the email database, resets
 * task run times, clears the web mail auth flag kept in the default preferences, and then records
 * the new user. Any failure becomes EmailSystemException 1282.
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
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.units.BaseTaskUnit;

public class EmailSessionTimedOutUnit extends BaseTaskUnit {

	private static final String CLASSTAG = EmailSessionTimedOutUnit.class
			.getSimpleName();

	@Override
	public synchronized void doWork(Context context, Uri taskUri,
			Bundle parameters) throws Exception {
		try {
			
			// On the very first run the current user is stored, so the comparison below matches
			// and no cleanup happens.
			if (EmailSessionTimedOutUnit
					.getPreviousEmailUserName(context) == null) {
				savePreviousEmailUsername(context,
						getUserId(context));
			}
			
			 String prevUserName = EmailSessionTimedOutUnit
					.getPreviousEmailUserName(context);
			 
			// a different user signed in: drop the cached mail data of the previous one
			if (prevUserName != null && !prevUserName.equals(getUserId(context))) {
				// Data is wiped before run times are reset and the auth flag is cleared, so the
				// next tasks start from an empty store.
				EmailDataContract.cleanEmailDatabase(context);
				
				TaskManager.resetAllRunTimes(context);
				
				SharedPreferences m_prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
				// Removing the flag makes EmailAuthenticationUnit.shouldDoWork return true, so the
				// new user is authenticated again.
				m_prefs.edit()
				.remove(
						"webmailauthpreferencekey")
				.commit();
				
				// The new name is saved last; if an earlier step throws, the names still differ on
				// the next run and the cleanup repeats.
				savePreviousEmailUsername(
						context, getUserId(context));
			}

		} catch (Exception e) {
			e.printStackTrace();
			Track.error("EMAIL, Email_Session_Timedout", e);
			throw new EmailSystemException(EmailConstants.ERROR_GENERAL_EXCP);
		}

	}

	/**
	 * This preference file is separate from the default preferences that hold the auth flag.
	 */
	private static void savePreviousEmailUsername(Context context,
			String Username) {

		SharedPreferences m_prefs = context.getSharedPreferences(
				"com.pelvatix.email.prefs",
				android.content.Context.MODE_PRIVATE);

		m_prefs.edit().putString("prevUsername",
				Username).commit();

	}

	private static String getPreviousEmailUserName(Context context) {
		SharedPreferences m_prefs = context.getSharedPreferences(
				"com.pelvatix.email.prefs",
				android.content.Context.MODE_PRIVATE);

		return m_prefs.getString(
				"prevUsername", null);
	}

}
