/*
 * Fetches one page of messages for a folder from the server and stores it in the Email table. A
 * fetch from index 0 first deletes that folder's cached messages, and later pages append to them.
 * When returnBundle carries passThrough, set by GetEmailIdUnit, no fetch happens, and a StartIndex
 * in returnBundle overrides the one in the URI. Last-run time is kept per FolderId and gated by
 * CACHE_EMAIL_LIST_INTERVAL.
 */
package com.pelvatix.email.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.email.EmailConstants;
import com.pelvatix.email.exception.EmailException;
import com.pelvatix.email.exception.EmailSystemException;
import com.pelvatix.email.model.Email;
import com.pelvatix.email.util.EmailServices;
import com.pelvatix.jibe.units.BaseTaskUnit;

import java.io.IOException;
import java.util.List;

public class GetEmailForFolderUnit extends BaseTaskUnit{
    
	private static final String CLASSTAG = GetEmailForFolderUnit.class.getSimpleName();

    @Override
	public synchronized void doWork(final Context context, final Uri intentUri, final Bundle returnBundle) 
	throws EmailException {

        String folderId = intentUri.getQueryParameter("FolderId");
        // PageSize is parsed outside the try, so a missing or bad value throws
        // NumberFormatException directly rather than EmailSystemException.
        int pageSize = Integer.parseInt(intentUri.getQueryParameter("PageSize"));
        int startIndex = 0;
        
        try {
            boolean passThrough = returnBundle.getBoolean("passThrough", false);
			if (!passThrough) {

				String startIndexStr = intentUri.getQueryParameter("StartIndex");

				// A missing or empty StartIndex leaves the default of 0.
				if(startIndexStr != null && !startIndexStr.equals(""))
					startIndex = Integer.parseInt(startIndexStr);

				// GetEmailIdUnit puts the local message count here; with 100 messages stored, the
				// fetch starts at 100.
				startIndex = returnBundle.getInt("StartIndex", startIndex);

				List<Email> emailList = EmailServices.fetchEmailListFromServer(context, folderId, startIndex, pageSize);

				if (emailList != null) {

					// Only a fetch from index 0 clears the folder, so paging never drops pages
					// already stored.
					if (startIndex == 0) 
						new Delete().from(Email.class).where("folderId=?", folderId).execute();

					new Email().saveEmails(emailList);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new EmailSystemException(EmailConstants.ERROR_IO_EXCP);
		} catch (Exception e) {
			e.printStackTrace();
			throw new EmailSystemException(EmailConstants.ERROR_GENERAL_EXCP);
		}
    }

	@Override
	public boolean shouldDoWork(Context context, Uri intentUri, Bundle returnBundle, Long millisSinceLastRun) throws Exception {

		return (EmailConstants.CACHE_EMAIL_LIST_INTERVAL < millisSinceLastRun);
	}

	@Override
	public String getLastRunCacheKey(Context context, Uri intentUri, Bundle returnBundle) {

		// Per-folder key, matching the folderId that GetEmailIdUnit passes to resetLastRunTime.
		return intentUri.getQueryParameter("FolderId");
	} 
}
