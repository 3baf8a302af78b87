/*
 * Builds Apache HttpClient requests for the email service from URL templates held in one
 * EmailConfiguration that is loaded when the class initializes. Each method appends one template
 * to baseurl and fills its format specifiers through String.format, in the order the arguments are
 * passed, so each template's placeholders must follow that order. Lookups and folder or status
 * changes become GET requests with every value in the URL. Sending, forwarding and replying POST a
 * form body to sendemail, and appendAttachment POSTs the raw file. No state is shared except
 * config, so the methods can be called in any order.
 */
package com.pelvatix.mammoth.email;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.pelvatix.util.ConfigManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.FileEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Provides methods for building HTTP Requests that the Email service layer can use to perform
 * basic actions. Request parameters are, when necessary, based on URL substitution.
 */
public class EmailRequestFactory {
	/**
	 * Loaded once and shared by every method; a null baseurl or template makes concat or
	 * String.format throw when a request is built.
	 */
	private static EmailConfiguration config = ConfigManager.load(EmailConfiguration.class);

	/**
	 * Builds a request to view email profile details.
	 */
	public static HttpUriRequest getProfile (String userID) {
		// The joined string is a format string, so a literal % in baseurl or a path must be
		// written %% or String.format rejects it.
		String url = config.baseurl.concat(config.getprofile);
		// HttpGet parses the formatted text with URI.create, so every substituted value must
		// already be legal in a URI, or IllegalArgumentException is thrown.
		return new HttpGet(String.format(url, userID));
	}

	/**
	 * Builds a request to check whether an account is suspended.
	 */
	public static HttpUriRequest getIsSuspendedCheck (String userID) {
		String url = config.baseurl.concat(config.issuspended);
		return new HttpGet(String.format(url, userID));
	}

	/**
	 * Builds a request to delete an existing mail folder.
	 * 
	 * @param folderID
	 *            The ID of the mail folder.
	 */
	public static HttpUriRequest deleteFolder (String userID, String folderID) {
		String url = config.baseurl.concat(config.deletefolder);
		// Arguments beyond the template's specifiers are ignored, while too few make String.format
		// throw MissingFormatArgumentException.
		return new HttpGet(String.format(url, userID, folderID));
	}

	/**
	 * Builds a request to list all mail folders. The resource is located at {@code getfolders},
	 * with one unlabeled parameter showing the user ID.
	 */
	public static HttpUriRequest getFolders (String userID) {
		String url = config.baseurl.concat(config.getfolders);
		return new HttpGet(String.format(url, userID));
	}

	/**
	 * Builds a request for a single mail folder. The resource is located at {@code viewfolder},
	 * with parameters in the following order: user ID and then folder ID.
	 */
	public static HttpUriRequest getFolder (String userID, String folderPath) {
		String url = config.baseurl.concat(config.viewfolder);
		return new HttpGet(String.format(url, userID, folderPath));
	}

	/**
	 * Builds a request to retrieve messages. The resource is located at {@code getemail}, with
	 * parameters in the following order: user ID, count, index and then folder ID.
	 */
	public static HttpUriRequest getEmail (String userID,String folder, int startIndex, int numberOfItems ) {
		String url = config.baseurl.concat(config.getemail);
		// Count is passed before index, the reverse of the parameter list: getEmail("u", "Inbox",
		// 20, 10) fills the template with u, 10, 20, Inbox.
		return new HttpGet(String.format(url, userID, numberOfItems, startIndex, folder));
	}

	/**
	 * Builds a request to search messages. The resource is located at {@code searchemail}, with
	 * parameters in the following order: user ID, count, index, folder ID then an arbitrary query.
	 */
	public static HttpUriRequest searchEmail (String user, String folder, SearchCriteria criteria, int startIndex, int numberOfItems) {
		String url = config.baseurl.concat(config.searchemail);
		// The criteria is formatted through its toString and URI-encoded, so its compact JSON text,
		// such as {"subject":"mammoth"}, is what the server reads; a null criteria becomes the word null.
		return new HttpGet(String.format(url, user, numberOfItems, startIndex, folder, Uri.encode(String.valueOf(criteria))));
	}

