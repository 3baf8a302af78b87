/*
 * Task unit that records a request to add a mail folder as a pending EmailAction and then notifies
 * observers of the EmailAction table; it does no network work itself.
 */
package com.pelvatix.email.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.exception.EmailException;
import com.pelvatix.email.model.EmailAction;
import com.pelvatix.jibe.units.BaseTaskUnit;

public class AddEmailFolderUnit extends BaseTaskUnit {

	private static final String CLASSTAG = AddEmailFolderUnit.class
			.getSimpleName();

	@Override
	public synchronized void doWork(Context context, Uri taskUri,
			Bundle parameters) throws EmailException {
		try {

			// The value read under ARG_FOLDER_NAME is passed on as the folder id, and it is null
			// when the URI lacks it.
			String folderId = taskUri
					.getQueryParameter(EmailTaskContract.ARG_FOLDER_NAME);

			EmailAction.markFolderForAdd(context, folderId);

			// The notification wakes observers of the EmailAction URI; an EmailActionObserver
			// registered there would request TASK_SYNC_EMAILS.
			context.getContentResolver().notifyChange(
					ContentProvider.createUri(EmailAction.class, null), null);

		} catch (Exception e) {
			e.printStackTrace();
			Track.error("EMAIL, Email_Add_Email_Folder", e);
			// Any failure becomes a plain EmailException with the default code; the original cause
			// is only printed and tracked.
			throw new EmailException();
		}
	}
}
