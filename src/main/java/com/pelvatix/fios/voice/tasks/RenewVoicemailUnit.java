/*
 * Renews one voicemail on the server and, on success, moves the local message's expiration date
 * forward. The telephone number and message ID come from the URI's query parameters. The request
 * goes through the SSO-protected client, and the status code in the XML reply decides the outcome.
 * Every failure, whether a nonzero status or a transport, parameter or parse error, is logged and
 * then ends in an FDVMessageRenewException.
 */
package com.pelvatix.fios.voice.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.fios.voice.FDVUtils;
import com.pelvatix.fios.voice.exceptions.FDVMessageRenewException;
import com.pelvatix.fios.voice.models.FDVCResponse;
import com.pelvatix.fios.voice.models.Message;
import com.pelvatix.fios.voice.models.User;
import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.linea.xml.XmlParser;
import com.pelvatix.linea.xml.XmlParserException;
import com.pelvatix.mammoth.fdv.FDVParameterException;
import com.pelvatix.mammoth.fdv.FDVRequestFactory;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class RenewVoicemailUnit extends BaseTaskUnit {

	private static final String className = RenewVoicemailUnit.class
			.getSimpleName();

	@Override
	public void doWork(Context context, Uri uri, Bundle extra)
			throws FDVMessageRenewException {

		long startTime = 0;
		// Either parameter is null when absent from the URI and is passed to the request factory
		// unchanged.
		String telephone = uri.getQueryParameter("VM_DOWNLOAD_URI_DATA_TN");
		String messageID = uri
				.getQueryParameter("VM_DOWNLOAD_URI_DATA_MESSAGE_ID");
		try {

			final FDVRequestFactory factory = FDVRequestFactory
					.newInstance(context);
			String username = User.getUserName();
			HttpUriRequest req = factory.renewVoicemail(username, telephone,
					messageID);

			DefaultHttpClient client = getSsoProtectedHttpClient(context);

			startTime = System.currentTimeMillis();
			HttpResponse response = client.execute(req);
			long endTime = System.currentTimeMillis();

			final InputStream stream = response.getEntity().getContent();
			try {
			final FDVCResponse parseResponse = XmlParser.parse(stream,
					"UTF-8", FDVCResponse.class);

			// A nonzero status throws with the server's code and message, so the local expiration
			// date changes only after a confirmed renew.
			if (parseResponse.statusCode != 0) {
				throwRenewVMException(context, parseResponse.statusCode,
						endTime - startTime, new Exception(
								parseResponse.statusMessage));
			} else {
				Track.event("FDV", "FDV_Transactions", className,
						"Transaction_successful "
								+ "Duration=" + (endTime - startTime));
				// A successful renew extends the local expiration date
				Message message = Message.getSingleMessage("messageID=?",
						messageID);
				// The new date comes from FDVUtils.getNextExpirationDate(30) and is stored as its
				// getTime() value before the row is saved.
				message.expirationDate = FDVUtils.getNextExpirationDate(
						30).getTime();
				
				message.save();

			}

			} finally {
				stream.close();
			}
		} catch (final IOException ex) {
			// All local failures use code 100, which throwRenewVMException logs with the exception
			// rather than as an event.
			throwRenewVMException(context, 100, System.currentTimeMillis()
					- startTime, ex);
		} catch (FDVParameterException ex) {
			throwRenewVMException(context, 100, System.currentTimeMillis()
					- startTime, ex);
		} catch (IllegalArgumentException ex) {
			throwRenewVMException(context, 100, System.currentTimeMillis()
					- startTime, ex);

		} catch (XmlParserException ex) {
			throwRenewVMException(context, 100, System.currentTimeMillis()
					- startTime, ex);
		}

	}

	private void throwRenewVMException(Context context, long errorType,
			long duration, Exception error) throws FDVMessageRenewException {

		// Always throws. The exception is built first so that its derived errorCode,
		// errorDescription and displayError can go into the log line.
		FDVMessageRenewException downloadException = new FDVMessageRenewException(
				context, errorType, error.getMessage());

		String msg = "ErrorCode="
				+ downloadException.errorCode + " "
				+ "ErrorMessage="
				+ downloadException.errorDescription + " "
				+ "DisplayError="
				+ downloadException.displayError + " "
				+ "Duration=" + duration;

		if (errorType == 100L) {
			Track.error(msg, error);
		} else {
			Track.event("VZError", "ERROR",
					className, msg);
		}

		throw downloadException;
	}

}
