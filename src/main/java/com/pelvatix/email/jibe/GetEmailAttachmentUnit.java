/*
 * Resolves an email attachment to a local file path and MIME type, which it returns in
 * returnBundle as FilePath and mimeType. The attachment is described by the FolderId, MessageId,
 * PartIndex, FileName and FileSize query parameters. A copy already in storage is used as is.
 * Otherwise the file is downloaded over the SSO-protected HTTP client and written to storage, and
 * each download progress update is published through TaskManager with status 3. Any failure
 * surfaces as a plain EmailException.
 */
package com.pelvatix.email.jibe;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.exception.EmailException;
import com.pelvatix.email.model.Attachment;
import com.pelvatix.email.util.EmailServices;
import com.pelvatix.email.util.UrlBuilder;
import com.pelvatix.email.util.Util;
import com.pelvatix.jibe.TaskManager;
import com.pelvatix.jibe.units.BaseTaskUnit;

import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetEmailAttachmentUnit extends BaseTaskUnit {

	private static final String CLASSTAG = GetEmailAttachmentUnit.class
			.getSimpleName();

	@Override
	public synchronized void doWork(Context context, final Uri intentUri, Bundle returnBundle) 
	throws Exception {

		try {
			// Reused for every progress callback, and final so the anonymous listener can capture
			// it.
			final Bundle statusBundle = new Bundle(); 

			String folderId = intentUri
					.getQueryParameter("FolderId");
			String messageId = intentUri
					.getQueryParameter("MessageId");
			String partIndex = intentUri
					.getQueryParameter("PartIndex");
			String fileName = intentUri
					.getQueryParameter("FileName");
			String fileSize = intentUri
					.getQueryParameter("FileSize");

			// FileSize and PartIndex must be numeric; a missing or non-numeric value throws
			// NumberFormatException, which the catch below turns into EmailException.
			Attachment att = new Attachment(folderId, messageId, fileName, Integer.parseInt(fileSize), Integer.parseInt(partIndex));

			if (Util.fileInStorage(context, att)) {
				att.filePath = Util.getFilePath(context, att.getFileToken());
				att.mime = Util.getMimeType(context, att.filePath);
			} else {
				// userId is passed as "", so the URL template's first format argument is empty.
				att = getAttachmentFromServer(context, "", folderId, messageId, att);

				// Consumes the response stream set by getAttachmentFromResponse, with att.size
				// taken from the FileSize parameter.
				att.filePath = Util.writeFileToStorage(context, att.getFileToken(), att.size, att.byteStream, 
					new Util.DownloadProgressListener() {

					@Override
                    public void updateProgress(int progress) {
                        // Each update overwrites downloadProgress in the shared bundle before it
                        // is posted for this task's intentUri.
                        statusBundle.putInt("downloadProgress", progress);
                        TaskManager.updateTaskStatus(intentUri, 3, statusBundle);
                    }
				});
				// Replaces the MIME type read from the response header with the one derived from
				// the stored file.
				att.mime = Util.getMimeType(context, att.filePath);
			}
			returnBundle.putString("FilePath", att.filePath);
			returnBundle.putString("mimeType", att.mime);

		} catch (Exception e) {
			e.printStackTrace();
			Track.error("EMAIL, Email_Get_EmailAttachment", e);
			throw new EmailException();
		}
		

	}

	/**
	 * Fills the download URL template with userId, folderId, mailId, partIndex and the file's
	 * extension in that order; for "report.pdf" the extension is "pdf", and "" when the name has
	 * none.
	 */
	private Attachment getAttachmentFromServer(Context context, String userId,String folderId, String mailId, Attachment att) throws IllegalStateException, IOException {
		String imgUrl = UrlBuilder.getDownloadFileUrl();
		DefaultHttpClient client = EmailServices.getSsoProtectedHttpClient(context);
		HttpUriRequest req = new HttpGet(String.format(imgUrl, userId, folderId, mailId, att.partIndex, FilenameUtils.getExtension(att.actualFileName)));
		// Runs synchronously on the calling thread.
		HttpResponse res = client.execute(req);
		getAttachmentFromResponse(res, att);
		return att;
	}

	private void getAttachmentFromResponse(HttpResponse res, Attachment att) throws IllegalStateException, IOException {
		// The stream stays open and is read later by writeFileToStorage; if the content-type
		// header is absent, getFirstHeader returns null and getValue throws.
		att.byteStream = res.getEntity().getContent();
		att.mime = res.getFirstHeader("content-type").getValue();
	}
}
