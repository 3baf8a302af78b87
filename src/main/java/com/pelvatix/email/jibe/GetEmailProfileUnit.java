/*
 * Replaces the stored user profile with the one fetched from the server. shouldDoWork runs the
 * unit once CACHE_EMAIL_PROFILE_INTERVAL has passed, and at any time when no profile is stored or
 * its userId is empty. IO failures become EmailSystemException 1281 and any other failure 1282.
 */
package com.pelvatix.email.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.email.EmailConstants;
import com.pelvatix.email.exception.EmailException;
import com.pelvatix.email.exception.EmailSystemException;
import com.pelvatix.email.model.EmailUserProfile;
import com.pelvatix.email.util.EmailServices;
import com.pelvatix.jibe.units.BaseTaskUnit;

import java.io.IOException;

public class GetEmailProfileUnit extends BaseTaskUnit {

	private static final String CLASSTAG = GetEmailProfileUnit.class.getSimpleName();

	@Override
	public synchronized void doWork(final Context context, final Uri intentUri, final Bundle returnBundle) throws EmailException {

		try {
			// The fetch runs before the delete, so a failed fetch keeps the stored profile
			// until a later run succeeds.
			EmailUserProfile profile = EmailServices.fetchProfileFromServer(context);
			new Delete().from(EmailUserProfile.class).execute();
			profile.save();

		} catch(IOException e) {
			e.printStackTrace();
			throw new EmailSystemException(EmailConstants.ERROR_IO_EXCP);
		} catch(Exception e) {
			e.printStackTrace();
			throw new EmailSystemException(EmailConstants.ERROR_GENERAL_EXCP);
		}
	}

	private boolean profileFetchRequired(Context context) {

		EmailUserProfile profile = new Select().from(EmailUserProfile.class).executeSingle();

		return (profile == null || TextUtils.isEmpty(profile.userId));
	}

	@Override
	public boolean shouldDoWork(final Context context, final Uri intentUri, final Bundle returnBundle, final Long millisSinceLastRun)
	throws Exception {

		// Equivalent to interval-elapsed OR profileFetchRequired; the profile table is queried
		// only when the interval has not yet passed.
		return (millisSinceLastRun > EmailConstants.CACHE_EMAIL_PROFILE_INTERVAL) ? 
				true : profileFetchRequired(context);
	}
}
