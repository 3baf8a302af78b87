/*
 * Sends every pending folder action of type 7 to the server through
 * EmailServices.deleteEmailFolder, one folder at a time. A queued action is removed only when the
 * server call returns true, so a failed delete stays queued for the next run. Each success resets
 * the last-run times of the folder-list unit and of the mail unit for that folder id, so they can
 * refresh. SQL and I/O failures are tracked as events and rethrown as EmailSystemException 1284
 * and 1281, and anything else is reported with Track.error as 1282, which ends the run.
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
 * This class is responsible to execute all the pending delete folder actions
 * in EmailAction i.e., to delete folder on the Server
 * 
 */
public class ExecuteDeleteEmailFolderUnit extends BaseTaskUnit {

	@Override
	public void doWork(Context context, Uri uri, Bundle state) throws Exception {
		// The pass holds this instance's monitor, so concurrent doWork calls on one unit are
		// serialized; the nested block re-enters the same lock.
		synchronized (this) {
			try {
				List<EmailAction> fActions = EmailAction
						.getActions(7);
				if (fActions != null) {
					for (EmailAction action : fActions) {
						synchronized (this) {
							if (EmailServices.deleteEmailFolder(context, action.folderId)) {
								// Removal depends on the server's true result; with false the
								// action is kept and retried later.
								EmailAction.deleteAction(action.folderId, "DummyMailId", 7);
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
				Track.error("EMAIL, Email_Execute_Delete_Email_Folder", e);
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
