/*
 * Queues a move of one or more messages to another folder by recording move actions through
 * EmailAction.markEmailsForMove; no server call is made here. Messages moved from search results
 * are also removed from the EmailSearch table. Observers of the EmailAction URI are then notified,
 * and any failure becomes EmailException.
 */
package com.pelvatix.email.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.exception.EmailException;
import com.pelvatix.email.model.EmailAction;
import com.pelvatix.email.model.EmailSearch;
import com.pelvatix.jibe.units.BaseTaskUnit;

public class MoveEmailToFolderUnit extends BaseTaskUnit {

	private static final String CLASSTAG = MoveEmailToFolderUnit.class.getSimpleName();

	@Override
	public synchronized void doWork(Context context, Uri intentUri, Bundle returnBundle) throws Exception {
		try {

			// All message ids arrive as a single string and are passed unchanged to both the mark
			// and the delete calls.
			String mailIds = intentUri.getQueryParameter("MessageIds");    			
			String folderId = intentUri.getQueryParameter("FolderId");
			String targetFolderId = intentUri.getQueryParameter("Targetfolderid");    			
			String source = intentUri.getQueryParameter("event_source");

			EmailAction.markEmailsForMove(context, mailIds, folderId, targetFolderId);

			// Case-insensitive here, whereas GetEmailDetailsUnit requires the exact string
			// "SEARCH".
			if( source != null && source.equalsIgnoreCase("SEARCH"))
				new EmailSearch().deleteEmails(folderId, mailIds);

			context.getContentResolver().notifyChange(ContentProvider.createUri(EmailAction.class, null), null);

		} catch (Exception e) {
			e.printStackTrace();
			Track.error("EMAIL, Email_Move_Email", e);
			throw new EmailException();
		}

	}
}
