/*
 * Sends queued status changes, stored locally as type-2 EmailAction rows, to the server in batches
 * of at most MAXUPDATECOUNT mail ids. doWork walks the rows folder by folder, then by each
 * distinct otherParams value (the flag sent to the server), then batch by batch. After each
 * successful server update it deletes the matching actions and resets GetEmailFoldersUnit's
 * last-run time. SQL failures are rethrown as EmailSystemException 1284 and any other failure as
 * 1282.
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
import com.pelvatix.email.model.EmailAction;
import com.pelvatix.email.util.EmailServices;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.units.BaseTaskUnit;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ExecuteUpdateEmailStatusUnit extends BaseTaskUnit{
	
	private static final String CLASSTAG = ExecuteUpdateEmailStatusUnit.class.getSimpleName();
	/**
	 * Caps how many actions go into one server call; each batch is re-queried with this limit
	 * after the previous batch is deleted.
	 */
	private static int MAXUPDATECOUNT = 25;

	@Override
	public void doWork(Context context, Uri intentUri, Bundle returnBundle) throws EmailException {
		
		// The inner synchronized(this) re-enters this same monitor, because Java locks are
		// reentrant, so it adds no further exclusion.
		synchronized(this) {
			try {
				// Returns one type-2 action per distinct folderId; only its folderId is used
				// below.
				List<EmailAction> actions = EmailAction.getActionsGroupBy(2,"folderId");
				if (actions != null)
				for(EmailAction action : actions ) {
					List<EmailAction> updateEmailStatusActions;
					// For this folder, takes one action per distinct otherParams value;
					// getOtherParams turns them into the flag list.
					List<String> flags = getOtherParams(EmailAction.getActionsGroupBy(2, action.folderId, "otherParams"));
					for(String flag : flags) {
						
						synchronized(this) {
							
							updateEmailStatusActions = EmailAction.getActions(2, action.folderId, flag);
							
							if (updateEmailStatusActions.size() > 0) {	
								
								// process the pending actions in batches of MAXUPDATECOUNT
								List<EmailAction> updateEmailStatusActionsList = EmailAction.getActions(2, action.folderId, flag, MAXUPDATECOUNT);
								// Each pass sends one batch, and the loop ends once the query
								// returns no type-2 actions for this folder and flag, or once the
								// server does not accept a batch.
								while(updateEmailStatusActionsList.size()>0) {
									String mailIdsParam = getMailIds(updateEmailStatusActionsList);
									if(!TextUtils.isEmpty(mailIdsParam)){
										// getMailIds ends every id with "~", so ids "a","b" give
										// "a~b~", which is trimmed here to "a~b".
										if (mailIdsParam.endsWith("~")) {
											mailIdsParam = mailIdsParam.substring(0, mailIdsParam.length()-1);
										}
										
										// The actions are removed only when the server reports
										// success, and deleteAction gets the same joined id string
										// that was sent.
										if(EmailServices.updateEmailStatusOnServer(context, mailIdsParam, action.folderId, flag)) {
											EmailAction.deleteAction(action.folderId, mailIdsParam, 2);
											// Resets the last-run time of GetEmailFoldersUnit with
											// a null key, the same key that unit returns from
											// getLastRunCacheKey.
											TaskManager.resetLastRunTime(context, GetEmailFoldersUnit.class, null);
										} else {
											break;
										}
										// Re-queries after the delete, so the next pass picks up
										// the following batch.
										updateEmailStatusActionsList = EmailAction.getActions(2, action.folderId, flag, MAXUPDATECOUNT);
									}
								}
							}
						}
					}
				}
			} catch (SQLException e) {
				e.printStackTrace();
				Track.event("EMAIL", "Email_Func", "Native_Email_Exception", e.getMessage());
				throw new EmailSystemException(EmailConstants.ERROR_SQLITE_EXCP);
			}catch (Exception e) {
				e.printStackTrace();
				Track.error("EMAIL, Email_Execite_Update_EmailStatus", e);
				throw new EmailSystemException(EmailConstants.ERROR_GENERAL_EXCP);
			}
		}
	}

	/**
	 * Keeps the order of the given actions and adds one entry per action.
	 */
	private List<String> getOtherParams(List<EmailAction> actions) {
		
		ArrayList<String> ids = new ArrayList<String>();
		for(EmailAction action : actions)
			ids.add(action.otherParams);
		return ids;
	}
	
	/**
	 * Joins mail ids with a trailing "~" after each one, including the last; an empty list yields
	 * "".
	 */
	private String getMailIds(List<EmailAction> actions) {
		
		StringBuffer mBuffer = new StringBuffer();
		for(EmailAction action : actions)
			mBuffer.append(action.mailId).append("~");
		return mBuffer.toString();
	}
}
