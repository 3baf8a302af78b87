/*
 * Keeps the local voicemail messages for the selected telephone number in step with the server
 * through the SyncBase flow. Pending local actions are pushed first. These are marking a voicemail
 * as read (operation 200) and deletes, each sent as a request whose XML reply counts as success
 * only when its status code is 0. The remote list is then fetched under a static lock, failing
 * with an FDVMessageSyncException when the number has no voicemail, the server reports a nonzero
 * status, or the request or parse fails. Local rows are then inserted, updated or deleted to
 * match, and deletes also remove any cached wave file. Constants.selectedTN is the shared state
 * that picks the number for the fetch, the local reads and the run cache key.
 */
package com.pelvatix.fios.voice.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.fios.voice.Constants;
import com.pelvatix.fios.voice.exceptions.FDVException;
import com.pelvatix.fios.voice.exceptions.FDVMessageSyncException;
import com.pelvatix.fios.voice.exceptions.VoiceMailNotInitializedException;
import com.pelvatix.fios.voice.models.FDVCResponse;
import com.pelvatix.fios.voice.models.MailBox;
import com.pelvatix.fios.voice.models.Message;
import com.pelvatix.fios.voice.models.SyncAction;
import com.pelvatix.fios.voice.models.Telephone;
import com.pelvatix.fios.voice.models.User;
import com.pelvatix.fios.voice.parsers.VoiceMailSummary;
import com.pelvatix.linea.xml.XmlParser;
import com.pelvatix.linea.xml.XmlParserException;
import com.pelvatix.mammoth.fdv.FDVParameterException;
import com.pelvatix.mammoth.fdv.FDVRequestFactory;
import com.pelvatix.thebe.ThebeApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class is used to Sync between server and local database
 */
public class MessageSyncUnit extends SyncBase<Message> {

	/**
	 * Static, so every instance shares it and only one remote fetch runs at a time in the process.
	 */
	private static final Object instanceLock = new Object();

	/**
	 * Prefix for the labels of analytics events.
	 */
	private static final String className = MessageSyncUnit.class
			.getSimpleName();

	protected String selectedTN;

	public MessageSyncUnit() {
		super(SyncBase.SYNC_TYPE.SYNC_MESSAGES, Message.class.getName());
	}

	@Override
	protected List<Message> getLocalItems() throws Exception {
		// With no selected number every stored message is returned; otherwise only those whose
		// calledTN matches Constants.selectedTN, the same number fetched remotely, so the compare
		// works on matching sets.
		return Constants.selectedTN == null ? Message.getAllMessages() : Message
				.getMessages(null, "calledTN=?",
						Constants.selectedTN);
	}

	@Override
	protected Message getLocalItem(long id) throws Exception {
		return Message.getMessageById(id);
	}

	@Override
	protected void onRemoteInsert(Context context, SyncAction action,
			Message localitem) throws Exception {
	}

	@Override
	protected void onLocalUpdate(List<Message> remoteitem) throws Exception {
		// Updates and inserts both go through Message.updateRecords, which receives the whole
		// batch at once.
		Message.updateRecords(remoteitem);
	}

	@Override
	protected void onLocalInsert(List<Message> remoteitem) throws Exception {
		Message.updateRecords(remoteitem);
	}

	@Override
	protected void onLocalDelete(List<Message> localitems) throws Exception {
		// Each message's cached audio file is removed before its row. A failure on one file is
		// printed and the loop moves on, so a bad file never keeps the rows from being deleted.
		for (Message li : localitems) {
			try {
				// Example: messageID 42 gives the path <files dir>/VM_42.wav.
				String waveFilePath = ThebeApplication.getContext()
						.getFilesDir().getPath()
						+ "/VM_" + li.messageID + ".wav";
				File voicemailFile = new File(waveFilePath);
				if (voicemailFile.exists()) {
					voicemailFile.delete();
				}
			} catch (Exception iex) {
				iex.printStackTrace();
			}
		}
		Message.deleteMessages(localitems);
	}

