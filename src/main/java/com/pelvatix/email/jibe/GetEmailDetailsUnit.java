/*
 * Loads a message's full detail and marks it read, using the EmailSearch table when event_source
 * is "SEARCH" and the Email table otherwise. The detail is fetched from the server only when it is
 * not cached. The row is saved only when the detail was fetched or the unread flag was cleared,
 * and after a save GetEmailFoldersUnit's last-run time is reset. IO failures become
 * EmailSystemException 1281 and any other failure 1282.
 */
package com.pelvatix.email.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.EmailConstants;
import com.pelvatix.email.exception.EmailException;
import com.pelvatix.email.exception.EmailSystemException;
import com.pelvatix.email.model.Email;
import com.pelvatix.email.model.EmailSearch;
import com.pelvatix.email.util.EmailServices;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.units.BaseTaskUnit;

import java.io.IOException;

public class GetEmailDetailsUnit extends BaseTaskUnit {

	private static final String CLASSTAG = GetEmailDetailsUnit.class.getSimpleName();

	@Override
	public synchronized void doWork(Context context, Uri intentUri, Bundle returnBundle) throws EmailException {

		String folderId = intentUri.getQueryParameter("FolderId");
		String mailId = intentUri.getQueryParameter("MessageId");
		String source = intentUri.getQueryParameter("event_source");

		// Collects both reasons to save, so a fetched detail and a cleared unread flag are written
		// in one save.
		boolean saveMail = false;
		boolean markedRead = false;
		try {

			// The match is case-sensitive, unlike the equalsIgnoreCase check in
			// MoveEmailToFolderUnit.
			if(source != null && source.equals("SEARCH")) {

				EmailSearch eSearch = new EmailSearch().getEmail(folderId, mailId);

				// A message that is not stored locally is silently skipped.
				if (eSearch != null) {

					if(eSearch.detail == null) {
						eSearch.detail = EmailServices.fetchEmailDetailFromServer(context, folderId, mailId);
						saveMail = true;
					}

					if (eSearch.unread) {
						saveMail = true;
						eSearch.unread = false;
						markedRead = true;
					}

					if (saveMail) {
						new EmailSearch().saveEmail(eSearch);
						TaskManager.resetLastRunTime(context, GetEmailFoldersUnit.class, null);
						if (markedRead) {
							// Notifies on the table-wide EmailSearch URI (null id), not on this row
							// alone.
							context.getContentResolver().notifyChange(ContentProvider.createUri(EmailSearch.class, null), null);
						}
					}
				}
			} else {

				// Same steps as the search branch, applied to the Email table and its URI.
				Email email = new Email().getEmail(folderId, mailId);

				if (email != null) {

					if(email.detail == null) {
						email.detail = EmailServices.fetchEmailDetailFromServer(context, folderId, mailId);
						saveMail = true;
					}

					if (email.unread) {
						saveMail = true;
						email.unread = false;
						markedRead = true;
					}

					if (saveMail) {
						new Email().saveEmail(email);
						TaskManager.resetLastRunTime(context, GetEmailFoldersUnit.class, null);
						if (markedRead) {
							context.getContentResolver().notifyChange(ContentProvider.createUri(Email.class, null), null);
						}
					}
				}
			}

		} catch(IOException e) {
			e.printStackTrace();
			Track.error("EMAIL, Email_Get_EmailDetails", e);
			throw new EmailSystemException(EmailConstants.ERROR_IO_EXCP);
		} catch(Exception e) {
			e.printStackTrace();
			Track.error("EMAIL, Email_Get_EmailDetails", e);
			throw new EmailSystemException(EmailConstants.ERROR_GENERAL_EXCP);
		}
	}
}
