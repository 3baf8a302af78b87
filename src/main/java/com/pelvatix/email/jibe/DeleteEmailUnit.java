/*
 * Task unit that deletes messages by recording a pending delete action, and also removes local
 * copies when the messages sit in the local outbox or came from search results. It reads ids,
 * folder and event source from the task URI, notifies observers of all three affected tables, and
 * passes the source back through the parameters bundle.
 */
package com.pelvatix.email.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.exception.EmailException;
import com.pelvatix.email.model.EmailAction;
import com.pelvatix.email.model.EmailOutbox;
import com.pelvatix.email.model.EmailSearch;
import com.pelvatix.jibe.units.BaseTaskUnit;

public class DeleteEmailUnit extends BaseTaskUnit {

	private static final String CLASSTAG = DeleteEmailUnit.class
			.getSimpleName();

	@Override
	public synchronized void doWork(Context context, Uri taskUri,
			Bundle parameters) throws EmailException {
		try {
			String mailIds = taskUri
					.getQueryParameter(EmailTaskContract.ARG_MESSAGE_IDS);

			String folderId = taskUri
					.getQueryParameter(EmailTaskContract.ARG_FOLDER_ID);

			String source = taskUri
					.getQueryParameter(EmailTaskContract.ARG_EVENT_SOURCE);

			// The folder id is compared to the exact literal "Outbox", case-sensitively. Its
			// messages are dropped from the action list and the outbox store, and are still marked
			// for delete below like any other folder.
			if ("Outbox".equals(folderId)) {
				//Deleting the email from the database too!.
				EmailAction.deleteAction(folderId, mailIds, 4);
				EmailOutbox emailOutbox = new EmailOutbox();
				emailOutbox.deleteEmails(folderId, mailIds);						
			}

			// The message ids go on as one string, unsplit; EmailAction, EmailOutbox and
			// EmailSearch all receive the same value.
			EmailAction.markEmailForDelete(context, mailIds, folderId);

			// a delete started from search results also removes the cached search entries
			if (null != source && source.equalsIgnoreCase("SEARCH")) {

				EmailSearch emailSearch = new EmailSearch();
				emailSearch.deleteEmails(folderId, mailIds);
			}

			// All three tables are notified whether or not each was touched, so every list view
			// re-queries.
			context.getContentResolver().notifyChange(
					ContentProvider.createUri(EmailAction.class, null), null);
			context.getContentResolver().notifyChange(
					ContentProvider.createUri(EmailSearch.class, null), null);
			context.getContentResolver().notifyChange(
					ContentProvider.createUri(EmailOutbox.class, null), null);
			
			// A null bundle throws only here, after the data changes and notifications, and the
			// caller sees an EmailException.
			parameters.putString(EmailTaskContract.ARG_EVENT_SOURCE, source);

		} catch (Exception e) {
			e.printStackTrace();
			Track.error("EMAIL, Email_Delete_Email", e);
			throw new EmailException();
		}

	}
}
