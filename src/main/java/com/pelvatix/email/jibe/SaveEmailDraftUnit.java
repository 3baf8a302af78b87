/*
 * Builds an outbox message from the URI, sets its sender to the profile's default from-address
 * with an empty display name, saves it in folder "Outbox", and queues a save action for it.
 * Observers of the EmailAction URI are then notified, and any failure becomes EmailException.
 */
package com.pelvatix.email.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.exception.EmailException;
import com.pelvatix.email.model.AddressInfo;
import com.pelvatix.email.model.EmailAction;
import com.pelvatix.email.model.EmailOutbox;
import com.pelvatix.email.model.EmailUserProfile;
import com.pelvatix.jibe.units.BaseTaskUnit;

public class SaveEmailDraftUnit extends BaseTaskUnit {

	@Override
	public synchronized void doWork(Context context, Uri intentUri, Bundle returnBundle) throws Exception {

		try {

			EmailUserProfile uProfile = EmailUserProfile.getInstance(context);
			EmailOutbox email = new EmailOutbox(intentUri, true);
			email.sender = new AddressInfo(uProfile.defFromAddress, "");    			
			// Set before both the save and markEmailForSave, so the stored row and the queued
			// action share the folder "Outbox".
			email.folderId = "Outbox";
			new EmailOutbox().saveEmail(email);
			EmailAction.markEmailForSave(context, email.mailId, email.folderId);
			context.getContentResolver().notifyChange(ContentProvider.createUri(EmailAction.class, null), null);

		} catch (Exception e) {
			e.printStackTrace();
			Track.error("EMAIL, Email_Save_Email", e);
			throw new EmailException();
		}
	}
}
