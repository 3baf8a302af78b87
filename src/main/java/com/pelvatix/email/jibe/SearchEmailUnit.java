/*
 * Runs a server search in a folder and replaces the EmailSearch table with the results. The
 * requestId parameter is echoed unchanged in returnBundle. Observers of the EmailSearch URI are
 * notified whether or not anything was found. IO failures become EmailSystemException 1281 and any
 * other failure 1282.
 */
package com.pelvatix.email.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.EmailConstants;
import com.pelvatix.email.exception.EmailException;
import com.pelvatix.email.exception.EmailSystemException;
import com.pelvatix.email.model.EmailSearch;
import com.pelvatix.email.util.EmailServices;
import com.pelvatix.jibe.units.BaseTaskUnit;

import java.io.IOException;
import java.util.List;

public class SearchEmailUnit extends BaseTaskUnit {

	private static final String CLASSTAG = SearchEmailUnit.class.getSimpleName();

	@Override
	public synchronized void doWork(Context context, Uri intentUri, Bundle returnBundle) throws EmailException {

		try {

			String folderId = intentUri.getQueryParameter("FolderId");
			String searchKey = intentUri.getQueryParameter("searchEmail");
			String requestId = intentUri.getQueryParameter("requestId");

			returnBundle.putString("requestId", requestId);

			// Results from the previous search are cleared before the fetch, so a failed or empty
			// search leaves the table empty.
			new Delete().from(EmailSearch.class).execute();

			List<EmailSearch> searchEmailList = EmailServices.fetchEmailSearchListFromServer(context, folderId, searchKey);

			if (searchEmailList != null && searchEmailList.size() > 0) 
				new EmailSearch().saveEmails(searchEmailList);

			// Fires even with no results, so observers see the cleared table.
			context.getContentResolver().notifyChange(ContentProvider.createUri(EmailSearch.class, null), null);

		} catch(IOException e) {
			e.printStackTrace();
			Track.error("EMAIL, Email_Search_Email", e);
			throw new EmailSystemException(EmailConstants.ERROR_IO_EXCP);
		} catch(Exception e) {
			e.printStackTrace();
			Track.error("EMAIL, Email_Search_Email", e);
			throw new EmailSystemException(EmailConstants.ERROR_GENERAL_EXCP);
		}
	}
}