	/**
	 * Builds a request to retrieve a specific email.
	 */
	public static HttpUriRequest getMessage (String userID, String folder, String emailID) {
		String url = config.baseurl.concat(config.getmessage);
		// Here the email ID comes before the folder, and deleteMessage uses the same order.
		return new HttpGet(String.format(url, userID, emailID, folder));
	}

	/**
	 * Builds a request to delete an email.
	 */
	public static HttpUriRequest deleteMessage (String userID, String folder, String emailID) {
		String url = config.baseurl.concat(config.deletemessage);
		return new HttpGet(String.format(url, userID, emailID, folder));
	}

	/**
	 * Builds a request to move an email from one folder to another.
	 */
	public static HttpUriRequest moveMessage (String userID, String fromFolder, String toFolder, String emailID) {
		String url = config.baseurl.concat(config.movemessage);
		// The order is user, email, source folder, then destination folder.
		return new HttpGet(String.format(url, userID, emailID, fromFolder, toFolder));
	}

	/**
	 * Builds a request to mark a message as unread.
	 */
	public static HttpUriRequest markMessageUnread (String userID, String folder, String emailID) {
		// The flag is appended to the template before formatting, so it follows whatever the
		// template produces. The four mark methods differ only in this digit, 0 through 3.
		String url = config.baseurl.concat(config.messagestatus).concat("&flag=0");

		// Folder comes before email ID here, the reverse of getMessage.
		return new HttpGet(String.format(url, userID, folder, emailID));
	}

	/**
	 * Builds a request to mark a message as read.
	 */
	public static HttpUriRequest markMessageRead (String userID, String folder, String emailID) {
		String url = config.baseurl.concat(config.messagestatus).concat("&flag=1");

		return new HttpGet(String.format(url, userID, folder, emailID));
	}

	/**
	 * Builds a request to mark a message as followed up.
	 */
	public static HttpUriRequest markMessageFlagged (String userID, String folder, String emailID) {
		String url = config.baseurl.concat(config.messagestatus).concat("&flag=2");

		return new HttpGet(String.format(url, userID, folder, emailID));
	}

	/**
	 * Builds a request to remove follow-up status from a message.
	 */
	public static HttpUriRequest markMessageUnflagged (String userID, String folder, String emailID) {
		String url = config.baseurl.concat(config.messagestatus).concat("&flag=3");

		return new HttpGet(String.format(url, userID, folder, emailID));
	}

	/**
	 * Builds a request to download an attachment. The resource is located at {@code getattachment}
	 * , with parameters in the following order: user ID, folder ID, email ID, part number and then
	 * the file extension.
	 * 
	 * @param fileExtension
	 *            Should include a '.' at the beginning of the file extension value.
	 */
	public static HttpUriRequest getAttachment (String userID, String folder, String emailID,
			int partNumber, String fileExtension) {
		String url = config.baseurl.concat(config.getattachment);
		// partNumber is an int, so the template may format it with %s or %d; fileExtension is
		// inserted verbatim, for example ".pdf".
		return new HttpGet(String.format(url, userID, folder, emailID, partNumber, fileExtension));
	}

	/**
	 * Builds a request to create a new email draft. The resource is located at {@code savedraft},
	 * with parameters in the following order: user ID, to list, subject, message, cc list, bcc
	 * list and then email ID.
	 */
	public static HttpUriRequest saveDraft (String userID, String subject, String emailID, Iterable<String> to,
			String message, Iterable<String> cc, Iterable<String> bcc) {
		String url = config.baseurl.concat(config.savedraft);

		// A null list becomes an empty string, and an empty iterable also gives an empty string;
		// otherwise addresses are joined by commas, so [a@x, b@x] gives "a@x,b@x".
		String toList = to == null ? "" : TextUtils.join(",", to);
		String ccList = cc == null ? "" : TextUtils.join(",", cc);
		String bccList = bcc == null ? "" : TextUtils.join(",", bcc);

		// Subject and body travel in the URL here, not in a form body, and the argument order (to,
		// subject, message, cc, bcc, ID) differs from the parameter list.
		return new HttpGet(String.format(url, userID, toList, subject, message, ccList, bccList, emailID));
	}

