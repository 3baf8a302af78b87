/*
 * Turns attachment descriptions into the colon-separated strings that the email API takes in an
 * attachment parameter. A message: entry points at a part of an existing message, and an upload:
 * entry describes a file being sent. Several upload entries are joined with '~', and
 * EmailRequestFactory.sendEmail puts that joined string in its attachment form field.
 */
package com.pelvatix.mammoth.email;

import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;

/**
 * Stores extended information on an attachment for requests to the email service.
 */
public class AttachmentInfo {
	/**
	 * All three must be set before asSendParameterValue runs: mimeType is dereferenced, and a null
	 * name is formatted as the text null.
	 */
	public String originalFileName, mimeType, actualFileName;

	/**
	 * Encodes a reference to an existing message attachment for the email API when forwarding or
	 * replying. The part index, message ID and folder ID are each Base64-encoded.
	 * 
	 * @param partIndex
	 *            The index of the attachment to reference.
	 */
	static String asForwardOrReplyParameterValue(int partIndex, String originalMessageId, String originalFolderId) {
		// Base64.NO_WRAP adds no line terminators, and text becomes bytes in the platform default charset;
		// partIndex 2 is encoded as the text "2".
		String idx = Base64.encodeToString(("" + partIndex).getBytes(), Base64.NO_WRAP);
		String msg = Base64.encodeToString(originalMessageId.getBytes(), Base64.NO_WRAP);
		String fld = Base64.encodeToString(originalFolderId.getBytes(), Base64.NO_WRAP);

		// The three encoded values take fixed positions, so the result always has four
		// colon-separated fields.
		return String.format("message:%s:%s:%s", idx, msg, fld);
	}

	/**
	 * Encodes information for the email API when sending a message. Only the MIME type is
	 * Base64-encoded.
	 */
	static String asSendParameterValue (AttachmentInfo attachmentInfo) {
		String mime = Base64.encodeToString(attachmentInfo.mimeType.getBytes(), Base64.NO_WRAP);

		// The two file names go in unencoded, in the order actual then original.
		return String.format("upload:%s:%s:%s" ,mime, attachmentInfo.actualFileName, attachmentInfo.originalFileName);
	}
	/**
	 * Encodes information for the email API when sending a message. The encoded attachments are
	 * joined with '~'.
	 */
	static String asSendParameterValue (Iterable<AttachmentInfo> attachmentInfo) {
		ArrayList<String> results = new ArrayList<String>();
		for (AttachmentInfo ai : attachmentInfo) {
			results.add(asSendParameterValue (ai));
		}
		// An empty iterable yields an empty string, and one entry yields that entry with no '~'.
		String[] data = results.toArray(new String[0]);
		return TextUtils.join("~", data);
	}
}
