/*
 * Sends queued move-to-folder actions of type 3 to the server, grouped first by source folder and
 * then by target folder. For each source folder, the distinct target ids are read from the
 * actions' otherParams, and for each pair the mail ids are sent in batches of at most MAXMOVECOUNT
 * (25), joined with '~', through EmailServices.moveEmailToFolder. On success the moved mails are
 * deleted from the local copy of the source folder, their actions are removed, and the folder-list
 * unit and the target folder's mail unit are reset. SQL failures become EmailSystemException 1284;
 * every other exception, I/O included, becomes 1282.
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

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible to execute all the pending move to folder actions
 * in EmailAction
 * 
 */
public class ExecuteMoveEmailToFolderUnit extends BaseTaskUnit {
	private static final String CLASSTAG = ExecuteMoveEmailToFolderUnit.class.getSimpleName();
	private static int MAXMOVECOUNT = 25;

	@Override
	public void doWork(Context context, Uri uri, Bundle state) throws EmailException {
		synchronized (this) {
			try {
				List<EmailAction> fActions = EmailAction.getActionsGroupBy(
						3, "folderId");
				if (fActions != null) {
					for (EmailAction action : fActions) {
						// Grouping this source folder's move actions by otherParams yields one
						// action per distinct target folder, whose ids are then read from
						// otherParams.
						List<String> targetFolderIds = getTargetFolderIds(EmailAction.getActionsGroupBy(
								3, action.folderId,
								"otherParams"));
						for (String targetFolderId : targetFolderIds) {
							// Each source and target pair is handled under this instance's
							// monitor, which the outer block already holds.
							synchronized (this) {
								List<EmailAction> moveEmailToFolderActions = EmailAction.getActions(
										3, action.folderId, targetFolderId);

								if (moveEmailToFolderActions.size() > 0) {
									List<EmailAction> moveEmailToFolderActionsList = EmailAction
											.getActions(3, action.folderId,
													targetFolderId, MAXMOVECOUNT);
									while (moveEmailToFolderActionsList.size() > 0) {
										// mail ids are sent in batches as one '~'-separated list
										String mailIdsParam = getMailIds(moveEmailToFolderActionsList);
										if (!TextUtils.isEmpty(mailIdsParam)) {
											if (mailIdsParam.endsWith("~")) {
												// Drops the trailing '~' from getMailIds, so ids a
												// and b are sent as "a~b".
												mailIdsParam = mailIdsParam.substring(0,
														mailIdsParam.length() - 1);
											}
											if (EmailServices.moveEmailToFolder(context, action.folderId,
													targetFolderId, mailIdsParam)) {
												// The moved mails are removed only from the source
												// folder's local copy, and only the target folder's
												// mail unit is reset, so the moved mail is fetched
												// there on its next run.
												new Email().deleteEmails(action.folderId,
														mailIdsParam);
												EmailAction.deleteAction(action.folderId, mailIdsParam,
														3);
												TaskManager.resetLastRunTime(context,
														GetEmailFoldersUnit.class, null);
												TaskManager.resetLastRunTime(context,
														GetEmailForFolderUnit.class, targetFolderId);
											} else {
												break;
											}
											// Refetches the first 25 still-queued actions for this
											// pair, which after a successful batch are the next
											// ones.
											moveEmailToFolderActionsList = EmailAction.getActions(
													3, action.folderId,
													targetFolderId, MAXMOVECOUNT);
										}
									}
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
			} catch (Exception e) {
				e.printStackTrace();
				Track.error("EMAIL, Email_Execite_Move_Email", e);
				throw new EmailSystemException(EmailConstants.ERROR_GENERAL_EXCP);
			}
		}
	}

	/**
	 * Copies each action's otherParams in list order; for a list from the otherParams grouping
	 * this gives each target folder once.
	 */
	private List<String> getTargetFolderIds(List<EmailAction> actions) {
		ArrayList<String> ids = new ArrayList<String>();
		for (EmailAction action : actions) {
			ids.add(action.otherParams);
		}
		return ids;
	}

	/**
	 * Every mailId is followed by '~', so a non-empty result always ends with the separator the
	 * caller removes.
	 */
	private String getMailIds(List<EmailAction> actions) {
		StringBuffer mBuffer = new StringBuffer();
		for (EmailAction action : actions) {
			mBuffer.append(action.mailId + "~");
		}
		return mBuffer.toString();
	}

}
