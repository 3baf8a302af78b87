/*
 * Saves every queued draft of action type 5 in the "Outbox" folder to the server through
 * EmailServices.sendDraft. For each action the outbox email is loaded and its attachments are
 * split: entries whose filePath holds a '/' are local files, uploaded into attInfo, while others
 * are matched by name against the attachments of the original mail, taken from the search results
 * or the Email table, and passed as eAttInfo. Reply code "0" or "1002" deletes the action and the
 * outbox row and notifies observers of the EmailOutbox URI, and "1108" shows a toast through the
 * main-thread handler. Any other answer leaves the draft queued, and any exception is logged and
 * rethrown as EmailException.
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
import com.pelvatix.email.util.EmailServices;
import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.mammoth.email.AttachmentInfo;
import com.pelvatix.mammoth.email.EmailParameterException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This Class is responsible for saving all draft emails to server
 * 
 */
public class ExecuteSaveEmailDraftUnit extends BaseTaskUnit {
	/**
	 * Set at the start of every doWork so the toast handler has a Context when it runs later; it
	 * always holds the most recent caller's context.
	 */
	private Context context;
	/**
	 * Bound to the main looper so the toast is shown on the main thread whatever thread doWork
	 * runs on.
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
			sendSaveDraftRequest(context);
		} catch (Exception e) {
			e.printStackTrace();
			Track.error("EMAIL, Email_Execite_Save_Email", e);
			throw new EmailException();
		}
	}

	private void sendSaveDraftRequest(Context context) throws IllegalStateException,
			EmailParameterException, IOException {

		List<AttachmentInfo> attInfo = new ArrayList<AttachmentInfo>();
		List<Attachment> eAttInfo = new ArrayList<Attachment>();
		List<Attachment> attList = new ArrayList<Attachment>();
		List<EmailAction> actions = EmailAction.getActions(5,
				"Outbox");
		List<String> toList;
		List<String> ccList;
		List<String> bccList;
		for (EmailAction action : actions) {
			// attachments of one draft must not be carried over to the next
			attInfo.clear();
			eAttInfo.clear();
			// Reassigned rather than cleared, because attList may point at the original mail's own
			// attachments list, and clear() would empty that model's list.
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
							// Drafts opened from search results take their original attachments
							// from EmailSearch, all others from the Email table, both looked up by
							// oFolderId and oMailId.
							if (!TextUtils.isEmpty(email.eventSrc)
									&& email.eventSrc.equals("SEARCH")) {
								EmailSearch emailSearch = new EmailSearch().getEmail(email.oFolderId,
										email.oMailId);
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
								if (eAttachment.filePath != null && eAttachment.filePath.contains("/")) {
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
					// The to, cc and bcc lists are read with address kinds 2, 4 and 8 and go to
					// sendDraft with the subject, HTML body and both attachment lists.
					toList = email.detail.getAddressAsStrings(EmailConstants.ADDR_TYPE_TO);
					ccList = email.detail.getAddressAsStrings(EmailConstants.ADDR_TYPE_CC);
					bccList = email.detail.getAddressAsStrings(EmailConstants.ADDR_TYPE_BCC);
					EmailResObject rObj = EmailServices.sendDraft(context, email.oMailId, "", toList,
							email.subject, email.detail.bodyhtml, ccList, bccList, attInfo, eAttInfo);
					if (rObj != null) {
						if (rObj.error != null) {
							// Only these codes remove the draft locally; after any other code or a
							// null reply the action stays queued and is sent again on the next
							// run.
							if (rObj.error.code.equals("0") || rObj.error.code.equals("1002")) {
								EmailAction.deleteAction(email.folderId, email.mailId,
										5);
								email.delete();
								// Notifying the EmailOutbox URI lets content observers of the
								// outbox reload after the row is deleted.
								context.getContentResolver().notifyChange(
										ContentProvider.createUri(EmailOutbox.class, null), null);
							} else if (rObj.error.code.equals("1108")) {
								// The message goes to the main-thread handler because a Toast has
								// to be shown from that thread.
								Message msg = Message.obtain();
								msg.obj = "Save Draft failed. " + rObj.error.msg;
								toastHandler.sendMessage(msg);
							}
						}
					}
				}
			}
		}
	}

}