	/**
	 * Operation code handled by onRemoteAction ahead of the base class's codes 1 to 3.
	 */
	public static final int SYNC_OPERATION_MARK_VM_AS_READ = 200;

	@Override
	protected List<SyncAction> getActions() throws Exception {
		return super.getActions();
	}

	@Override
	protected void onRemoteAction(Context context, SyncAction action)
			throws Exception {
		boolean result;
		Message localitem;
		// Codes other than 200 fall through to the base switch, which handles insert, update and
		// delete and throws for anything else.
		switch (action.operation) {
		case SYNC_OPERATION_MARK_VM_AS_READ:
			// The local row supplies the called number and the server message ID. The action is
			// marked successful or failed from the request's result. An exception here leaves the
			// action unmarked and, through SyncBase's loop, ends the remaining actions for this
			// run.
			localitem = getLocalItem(action.objectId);
			result = onMarkVoiceMail(context, localitem.calledTN,
					localitem.messageID);
			if (result) {
				SyncAction.markTransactionSuccessful(action);
			} else {
				SyncAction.markTransactionError(action);
			}
			break;
		default:
			super.onRemoteAction(context, action);
			break;
		}
	}

	/**
	 * Action data has the form "telephone|messageId|flag".
	 */
	@Override
	protected void onRemoteDelete(Context context, SyncAction action) {
		// split takes a regular expression, so the bar is escaped. Example: "tn|42|true" gives tn,
		// message ID 42 and vmType "N", and any other third field gives "Y". Fewer than three
		// fields throws ArrayIndexOutOfBoundsException, which the action loop in SyncBase catches.
		String[] arrayData = action.data.split("\\|");
		String tn = arrayData[0];
		String messageId = arrayData[1];
		String vmType;
		if (arrayData[2].equalsIgnoreCase("true")) {
			vmType = "N";
		} else {
			vmType = "Y";
		}
		if (deleteVoiceMail(context, tn, messageId, vmType)) {
			SyncAction.markTransactionSuccessful(action);
		} else {
			SyncAction.markTransactionError(action);
		}
	}

	@Override
	protected void onRemoteUpdate(Context context, SyncAction action,
			Message localItem) {

	}

	/**
	 * Returns true only when the XML reply parses and its statusCode is 0. A nonzero status is
	 * logged as an error event with code, message and duration. Any exception is logged and also
	 * yields false, so callers only need to mark the action.
	 */
	private boolean deleteVoiceMail(Context context, String telephone,
			String messageId, String vmType) {
		boolean result = false;
		long startTime = 0;

		try {

			final FDVRequestFactory factory = FDVRequestFactory
					.newInstance(context);
			String username = User.getUserName();

			HttpUriRequest req = factory.deleteVoicemails(username, telephone,
					messageId);
			DefaultHttpClient client = getSsoProtectedHttpClient(context);
			// The timing brackets only client.execute, so the logged duration excludes building
			// the request and parsing the reply.
			startTime = System.currentTimeMillis();
			HttpResponse response = client.execute(req);
			long endTime = System.currentTimeMillis();

			final InputStream stream = response.getEntity().getContent();
			final FDVCResponse parseResponse;
			try {
				parseResponse = XmlParser.parse(stream,
						"UTF-8", FDVCResponse.class);
			} finally {
				stream.close();
			}

			if (parseResponse.statusCode == 0) {
				result = true;

				Track.event("FDV", "FDV_Transactions", className + " "
						+ "deleteVoiceMail", "Transaction_successful "
						+ "Duration=" + (endTime - startTime));

			} else {
				result = false;

				StringBuilder builder = new StringBuilder();
				builder.append("ErrorCode=");
				builder.append(parseResponse.statusCode);
				String delimeter = " ";
				builder.append(delimeter);
				builder.append("ErrorMessage=");
				builder.append(parseResponse.statusMessage);
				builder.append(delimeter);
				builder.append("Duration=");
				builder.append(endTime - startTime);

				Track.event("VZError", "ERROR",
						className + " " + "deleteVoiceMail",
						builder.toString());

			}

		} catch (Exception e) {
			result = false;
			StringBuilder builder = new StringBuilder();
			builder.append("ErrorMessage=");
			builder.append(e.getMessage());
			String delimeter = " ";
			builder.append(delimeter);
			builder.append("Duration=");
			builder.append(System.currentTimeMillis() - startTime);
			Track.error(builder.toString(), e);

		}

		return result;
	}

