/*
 * Task unit that marks a mail folder for deletion as a pending EmailAction and notifies observers
 * of the EmailAction table, leaving the server call to later processing.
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

public class DeleteEmailFolderUnit extends BaseTaskUnit{
	private static final String CLASSTAG = DeleteEmailFolderUnit.class.getSimpleName();
	
	@Override
	public synchronized void doWork(Context context, Uri taskUri, Bundle parameters)
			throws EmailException {
		try {
			
			// The folder is named by ARG_FOLDER_NAME, not ARG_FOLDER_ID, matching
			// AddEmailFolderUnit.
			String folderId = taskUri
					.getQueryParameter(EmailTaskContract.ARG_FOLDER_NAME);
			
			EmailAction.markFolderForDelete(context, folderId);
			
			// Notifying the EmailAction URI is what lets observers pick up the new pending action.
			context.getContentResolver().notifyChange(ContentProvider.createUri(EmailAction.class, null), null);
			
		} catch (Exception e){
			e.printStackTrace();
			Track.error("EMAIL, Email_Delete_Email_Folder", e);
			// Every failure surfaces as a generic EmailException with the default code; the cause
			// goes only to the log and Track.
			throw new EmailException();
		}
		
	}
}
