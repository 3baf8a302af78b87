/*
 * Sends queued mail deletions of type 1 to the server, folder by folder, in batches of at most
 * MAXDELETECOUNT (25) ids. For each folder with pending actions, getMailIds joins the batch's mail
 * ids with '~', EmailServices.deleteEmailOnServer deletes them, and on success the matching local
 * emails and queued actions are removed and the folder-list and per-folder mail units are reset.
 * Because handled actions leave the queue, each refetch returns the next batch, for example 60
 * pending ids go out as 25, 25 and 10. Exceptions are logged and rethrown as EmailSystemException
 * with codes 1284, 1281 or 1282.
 */
package com.pelvatix.email.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.EmailConstants;
import com.pelvatix.email.exception.EmailException;
import com.pelvatix.email.exception.EmailSystemException;
import com.pelvatix.email.model.Email;
import com.pelvatix.email.model.EmailAction;
import com.pelvatix.email.util.EmailServices;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.units.BaseTaskUnit;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * This class is responsible to execute all the pending delete email actions in
 * EmailAction
 * 
 */
public class ExecuteDeleteEmailUnit extends BaseTaskUnit {
	private static final String CLASSTAG = ExecuteDeleteEmailUnit.class.getSimpleName();
	private static int MAXDELETECOUNT = 25;

	@Override
	public void doWork(Context context, Uri uri, Bundle state) throws EmailException {
		synchronized (this) {
			try {
				// Grouping by folderId gives one action per folder; only its folderId is used, to
				// find which folders have deletions pending.
				List<EmailAction> fActions = EmailAction.getActionsGroupBy(
						1, "folderId");
				if (fActions != null) {
					for (EmailAction action : fActions) {
						List<EmailAction> deleteActions = EmailAction.getActions(
								1, action.folderId);
						if (deleteActions.size() > 0) {

							List<EmailAction> deleteActionsList = EmailAction.getActions(
									1, action.folderId, MAXDELETECOUNT);
							while (deleteActionsList.size() > 0) {
								// mail ids are sent in batches as one '~'-separated list
								String mailIdsParam = getMailIds(deleteActionsList);
								if (!TextUtils.isEmpty(mailIdsParam)) {
									synchronized (this) {
										if (mailIdsParam.endsWith("~")) {
											// Removes the separator getMailIds leaves after the
											// last id: ids a, b and c become "a~b~c~" and then
											// "a~b~c".
											mailIdsParam = mailIdsParam.substring(0,
													mailIdsParam.length() - 1);
										}
										if (EmailServices.deleteEmailOnServer(context, mailIdsParam,
												action.folderId)) {
											// Local rows and queued actions are removed only after
											// the server accepted the same id list, so the two
											// stores stay in step.
											new Email().deleteEmails(action.folderId,
													mailIdsParam);
											EmailAction.deleteAction(action.folderId, mailIdsParam,
													1);
											TaskManager.resetLastRunTime(context,
													GetEmailFoldersUnit.class, null);
											TaskManager.resetLastRunTime(context,
													GetEmailForFolderUnit.class, action.folderId);
										} else {
											break;
										}

									}
									// Refetches from the queue instead of advancing an index,
									// because the actions just handled were deleted and the next
									// 25 now come first.
									deleteActionsList = EmailAction.getActions(1,
											action.folderId, MAXDELETECOUNT);
								}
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
				Track.error("EMAIL, Email_Execute_Delete_Email", e);
				throw new EmailSystemException(EmailConstants.ERROR_GENERAL_EXCP);
			}
		}
	}

	/**
	 * Appends each mailId followed by '~', so a non-empty list always gives a string ending in '~'
	 * that the caller trims, and an empty list gives "".
	 */
	private String getMailIds(List<EmailAction> actions) {
		StringBuffer mBuffer = new StringBuffer();
		for (EmailAction action : actions) {
			mBuffer.append(action.mailId + "~");
		}
		return mBuffer.toString();
	}

}
