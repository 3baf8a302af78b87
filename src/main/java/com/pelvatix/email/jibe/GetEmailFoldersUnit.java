/*
 * Replaces the locally stored folder list with the server's list, then notifies observers of the
 * EmailFolder URI. Before saving, orderFolders assigns a sortOrder and display name to each folder
 * whose id appears in the email_folder_ids resource. shouldDoWork lets the unit run only after
 * CACHE_FOLDER_LIST_INTERVAL has passed. The null cache key gives the unit one shared last-run
 * record, the one other units reset with a null key.
 */
package com.pelvatix.email.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.activeandroid.query.Delete;
import com.pelvatix.email.EmailConstants;
import com.pelvatix.email.exception.EmailException;
import com.pelvatix.email.exception.EmailSystemException;
import com.pelvatix.email.model.EmailFolder;
import com.pelvatix.email.util.EmailServices;
import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.oxygen.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetEmailFoldersUnit extends BaseTaskUnit	{

	private static final String CLASSTAG = GetEmailFoldersUnit.class.getSimpleName();

	@Override
	public synchronized void doWork(final Context context, final Uri intentUri, final Bundle returnBundle) throws EmailException {

		try {

			List<EmailFolder> folderList = EmailServices.fetchEmailFolderFromServer(context);

			// A null result leaves the stored folders untouched, because the delete happens only
			// after a fetch that returned a list.
			if (folderList != null) {
				// Deletes every row so that folders no longer on the server disappear.
				new Delete().from(EmailFolder.class).execute();
				orderFolders(context, folderList);
				EmailFolder.saveFolders(folderList);
				context.getContentResolver().notifyChange(ContentProvider.createUri(EmailFolder.class, null), null);
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw new EmailSystemException(EmailConstants.ERROR_IO_EXCP);
		} catch (Exception e) {
			e.printStackTrace();
			throw new EmailSystemException(EmailConstants.ERROR_GENERAL_EXCP);
		}
	}

	/**
	 * The two resource arrays must be the same length and aligned. A folder whose id is the third
	 * entry gets sortOrder 2 and the third name; unknown folders get 999, which sorts them after
	 * the known ones, and keep their friendlyName.
	 */
	private void orderFolders(Context ctx, List<EmailFolder> fList) {

		// contains and indexOf use equals, so a String folderId matches the String entries held as
		// CharSequence.
		ArrayList<CharSequence> email_folder_ids = new ArrayList<CharSequence>(Arrays.asList(ctx.getResources().getStringArray(R.array.email_folder_ids)));
		ArrayList<CharSequence> email_folder_names = new ArrayList<CharSequence>(Arrays.asList(ctx.getResources().getStringArray(R.array.email_folder_names)));
		
		for (EmailFolder folder : fList) {
		
			if (email_folder_ids.contains(folder.folderId)) {
				folder.sortOrder = email_folder_ids.indexOf(folder.folderId);
				folder.friendlyName = (String)email_folder_names.get(email_folder_ids.indexOf(folder.folderId));
			} else
				folder.sortOrder = 999;
		}
	}

	@Override
	public boolean shouldDoWork(Context context, Uri intentUri, Bundle returnBundle, Long millisSinceLastRun) throws Exception {

		// The comparison is strict, so the unit runs only when more than the interval has passed;
		// a null millisSinceLastRun would throw on unboxing.
		return (EmailConstants.CACHE_FOLDER_LIST_INTERVAL < millisSinceLastRun);
	}

	@Override
	public String getLastRunCacheKey(Context context, Uri intentUri, Bundle returnBundle) {
		return null;
	}
}
