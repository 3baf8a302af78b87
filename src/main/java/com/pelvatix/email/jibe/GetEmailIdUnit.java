/*
 * Looks up the next message id to show while navigating a folder, from navigation_direction, date
 * and FolderId. If a stored message is found, it returns RESULT_MAIL_ID with RESULT_STATUS 0 and
 * sets passThrough, so GetEmailForFolderUnit skips its fetch. If none is found but the folder
 * reports more messages than are stored, it returns RESULT_STATUS 1 with StartIndex set to the
 * local count and resets that folder's last-run time, so the next page can be fetched. If
 * everything is already stored, nothing is written.
 */
package com.pelvatix.email.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.exception.EmailException;
import com.pelvatix.email.model.Email;
import com.pelvatix.email.model.EmailFolder;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.units.BaseTaskUnit;

public class GetEmailIdUnit extends BaseTaskUnit {

	private static final String CLASSTAG = GetEmailIdUnit.class.getSimpleName();

	@Override
	public synchronized void doWork(Context context, Uri intentUri, Bundle returnBundle) throws EmailException,Exception {

		try {

			// A missing or non-numeric direction throws and is rethrown as EmailException.
			int mode = Integer.parseInt(intentUri.getQueryParameter("navigation_direction"));    			
			String date = intentUri.getQueryParameter("date");
			String folderId = intentUri.getQueryParameter("FolderId");
			String mailId = intentUri.getQueryParameter("MessageId");

			String resultMailId = new Email().getEmailId(mode, date, folderId);
			if (resultMailId == null || resultMailId.equals("")) { //check if more emails need to be fetched, based on totalAvailableMessages

				EmailFolder folder = EmailFolder.getFolder(folderId);
				int totalMessages = folder.totalMessages;
				int localTotalMessages = new Email().getEmailCount(folderId);

				// A folder reporting 120 messages with 100 stored yields StartIndex 100.
				if (localTotalMessages < totalMessages) {
					Log.d(CLASSTAG, "localTotalMessages is less than totalAvailableMessages: " + localTotalMessages + "<" + totalMessages);

					returnBundle.putInt("RESULT_STATUS", 1);
					returnBundle.putInt("StartIndex", localTotalMessages);
					TaskManager.resetLastRunTime(context, GetEmailForFolderUnit.class, folderId);
				}
       
			}
			else {
				returnBundle.putBoolean("passThrough", true);
				returnBundle.putString("RESULT_MAIL_ID", resultMailId);
				returnBundle.putInt("RESULT_STATUS", 0);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Track.error("EMAIL, Email_Get_EmailId", e);
			throw new EmailException();
		}
	}
}
