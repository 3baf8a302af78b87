/*
 * Keeps the local Call table in step with the server's call log for the selected TN by overriding
 * SyncBase's hooks. Local reads filter on the shared Constants.selectedTN. Of the queued
 * SyncActions, this class itself sends call-log deletes and block-caller requests and passes other
 * operations to the base class. Each server call builds a request with FDVRequestFactory, runs it
 * on the SSO-protected client and parses an XML reply whose statusCode 0 means success, tracking
 * the outcome with its duration.
 */
package com.pelvatix.fios.voice.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.fios.voice.Constants;
import com.pelvatix.fios.voice.exceptions.FDVCallSyncException;
import com.pelvatix.fios.voice.models.Call;
import com.pelvatix.fios.voice.models.FDVCResponse;
import com.pelvatix.fios.voice.models.SyncAction;
import com.pelvatix.fios.voice.models.User;
import com.pelvatix.fios.voice.parsers.CallDetailsResp;
import com.pelvatix.linea.xml.XmlParser;
import com.pelvatix.linea.xml.XmlParserException;
import com.pelvatix.mammoth.fdv.FDVParameterException;
import com.pelvatix.mammoth.fdv.FDVRequestFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class CallSyncUnit extends SyncBase<Call> {
	/**
	 * Compared with action.operation in onRemoteAction; only SYNC_OPERATION_BLOCK_CALLER is
	 * handled in this class, so 100 goes to the base class.
	 */
	public static final int SYNC_OPERATION_MARK_CALL_AS_READ = 100;
	public static final int SYNC_OPERATION_BLOCK_CALLER = 101;
	protected String selectedTN;
	private static final String className = CallSyncUnit.class.getSimpleName();
	/**
	 * When false, throwSyncException returns without tracking or throwing, and getRemoteItems
	 * carries on with what it has.
	 */
	private boolean throwException = true;

	public CallSyncUnit(boolean throwException) {
		super(SyncBase.SYNC_TYPE.SYNC_CALL, Call.class.getName());
		this.throwException = throwException;
	}

	@Override
	public void doWork(Context context, Uri uriData, Bundle extras) throws Exception {
		long start = System.currentTimeMillis();
		super.doWork(context, uriData, extras);
		Log.d("FDV_CallSyncUnit", "CallSyncUnit finished in " + (System.currentTimeMillis() - start) + "ms");
	}

	@Override
	protected List<Call> getLocalItems() throws Exception {
		// A null selection loads every stored call; otherwise only calls whose calledTN equals the
		// selected TN.
		return Constants.selectedTN == null ? Call.getAllCalls() : Call.getCalls(null, null, "calledTN=?", Constants.selectedTN);
	}

	@Override
	protected Call getLocalItem(long id) throws Exception {
		return Call.getCallById(id);
	}

	@Override
	protected List<SyncAction> getActions() throws Exception {
		return super.getActions();
	}

	@Override
	protected void onLocalDelete(List<Call> localitem) throws Exception {
		Call.deleteCalls(localitem);
	}

	@Override
	protected void onLocalInsert(List<Call> remoteitem) throws Exception {
		// Inserts and updates share Call.updateRecords, so both take the same write path.
		Call.updateRecords(remoteitem);
	}

	@Override
	protected void onLocalUpdate(List<Call> remoteitem) throws Exception {
		Call.updateRecords(remoteitem);
	}

	@Override
	protected void onRemoteActions(Context context, List<SyncAction> actions) throws Exception {
		long start = System.currentTimeMillis();
		super.onRemoteActions(context, actions);
		Log.d("FDV_CallSyncUnit", "onRemoteActions finished in " + (System.currentTimeMillis() - start) + "ms");
	}

	/**
	 * Remote insert and update do nothing, so this class pushes no call records to the server.
	 */
	@Override
	protected void onRemoteInsert(Context context, SyncAction action, Call localitem) throws Exception {
	}

	@Override
	protected void onRemoteUpdate(Context context, SyncAction action, Call localitem) throws Exception {
	}

	@Override
	protected void onRemoteDelete(Context context, SyncAction action) {
		long start = System.currentTimeMillis();
		// action.data holds two parts joined by a pipe, escaped because split takes a regex:
		// "A|42" gives TN "A" and callSequenceId "42"; data with no pipe makes arrayData[1] throw
		// ArrayIndexOutOfBoundsException.
		String[] arrayData = action.data.split("\\|");
		String TN = arrayData[0];
		String callSequenceId = arrayData[1];

		// deleteLog catches every exception and reports it as false, so once it runs the action is
		// marked either successful or error.
		boolean result = deleteLog(context, TN, callSequenceId);
		if (result) {
			SyncAction.markTransactionSuccessful(action);
		} else {
			SyncAction.markTransactionError(action);
		}
		Log.d("FDV_CallSyncUnit", "onRemoteDelete finished in " + (System.currentTimeMillis() - start) + "ms");
	}

	@Override
	protected void onRemoteAction(Context context, SyncAction action) throws Exception {
		long start = System.currentTimeMillis();
		switch (action.operation) {
		case SYNC_OPERATION_BLOCK_CALLER: {
			// Same pipe-split format as onRemoteDelete, here TN then BTN.
			String[] arrayData = action.data.split("\\|");
			String TN = arrayData[0];
			String BTN = arrayData[1];

			if (blockCaller(context, TN, BTN)) {
				SyncAction.markTransactionSuccessful(action);
			} else {
				SyncAction.markTransactionError(action);
			}
			break;
		}

		default:
			super.onRemoteAction(context, action);
		}
		Log.d("FDV_CallSyncUnit", "onRemoteAction finished in " + (System.currentTimeMillis() - start) + "ms");
	}

	/**
	 * Sends a delete for one call-log entry and returns true only when the parsed reply has
	 * statusCode 0. A non-zero status tracks a VZError event with code, message and the time spent
	 * in client.execute; any exception returns false and goes to Track.error instead.
	 */
	private boolean deleteLog(Context context, String selectedTN, String callSequenceId) {
		boolean result = true;
		long startTime = 0;
		long endTime = 0;
		long start = System.currentTimeMillis();
		try {
			FDVRequestFactory fdvRequestFactory = FDVRequestFactory.newInstance(context);
			String userId = User.getUserName();
			// Uses the TN from the action data passed in, not the global Constants.selectedTN.
			HttpUriRequest request = fdvRequestFactory.deleteCallLogs(userId, selectedTN, callSequenceId);

			DefaultHttpClient client = getSsoProtectedHttpClient(context);
			startTime = System.currentTimeMillis();

			HttpResponse response = client.execute(request);
			endTime = System.currentTimeMillis();

			InputStream inputStream = response.getEntity().getContent();

			FDVCResponse xmlResponse;
			try {
				xmlResponse = XmlParser.parse(inputStream, "UTF-8", FDVCResponse.class);
			} finally {
				inputStream.close();
			}
			if (xmlResponse.statusCode == 0) {
				result = true;
				Track.event("FDV", "FDV_Transactions", className + " deleteLog()", "Transaction_successful"
					+ " Duration=" + (endTime - startTime));
			} else {
				result = false;
				String errorMessage = "ErrorCode=" + xmlResponse.statusCode + " ErrorMessage=" + xmlResponse.statusMessage
					+ " Duration=" + (endTime - startTime);
				Track.event("VZError", "ERROR", className + " deleteLog()", errorMessage);
			}
			Log.d("FDV_CallSyncUnit", "deleteLog finished in " + (System.currentTimeMillis() - start) + "ms");
		} catch (Exception ex) {
			result = false;
			String errorMessage = "ErrorMessage=" + ex.getMessage()
				+ " Duration=" + (System.currentTimeMillis() - startTime);
			Track.error(errorMessage, ex);
		}
		return result;
	}

	/**
	 * Builds the block request from the user name, callerNumber and BTN;
	 * statusCode 0 gives true, a non-zero status tracks a VZError event, and any exception returns
	 * false with no tracking.
	 */
	private boolean blockCaller(Context context, String callerNumber, String BTN) {
		boolean result = true;
		try {
			FDVRequestFactory fdvRequestFactory = FDVRequestFactory.newInstance(context);
			String userId = User.getUserName();
			String selectedTN = callerNumber;
			HttpUriRequest request = fdvRequestFactory.blockCaller(userId, selectedTN, BTN);

			DefaultHttpClient client = getSsoProtectedHttpClient(context);
			long startTime = System.currentTimeMillis();

			HttpResponse response = client.execute(request);
			long endTime = System.currentTimeMillis();

			InputStream inputStream = response.getEntity().getContent();

			FDVCResponse xmlResponse;
			try {
				xmlResponse = XmlParser.parse(inputStream, "UTF-8", FDVCResponse.class);
			} finally {
				inputStream.close();
			}
			if (xmlResponse.statusCode == 0) {
				result = true;
				Track.event("FDV", "FDV_Transactions", className + " blockCaller()", "Transaction_successful"
					+ " Duration=" + (endTime - startTime));
			} else {
				result = false;
				String errorMessage = "ErrorCode=" + xmlResponse.statusCode + " ErrorMessage=" + xmlResponse.statusMessage
					+ " Duration=" + (endTime - startTime);
				Track.event("VZError", "ERROR", className, errorMessage);
			}
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	/**
	 * Fetches the call log for Constants.selectedTN and returns its Call list with callType filled
	 * in. A non-zero reply status and the four caught exception kinds all go through
	 * throwSyncException; exceptions of other types propagate unchanged.
	 */
	@Override
	protected List<Call> getRemoteItems(Context context) throws FDVCallSyncException {
		List<Call> calls = null;
		long start = System.currentTimeMillis();
		long startTime = 0;
		long endTime = 0;
		try {
			FDVRequestFactory fdvRequestFactory = FDVRequestFactory.newInstance(context);
			String userId = User.getUserName();

			String selectedTN = Constants.selectedTN;
			HttpUriRequest request = fdvRequestFactory.getCallLogs(userId, selectedTN);

			DefaultHttpClient client = getSsoProtectedHttpClient(context);
			startTime = System.currentTimeMillis();

			HttpResponse response = client.execute(request);
			endTime = System.currentTimeMillis();

			InputStream inputStream = response.getEntity().getContent();
			CallDetailsResp callDetailsResponse;
			try {
				callDetailsResponse = XmlParser.parse(inputStream, "UTF-8", CallDetailsResp.class);
			} finally {
				inputStream.close();
			}
			// With throwException false this returns, and any calls parsed from the failed reply
			// are still used below.
			if (callDetailsResponse.statusCode != 0) {
				throwSyncException(context, callDetailsResponse.statusCode, endTime - startTime, new Exception(callDetailsResponse.statusMessage));
			} else {
				Track.event("FDV", "FDV_Transactions", className + " getRemoteItems()", "Transaction_successful" + " Duration=" + (endTime - startTime));
			}

			if (callDetailsResponse.calls != null) {
				calls = callDetailsResponse.calls;
				for (Call call : calls) {
					String callType = getCallType(call.personalityType, call.actionType);
					call.callType = callType;
				}
			} else {
				// A missing Call list becomes an immutable empty list, so callers can iterate
				// without a null check.
				calls = Collections.emptyList();
			}
			Log.d("FDV_CallSyncUnit", "getRemoteItems finished in " + (System.currentTimeMillis() - start) + "ms");
		} catch (IOException ex) {
			// Local failures use code 100; if throwException is false, calls is still null when
			// one of these is caught, so null is returned.
			throwSyncException(context, 100L, System.currentTimeMillis() - startTime, ex);
		} catch (FDVParameterException ex) {
			throwSyncException(context, 100L, System.currentTimeMillis() - startTime, ex);
		} catch (IllegalArgumentException ex) {
			throwSyncException(context, 100L, System.currentTimeMillis() - startTime, ex);
		} catch (XmlParserException ex) {
			throwSyncException(context, 100L, System.currentTimeMillis() - startTime, ex);
		}
		return calls;
	}

	/**
	 * Wraps the failure in an FDVCallSyncException built from the code and the cause's message,
	 * tracks it and throws it; nothing happens at all when throwException is false.
	 */
	private void throwSyncException(Context context, long errorCode, long duration, Exception ex) throws FDVCallSyncException {
		if (!throwException) {
			return;
		}

		FDVCallSyncException callSyncException = new FDVCallSyncException(context, errorCode, ex.getMessage());
		String errorMessage = "ErrorCode=" + callSyncException.errorCode + " ErrorMessage=" + callSyncException.errorDescription
			+ " DisplayError=" + callSyncException.displayError
			+ " Duration=" + duration;
		// code 100 marks local failures (network, parameters, parsing); others are server status codes
		if (errorCode == 100L) {
			Track.error(errorMessage, ex);
		} else {
			Track.event("VZError", "ERROR", className, errorMessage);
		}

		throw callSyncException;
	}

	/**
	 * Maps a call to a one-letter type: personalityType 0 gives "O" whatever actionType is;
	 * otherwise the listed action types give "M" and any other gives "I". For example
	 * personalityType 1 with actionType 110 yields "M", and with 102 yields "I".
	 */
	private String getCallType(int personalityType, int actionType) {
		String callType = "";
		if (personalityType == 0) {
			callType = "O";
		} else {
			// action types that count as a missed call
			switch (actionType) {
			case 107:
			case 123:
			case 124:
			case 132:
			case 101:
			case 110:
			case 104:
			case 106:
			case 120:
			case 108:
			case 128:
			case 105:
				callType = "M";
				break;
			default:
				callType = "I";
				break;
			}
		}
		return callType;
	}

	@Override
	public boolean shouldDoWork(Context context, Uri uriData, Bundle extras, Long millisSinceLastRun) throws Exception {
		// Runs when more than 900000 ms (15 minutes) have passed since the last run, or when no
		// calls are stored for the current selection even if the last run was recent.
		return (millisSinceLastRun > 900000L || !isDataAvailable());
	}

	private boolean isDataAvailable() throws Exception {
		List<Call> call = getLocalItems();
		// Uses the same selection rule as getLocalItems; an empty list means no data.
		return call.size() > 0;
	}

	@Override
	public String getLastRunCacheKey(Context context, Uri uriData, Bundle extras) {
		// The last-run key is the selected TN, which can be null.
		return Constants.selectedTN;
	}

}
