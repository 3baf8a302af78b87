/*
 * Downloads one voicemail message and saves it as a WAV file in the app's files directory. doWork
 * reads the TN and message id from the task URI's query, requests the message on the SSO-protected
 * client and parses the Audio reply. It then checks that the target path stays inside the files
 * directory before passing the bin text to VMDecodeManager.performDecodeBase64Audio. Each failure
 * it detects goes through throwDownloadException, which tracks the code and duration and throws.
 */
package com.pelvatix.fios.voice.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.fios.voice.exceptions.FDVException;
import com.pelvatix.fios.voice.exceptions.FDVMessageDownloadException;
import com.pelvatix.fios.voice.models.User;
import com.pelvatix.fios.voice.parsers.Audio;
import com.pelvatix.fios.voice.util.VMDecodeManager;
import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.linea.xml.XmlParser;
import com.pelvatix.linea.xml.XmlParserException;
import com.pelvatix.mammoth.fdv.FDVParameterException;
import com.pelvatix.mammoth.fdv.FDVRequestFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadVoiceMailUnit extends BaseTaskUnit {

	private static final String className = DownloadVoiceMailUnit.class.getSimpleName();

	@Override
	public void doWork(Context context, Uri uriData, Bundle extras) throws Exception {

		long startTime = 0;
		long endTime = 0;
		Audio xmlResponse = null;

		// messageID also names the output file, VM_<messageID>.wav.
		String selectedTN = uriData.getQueryParameter("VM_DOWNLOAD_URI_DATA_TN");
		String messageID = uriData.getQueryParameter("VM_DOWNLOAD_URI_DATA_MESSAGE_ID");

		try {
			FDVRequestFactory fdvRequestFactory = FDVRequestFactory.newInstance(context);
			String userId = User.getUserName();
			HttpUriRequest request = fdvRequestFactory.getVoicemailMessage(userId, selectedTN, messageID);
			DefaultHttpClient client = getSsoProtectedHttpClient(context);
			startTime = System.currentTimeMillis();

			HttpResponse response = client.execute(request);
			endTime = System.currentTimeMillis();

			InputStream inputStream = response.getEntity().getContent();
			try {
				xmlResponse = XmlParser.parse(inputStream, "UTF-8", Audio.class);
				// A null parse result skips the status check here and is reported below as a code 100
				// download error.
				if (xmlResponse != null) {
					if (xmlResponse.statusCode != 0) {
						throwDownloadException(context, xmlResponse.statusCode, endTime - startTime, new Exception(xmlResponse.statusMessage));
					} else {
						Track.event("FDV", "FDV_Transactions", className, "Transaction_successful" + " Duration=" + (endTime - startTime));
					}
				}
			} finally {
				inputStream.close();
			}
		} catch (IOException ex) {
			// Network, request-building, argument and parse failures all report code 100.
			throwDownloadException(context, 100L, System.currentTimeMillis() - startTime, ex);
		} catch (FDVParameterException ex) {
			throwDownloadException(context, 100L, System.currentTimeMillis() - startTime, ex);
		} catch (IllegalArgumentException ex) {
			throwDownloadException(context, 100L, System.currentTimeMillis() - startTime, ex);
		} catch (XmlParserException ex) {
			throwDownloadException(context, 100L, System.currentTimeMillis() - startTime, ex);
		}

		if (xmlResponse != null) {
			String audioStr = xmlResponse.VoiceMailData;
			// With files dir /data/files and messageID 7 this is /data/files/VM_7.wav; a messageID
			// whose .. segments resolve outside that directory fails the check below with code
			// 100.
			String audioFilePath = context.getFilesDir().getPath() + "/VM_" + messageID + ".wav";
			if (!isInsideDirectory(context.getFilesDir(), new File(audioFilePath))) {
				throwDownloadException(context, 100L, endTime - startTime, new FDVException(context,
					100L, "Voicemail Download Error"));
			}

			VMDecodeManager vmmanager = VMDecodeManager.getVMDecodeManager();
			// The timer restarts so the reported duration covers only the decode.
			startTime = System.currentTimeMillis();

			int status = vmmanager.performDecodeBase64Audio(audioStr, audioFilePath);

			endTime = System.currentTimeMillis();
			// 100 means the transcode succeeded
			if (status != VMDecodeManager.VMDECODE_STATUS_SUCCESS) {
				// A decode status other than 100 is reported as code 300 with the status in the
				// message, tracked as a VZError event.
				throwDownloadException(context, 300L, endTime - startTime, new FDVException(
					context,
					300L,
					"Unable to transcode Voicemail. Errorcode=Trascode Error Code=" + Integer.toString(status)));
			}
		} else {
			throwDownloadException(context, 100L, endTime - startTime, new FDVException(context,
				100L, "Voicemail Download Error"));
		}
	}

	/**
	 * Compares canonical paths, so . and .. segments and symbolic links are resolved first; the
	 * trailing separator stops a sibling such as /data/filesX/a from matching /data/files.
	 * getCanonicalPath may throw IOException, which leaves doWork because this call is outside its
	 * try.
	 */
	private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Builds an FDVMessageDownloadException from the code and the cause's message, tracks it, and
	 * always throws it.
	 */
	private void throwDownloadException(Context context, long errorCode, long duration, Exception ex) throws FDVException {
		FDVMessageDownloadException downloadException = new FDVMessageDownloadException(context, errorCode, ex.getMessage());
		String errorMessage = "ErrorCode=" + downloadException.errorCode + " ErrorMessage=" + downloadException.errorDescription
			+ " DisplayError=" + downloadException.displayError
			+ " Duration=" + duration;
		// code 100 marks local failures (network, parameters, parsing); others are server or transcode codes
		if (errorCode == 100L) {
			Track.error(errorMessage, ex);
		} else {
			Track.event("VZError", "ERROR", className, errorMessage);
		}

		throw downloadException;
	}
}