	/**
	 * Follows the same request, parse and logging pattern as deleteVoiceMail, using the
	 * mark-voicemail request; it returns true only for status 0.
	 */
	private boolean onMarkVoiceMail(Context context, String telephone,
			String messageId) {

		boolean result = false;
		long startTime = 0;

		try {

			final FDVRequestFactory factory = FDVRequestFactory
					.newInstance(context);
			String username = User.getUserName();

			HttpUriRequest req = factory.markVoicemail(username, telephone,
					messageId);
			DefaultHttpClient client = getSsoProtectedHttpClient(context);
			startTime = System.currentTimeMillis();
			HttpResponse response = client.execute(req);
			long endTime = System.currentTimeMillis();

			final InputStream stream = response.getEntity().getContent();
			final FDVCResponse parseResponse;
			try {
				parseResponse = XmlParser.parse(stream,
						"UTF-8", FDVCResponse.class);
			} finally {
				stream.close();
			}

			if (parseResponse.statusCode == 0) {
				result = true;

				Track.event("FDV", "FDV_Transactions", className + " "
						+ "onMarkVoiceMail()", "Transaction_successful "
						+ "Duration=" + (endTime - startTime));

			} else {
				result = false;

				StringBuilder builder = new StringBuilder();
				builder.append("ErrorCode=");
				builder.append(parseResponse.statusCode);
				String delimeter = " ";
				builder.append(delimeter);
				builder.append("ErrorMessage=");
				builder.append(parseResponse.statusMessage);
				builder.append(delimeter);
				builder.append("Duration=");
				builder.append(endTime - startTime);

				Track.event("VZError", "ERROR",
						className + " " + "onMarkVoiceMail()",
						builder.toString());

			}

		} catch (Exception e) {
			StringBuilder builder = new StringBuilder();
			builder.append("ErrorMessage=");
			builder.append(e.getMessage());
			String delimeter = " ";
			builder.append(delimeter);
			builder.append("Duration=");
			builder.append(System.currentTimeMillis() - startTime);
			Track.error(builder.toString(), e);
			result = false;
		}

		return result;
	}

	/**
	 * Returns false when no Telephone row matches the number, so an unknown number is treated as
	 * having no voicemail.
	 */
	private boolean hasVoicemail(String telephone) {
		boolean hasVM = false;
		Telephone profileTN = Telephone.getTelephone("Number=?",
				telephone);
		if (profileTN != null) {
			hasVM = profileTN.HasVoicemail;
		}
		return hasVM;
	}

