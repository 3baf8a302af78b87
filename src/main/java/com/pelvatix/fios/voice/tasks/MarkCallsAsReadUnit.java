/*
 * Marks every unretrieved call of the selected number as retrieved in the local Call table, then
 * reports the same call ids to the server as read. The local rows are saved before the request is
 * sent. markCallAsRead catches every exception and only tracks failures, and doWork ignores its
 * boolean result. As a result, local flags stay set whatever the server answers, and doWork throws
 * only if the local query or save fails.
 */
package com.pelvatix.fios.voice.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelvatix.activeandroid.query.Select;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.fios.voice.Constants;
import com.pelvatix.fios.voice.models.Call;
import com.pelvatix.fios.voice.models.FDVCResponse;
import com.pelvatix.fios.voice.models.User;
import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.linea.xml.XmlParser;
import com.pelvatix.mammoth.fdv.FDVRequestFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This is a task unit for marking the unread calls of the selected TN as
 * read. It is used in Task Framework.
 */
public class MarkCallsAsReadUnit extends BaseTaskUnit {

	private static final String className = MarkCallsAsReadUnit.class
			.getSimpleName();

	@Override
	public void doWork(Context context, Uri intent, Bundle params)
			throws Exception {
		List<String> unreadCallIDList = new ArrayList<String>();
		// Matches rows whose callRetrieved column holds 0 and whose calledTN is the current
		// selection.
		List<Call> unreadCalls = new Select().from(Call.class)
				.where("callRetrieved=? AND calledTN=?", "0",
						Constants.selectedTN).execute();

		for (Call call : unreadCalls) {
			// Sequence ids are sent as strings, built by concatenating with an empty string.
			unreadCallIDList.add(call.callSequenceId + "");
			call.callRetrieved = true;
			call.save();
		}
		// Runs even when no unread calls were found, so an empty id list is still sent.
		markCallAsRead(context, Constants.selectedTN, unreadCallIDList);
	}

	/**
	 * Returns true only when the parsed status is 0. Any exception is caught, tracked with
	 * Track.error and turned into false, so this method never throws.
	 */
	private boolean markCallAsRead(Context ctx, String selectedTN,
			List<String> callIds) {
		boolean status = false;

		// start measures the whole method for the debug log, while requestStart covers only the
		// HTTP call for the tracked Duration.
		long start = System.currentTimeMillis();
		long requestStart = 0;
		long end = 0;
		try {
			FDVRequestFactory factory = FDVRequestFactory.newInstance(ctx);
			String userId = User.getUserName();
			HttpUriRequest uriRequest = factory.markCallLogs(userId,
					selectedTN, true, callIds);

			DefaultHttpClient client = getSsoProtectedHttpClient(ctx);
			requestStart = System.currentTimeMillis();
			HttpResponse response = client.execute(uriRequest);
			end = System.currentTimeMillis();

			InputStream is = response.getEntity().getContent();
			FDVCResponse markAsReadResponse;
			try {
				markAsReadResponse = XmlParser.parse(is,
						"UTF-8", FDVCResponse.class);
			} finally {
				is.close();
			}

			if (markAsReadResponse.statusCode == 0) { // Success
				status = true;

				String msg = "Transaction_successful Duration="
						+ (end - requestStart);
				Track.event("FDV",
						"FDV_Transactions", className
								+ " markCallAsRead()", msg);
			} else {
				status = false;
				
				String msg = "ErrorCode="
						+ markAsReadResponse.statusCode
						+ " ErrorMessage="
						+ markAsReadResponse.statusMessage + " Duration="
						+ (end - requestStart);
				Track.event("VZError", "ERROR",
						className + " markCallAsRead()", msg);
			}

			// Total time includes factory creation, parsing and closing, so it is at least the
			// tracked request duration.
			Log.d("FDV_CallSyncUnit",
					"markCallAsRead finished in "
							+ (System.currentTimeMillis() - start) + "ms");
			return status;
		} catch (Exception e) {
			String msg = "ErrorMessage=" + e.getMessage()
					+ " Duration=" + (System.currentTimeMillis() - requestStart);

			Track.error(msg, e);
			return false;
		}
	}
}
