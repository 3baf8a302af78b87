/*
 * Sends every queued outgoing email of action type 4 in the "Outbox" folder through
 * EmailServices.sendEmail, while holding the lock shared through EmailAction.getLock. For each
 * action not yet marked with status 5 or 4, the outbox email is loaded, local attachment files are
 * uploaded into attInfo, and attachments of the original mail are matched by name into eAttInfo,
 * the same way the draft unit does it. Code "0" or "1110" removes the action and the outbox row
 * and notifies observers, and "1110" also shows the server's message. "1002" marks the action with
 * status 4 so later runs skip it, and any other answer only shows a failure toast while the action
 * stays queued.
 */
package com.pelvatix.email.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.EmailConstants;
import com.pelvatix.email.exception.EmailException;
import com.pelvatix.email.gson.EmailResObject;
import com.pelvatix.email.model.Attachment;
import com.pelvatix.email.model.Email;
import com.pelvatix.email.model.EmailAction;
import com.pelvatix.email.model.EmailOutbox;
import com.pelvatix.email.model.EmailSearch;
import com.pelvatix.email.model.EmailUserProfile;
import com.pelvatix.email.util.EmailServices;
import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.mammoth.email.AttachmentInfo;
import com.pelvatix.mammoth.email.EmailParameterException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This Class is responsible for sending all emails in Outbox to server
 * 
 */
public class ExecuteSendEmailUnit extends BaseTaskUnit {
	/**
	 * Updated on every doWork so the main-thread toast handler uses the latest caller's Context.
	 */
	private Context context;
	/**
	 * Posts toasts to the main looper, so messages made during the send pass appear on the UI
	 * thread.
	 */
	private Handler toastHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
		}
	};

	@Override
	public synchronized void doWork(Context context, Uri uri, Bundle state) throws Exception {
		this.context = context;
		try {
			ReentrantLock lock = EmailAction.getLock();
			lock.lock();
			try {
				executeSendEmail(context);		
			} finally {
				// Released in finally, so an exception while sending never leaves the shared lock
				// held; the exception then reaches the outer catch.
				lock.unlock();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Track.error("EMAIL, Email_Execite_Send_Email", e);
			throw new EmailException();
		}
	}

	private void executeSendEmail(Context context) throws IllegalStateException, IOException,
			EmailParameterException {

		List<AttachmentInfo> attInfo = new ArrayList<AttachmentInfo>();
		List<Attachment> eAttInfo = new ArrayList<Attachment>();
		List<Attachment> attList = new ArrayList<Attachment>();
		List<String> toList;
		List<String> ccList;
		List<String> bccList;
		// Called only for its side effects before any mail goes out; its return value is not used.
		EmailUserProfile.getInstance(context);
		List<EmailAction> actions = EmailAction.getActions(4, "Outbox");
		for (EmailAction action : actions) {
			// skip actions whose status is already 5 or 4 (failed, see below)
			if(5 != action.actionStatus && 4 != action.actionStatus) {
				// attachments of one email must not be carried over to the next
				attInfo.clear();
				eAttInfo.clear();
				// A new list instead of clear(), since attList can be the original mail's own
				// attachments list, which must stay intact.
				attList = new ArrayList<Attachment>();
				EmailOutbox email = new EmailOutbox().getEmail("Outbox", action.mailId);
				if (email != null) {
					if (email.detail != null) {
						if (email.hasAttachment) {
							// forwarded mails and "d" actions reuse attachments of the original mail
							if (email.action != null
									&& (email.action.equals("f") || email.action
											.equals("d"))
									&& email.oFolderId != null && !email.oFolderId.equals("")) {
								// Search-originated mails take their original attachments from
								// EmailSearch, all others from Email, by oFolderId and oMailId.
								if (!TextUtils.isEmpty(email.eventSrc)
										&& email.eventSrc.equals("SEARCH")) {
									EmailSearch emailSearch = new EmailSearch().getEmail(
											email.oFolderId, email.oMailId);
									if (emailSearch != null) {
										if (emailSearch.detail != null) {
											attList = emailSearch.detail.attachments;
										}
									}
								} else {
									Email oEmail = new Email().getEmail(email.oFolderId,
											email.oMailId);
									if (oEmail != null) {
										if (oEmail.detail != null) {
											attList = oEmail.detail.attachments;
										}
									}
								}
							}
							if (email.detail.attachments != null) {
								for (Attachment eAttachment : email.detail.attachments) {
									// a path means a local file to upload, otherwise an attachment already on the server
									if (eAttachment.filePath != null
											&& eAttachment.filePath.contains("/")) {
										File file = new File(eAttachment.filePath);
										if (file.exists()) {
											EmailServices.uploadFile(context, file, attInfo);
										}
									} else {
										for (Attachment eAtt : attList) {
											if (eAttachment.filePath != null
													&& eAttachment.filePath.equals(eAtt.actualFileName)) {
												eAttInfo.add(eAtt);
											}
										}
									}
								}
							}
						}
						toList = email.detail.getAddressAsStrings(EmailConstants.ADDR_TYPE_TO);
						ccList = email.detail.getAddressAsStrings(EmailConstants.ADDR_TYPE_CC);
						bccList = email.detail.getAddressAsStrings(EmailConstants.ADDR_TYPE_BCC);

						// Passes the mail's action together with oMailId and oFolderId, so the
						// server can relate the mail to its original.
						EmailResObject rObj = EmailServices.sendEmail(context, email.action,
								email.oMailId, email.oFolderId, toList, email.subject, email.detail.bodyhtml,
								ccList, bccList, attInfo, eAttInfo);
						if (rObj != null) {

							if (rObj.error != null) {
								// Both codes count as handled: the action and the outbox row are
								// removed and observers of the EmailOutbox URI are notified.
								if (rObj.error.code.equals("0") || rObj.error.code.equals("1110")) {
									EmailAction.deleteAction(email.folderId, email.mailId,
											4);
									email.delete();
									context.getContentResolver().notifyChange(
											ContentProvider.createUri(EmailOutbox.class, null), null);
									if (rObj.error.code.equals("1110")) {
										Message msg = Message.obtain();
										msg.obj = rObj.error.msg;
										toastHandler.sendMessage(msg);
									}
								} else if (rObj.error.code.equals("1002")) {
									// Sets the action's status to 4 with the server's message and
									// keeps the email in the outbox; the status check above then
									// skips it on every later run.
									EmailAction.setActionStatus(email.folderId, email.mailId, 4,
											4, rObj.error.msg);
									Message msg = Message.obtain();
									msg.obj = "Failed to send email. " + rObj.error.msg;
									toastHandler.sendMessage(msg);
								} else {
									Message msg = Message.obtain();
									msg.obj = "Failed to send email.";
									toastHandler.sendMessage(msg);
								}
							} else {
								// An error-free reply or a null reply only raises a toast, and the
								// action keeps its status, so the email is sent again on the next
								// run.
								Message msg = Message.obtain();
								msg.obj = "Failed to send email.";
								toastHandler.sendMessage(msg);
							}
						} else {
							Message msg = Message.obtain();
							msg.obj = "Failed to send email.";
							toastHandler.sendMessage(msg);
						}
					}
				}
			}
		}
	}
}