	@Override
	protected List<Message> getRemoteItems(Context context)
			throws FDVMessageSyncException {
		synchronized (instanceLock) {
			List<Message> voiceMails = null;
			long startTime = 0;

			final DefaultHttpClient client;
			try {

				final FDVRequestFactory factory = FDVRequestFactory
						.newInstance(context);
				String username = User.getUserName();
				String telephone = Constants.selectedTN;
				// Checked before any request: a number without voicemail ends the fetch with code
				// 2000 through throwSyncException.
				if (!hasVoicemail(telephone)) {
					throwSyncException(context, 2000, 0, new Exception(
							"No Voicemail"));
				}
				HttpUriRequest req = factory
						.getVoicemails(username, telephone);

				client = getSsoProtectedHttpClient(context);
				startTime = System.currentTimeMillis();
				HttpResponse response = client.execute(req);
				long endTime = System.currentTimeMillis();

				final InputStream stream = response.getEntity().getContent();
				VoiceMailSummary voiceMailSummary;
				try {
					voiceMailSummary = XmlParser.parse(stream,
							"UTF-8", VoiceMailSummary.class);
				} finally {
					stream.close();
				}
				// A nonzero server status becomes the exception's error code, with the server's
				// message as its text.
				if (voiceMailSummary.statusCode != 0) {
					throwSyncException(context, voiceMailSummary.statusCode,
							endTime - startTime, new Exception(
									voiceMailSummary.statusMessage));
				} else {
					Track.event("FDV", "FDV_Transactions", className + "getRemoteItems()",
							"Transaction_successful "
									+ "Duration=" + (endTime - startTime));
				}
				// A reply without a TN element yields an empty list, and the compare step then
				// deletes every local message for this number.
				if (voiceMailSummary.TN != null) {
					voiceMails = voiceMailSummary.TN.messages;
				} else {
					voiceMails = Collections.emptyList();
				}
			} catch (final IOException ex) {
				// Transport, parameter, argument and XML failures are all reported with code 100.
				// throwSyncException always throws, so no catch falls through to the return.
				throwSyncException(context, 100,
						System.currentTimeMillis() - startTime, ex);
			} catch (FDVParameterException ex) {
				throwSyncException(context, 100,
						System.currentTimeMillis() - startTime, ex);
			} catch (IllegalArgumentException ex) {
				throwSyncException(context, 100,
						System.currentTimeMillis() - startTime, ex);
			} catch (XmlParserException ex) {
				throwSyncException(context, 100,
						System.currentTimeMillis() - startTime, ex);
			}

			return voiceMails;
		}
	}

	/**
	 * Throw sync failure exception/<BR>
	 * 
	 * @param context
	 *            Application context
	 * @param errorCode
	 *            Error code
	 * @param duration
	 *            Time used for the transaction
	 * @param ex
	 *            Exception thrown while failure
	 * @throws FDVMessageSyncException
	 */
	private void throwSyncException(Context context, long errorCode,
			long duration, Exception ex) throws FDVMessageSyncException {

		// Builds, logs and throws the exception and never returns normally. The exception's
		// errorCode, errorDescription and displayError fields supply the log text, for example
		// "ErrorCode=100 ErrorMessage=... DisplayError=... Duration=350".
		final FDVMessageSyncException msgSyncException = new FDVMessageSyncException(
				context, errorCode, ex.getMessage());

		StringBuilder builder = new StringBuilder();
		builder.append("ErrorCode=");
		builder.append(msgSyncException.errorCode);
		String delimeter = " ";
		builder.append(delimeter);
		builder.append("ErrorMessage=");
		builder.append(msgSyncException.errorDescription);
		builder.append(delimeter);
		builder.append("DisplayError=");
		builder.append(msgSyncException.displayError);
		builder.append(delimeter);
		builder.append("Duration=");
		builder.append(duration);

		// Code 100 marks a local failure and is logged together with the exception; server codes
		// are sent as a VZError event instead.
		if (errorCode == 100L) {
			Track.error(builder.toString(), ex);
		} else {
			Track.event("VZError", "ERROR",
					className, builder.toString());
		}

		throw msgSyncException;
	}

	@Override
	public boolean shouldDoWork(Context context, Uri uri, Bundle extra,
			Long lastRun) throws Exception {

		// Throws before any other check when the primary mailbox exists but is not initialized; a
		// missing mailbox passes.
		checkVMInitialization(context);
		// Runs when lastRun exceeds 900000 or when there are no local messages for the selected
		// number, so an empty store is always filled whatever lastRun holds.
		if (lastRun > 900000L
				|| !isDataAvailable()) {
			return true;
		}
		return false;
	}

	private boolean isDataAvailable() throws Exception {
		List<Message> msg = getLocalItems();
		return msg.size() > 0;
	}

	@Override
	public String getLastRunCacheKey(Context context, Uri uri, Bundle extra) {
		// Keyed by the selected number, so different numbers give different last-run keys.
		return Constants.selectedTN;
	}

	private void checkVMInitialization(Context context) throws FDVException {
		MailBox primaryMailbox = MailBox
				.getPrimaryMailBox(Constants.selectedTN);
		if (primaryMailbox != null && !primaryMailbox.isInitialized)
			throw new VoiceMailNotInitializedException(context, 1149, "");
	}

}
