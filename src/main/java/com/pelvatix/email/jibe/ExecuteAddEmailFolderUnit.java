/*
 * Pushes every pending folder action of type 6 to the server, one folder at a time, through
 * EmailServices.addEmailFolder. An action leaves the local queue only after the server call
 * returns true, so a refused folder is tried again on the next run. After each success the
 * last-run times of the folder-list unit and of that folder's mail unit are reset, so both can run
 * again and pick up the new folder. SQL, I/O and other exceptions are logged, reported through
 * Track and rethrown as EmailSystemException with separate codes, which stops the rest of that
 * run.
 */
package com.pelvatix.email.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.EmailConstants;
import com.pelvatix.email.exception.EmailSystemException;
import com.pelvatix.email.model.EmailAction;
import com.pelvatix.email.util.EmailServices;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.units.BaseTaskUnit;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible to execute all the pending add folder actions in
 * EmailAction i.e., to create folder on the Server
 * 
 */
public class ExecuteAddEmailFolderUnit extends BaseTaskUnit {

	@Override
	public void doWork(Context context, Uri uri, Bundle state) throws Exception {
		// The whole pass holds this instance's monitor, so two doWork calls on the same unit never
		// walk the queue at once; the inner block only re-enters that monitor.
		synchronized (this) {
			try {
				List<EmailAction> fActions = EmailAction.getActions(6);
				if (fActions != null) {
					for (EmailAction action : fActions) {
						synchronized (this) {
							if (EmailServices.addEmailFolder(context, action.folderId)) {
								// Runs only after the server confirmed the folder, so a queued
								// action is never dropped for a folder the server did not create.
								EmailAction.deleteAction(action.folderId, "DummyMailId", 6);
								TaskManager.resetLastRunTime(context, GetEmailFoldersUnit.class, null);
								TaskManager.resetLastRunTime(context, GetEmailForFolderUnit.class,
										action.folderId);
							}

						}
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
				Track.event("EMAIL", "Email_Func", "Native_Email_Exception",
						e.getMessage());
				throw new EmailSystemException(EmailConstants.ERROR_SQLITE_EXCP);
			} catch (IOException e) {
				e.printStackTrace();
				Track.event("EMAIL", "Email_Func", "Native_Email_Exception",
						e.getMessage());
				throw new EmailSystemException(EmailConstants.ERROR_IO_EXCP);
			} catch (Exception e) {
				e.printStackTrace();
				Track.error("EMAIL, Email_Execute_Add_Email_Folder", e);
				throw new EmailSystemException(EmailConstants.ERROR_GENERAL_EXCP);
			}
		}

	}

	@SuppressWarnings("unused")
	private ArrayList<String> getFolderIds(List<EmailAction> actions) {
		ArrayList<String> folderNames = new ArrayList<String>();
		for (EmailAction action : actions) {
			if (!action.folderId.equalsIgnoreCase("null")) {
				folderNames.add(action.folderId);
			}
		}
		return folderNames;
	}

}