	/**
	 * Builds a request to download the default contact group. The resource is located at
	 * {@code getcontacts}, with one unlabeled parameter - user ID.
	 */
	public static HttpUriRequest getContacts(String userID) {
		String url = config.baseurl.concat(config.getcontacts);
		return new HttpGet(String.format(url, userID));
	}

	/**
	 * Builds a request to create a new mail folder.
	 */
	public static HttpUriRequest createFolder (String userID, String folderName) {
		String url = config.baseurl.concat(config.createfolder);

		// folderName is inserted as given and must already be URI-safe.
		return new HttpGet(String.format(url, userID, folderName));
	}

	/**
	 * Builds a POST to send a new email. The resource is located at {@code sendemail}, with
	 * parameters in the following order: user ID, to list, subject, message, cc list, bcc list
	 * and then attachment. The to, cc and bcc lists will be formatted as comma-separated lists.
	 * 
	 * @throws EmailParameterException
	 */
	public static HttpUriRequest sendEmail (String userID, Iterable<String> to, String subject, String message,
			Iterable<String> cc, Iterable<String> bcc, Iterable<AttachmentInfo> attachmentIn  ) throws EmailParameterException {
		// Unlike the GET builders, this URL is never passed through String.format, so any
		// specifiers in sendemail stay literal.
		String url = config.baseurl.concat(config.sendemail);

		HttpPost post = new HttpPost(url);

		// Null recipient lists are sent as empty fields, not left out.
		String toList = to == null ? "" : TextUtils.join(",", to);
		String ccList = cc == null ? "" : TextUtils.join(",", cc);
		String bccList = bcc == null ? "" : TextUtils.join(",", bcc);

		List<NameValuePair> parms = new ArrayList<NameValuePair>();
		parms.add(new BasicNameValuePair("uid", userID));
		parms.add(new BasicNameValuePair("mailTo", toList));
		parms.add(new BasicNameValuePair("mailSub", subject));
		parms.add(new BasicNameValuePair("mailBody", message));
		parms.add(new BasicNameValuePair("mailCC", ccList));
		parms.add(new BasicNameValuePair("mailBCC", bccList));

		// The field is added only when a list is given; an empty list still adds it, with an empty
		// value.
		if (attachmentIn != null) {
			parms.add(new BasicNameValuePair("attachment", AttachmentInfo.asSendParameterValue(attachmentIn)));
		}
		try {
			// UrlEncodedFormEntity encodes the pairs as an application/x-www-form-urlencoded body.
			// Its only checked failure, an unsupported encoding, is wrapped so callers catch just
			// EmailParameterException.
			post.setEntity(new UrlEncodedFormEntity(parms));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new EmailParameterException(e);
		}

		return post;
	}

	/**
	 * Builds a POST request to forward an existing email to at least one new
	 * recipient. The resource is located at {@code sendemail}, with parameters in the following
	 * order: user ID, ID of the original message, to list, subject, message, cc list and then
	 * bcc list.
	 * 
	 * @throws EmailParameterException
	 */
	public static HttpUriRequest forwardEmail(String user, String originaMessageID, Iterable<String> to,
			String subject, String message, Iterable<String> cc, Iterable<String> bcc,
			Iterable<AttachmentInfo> attatchmentIdentifier)
			throws EmailParameterException {

		// This posts to the same unformatted sendemail URL as sendEmail.
		String url = config.baseurl.concat(config.sendemail);

		HttpPost post = new HttpPost(url);

		String toList = to == null ? "" : TextUtils.join(",", to);
		String ccList = cc == null ? "" : TextUtils.join(",", cc);
		String bccList = bcc == null ? "" : TextUtils.join(",", bcc);

		List<NameValuePair> parms = new ArrayList<NameValuePair>();

		parms.add(new BasicNameValuePair("uid", user));
		// omid carries the original message ID, placed directly after uid.
		parms.add(new BasicNameValuePair("omid", originaMessageID));
		parms.add(new BasicNameValuePair("mailTo", toList));
		parms.add(new BasicNameValuePair("mailSub", subject));
		parms.add(new BasicNameValuePair("mailBody", message));
		parms.add(new BasicNameValuePair("mailCC", ccList));
		parms.add(new BasicNameValuePair("mailBCC", bccList));
		if (attatchmentIdentifier != null) {
			parms.add(new BasicNameValuePair("attachment", AttachmentInfo.asSendParameterValue(attatchmentIdentifier)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(parms));
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
			throw new EmailParameterException(uee);
		}

		return post;
	}

	/**
	 * Builds a request to reply to the sender of an existing email. The resource is located at
	 * {@code sendemail}, with parameters in the following order: user ID, ID of the original
	 * message, to list, subject, message, cc list and then bcc list.
	 * 
	 * @throws EmailParameterException
	 */
	public static HttpUriRequest replyEmail (String user, String originaMessageID, Iterable<String> to,
			String subject, String message, Iterable<String> cc, Iterable<String> bcc, Iterable<AttachmentInfo> attatchmentIdentifier) 
					throws EmailParameterException {
		// Same URL, and the same fields in the same order, as forwardEmail.
		String url = config.baseurl.concat(config.sendemail);

		HttpPost post = new HttpPost(url);

		String toList = to == null ? "" : TextUtils.join(",", to);
		String ccList = cc == null ? "" : TextUtils.join(",", cc);
		String bccList = bcc == null ? "" : TextUtils.join(",", bcc);

		List<NameValuePair> parms = new ArrayList<NameValuePair>();

		parms.add(new BasicNameValuePair("uid", user));
		parms.add(new BasicNameValuePair("omid", originaMessageID));
		parms.add(new BasicNameValuePair("mailTo", toList));
		parms.add(new BasicNameValuePair("mailSub", subject));
		parms.add(new BasicNameValuePair("mailBody", message));
		parms.add(new BasicNameValuePair("mailCC", ccList));
		parms.add(new BasicNameValuePair("mailBCC", bccList));
		if (attatchmentIdentifier != null) {
			parms.add(new BasicNameValuePair("attachment", AttachmentInfo.asSendParameterValue(attatchmentIdentifier)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(parms));
		} catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
			throw new EmailParameterException(uee);
		}

		return post;
	}

	/**
	 * Builds a request to attach a file. The resource is located at {@code appendattachment}, with
	 * parameters in the following order: user ID, new file name, MIME type and file size of the
	 * {@code file} -- all as URL parameters.
	 */
	public static HttpUriRequest appendAttachment (Context context, String user, File file ) throws EmailParameterException {

		// A null file, and any path that is not an existing regular file, such as a directory or a
		// missing file, is rejected before anything else is read.
		if (file == null) {
			throw new EmailParameterException("File doesn't exist or isn't readable.");
		} else if (!file.isFile()) {
			throw new EmailParameterException("Can't attach a directory.");
		}

		Uri uri = Uri.fromFile(file);
		// The resolved type is used both as the mime argument in the URL and as the body's
		// content type.
		String mime = context.getContentResolver().getType(uri);
		if (mime == null) {
			mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase(Locale.US));
		}
		if (mime == null) {
			mime = "application/octet-stream";
		}
		String newFileName = file.getName();
		String url = config.baseurl.concat(config.appendattachment);
		// The size is the byte count from File.length, taken when the request is built.
		long size = file.length();

		HttpPost post = new HttpPost( String.format(url, user, newFileName, mime, size));
		// FileEntity reads the file only when the request body is written, so the file must still
		// exist and be unchanged at execution time.
		FileEntity entity = new FileEntity(file, mime);
		post.setEntity(entity);
		post.setHeader("x-verizon-token", "abc123");
		return post;
	}
}
