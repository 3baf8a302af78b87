/*
 * Wraps the mail backend's HTTP calls: each public method gets an SSO-protected client whose
 * response interceptor turns a 302 redirect into an IOException. It then builds a request through
 * EmailRequestFactory, UrlBuilder or a locally assembled form POST, executes it and parses the
 * JSON body with Gson. Parsed responses carry an error block whose code "0" means success; some
 * operations also accept a few other codes, and any other code is reported through Track.error
 * rather than thrown. Fetches return the payload or null, folder and message changes return a
 * boolean, and the send and draft calls return the raw response object. Uploaded files come back
 * as AttachmentInfo entries, and fetched attachments are stamped with folder, mail and part index,
 * so both kinds can be encoded into the single "~"-joined attachment parameter of a compose
 * request.
 */
package com.pelvatix.email.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.gson.AttachmentResObject;
import com.pelvatix.email.gson.EmailDetailResObject;
import com.pelvatix.email.gson.EmailListResObject;
import com.pelvatix.email.gson.EmailResObject;
import com.pelvatix.email.gson.EmailSearchListResObject;
import com.pelvatix.email.gson.FolderListResObject;
import com.pelvatix.email.model.Attachment;
import com.pelvatix.email.model.Email;
import com.pelvatix.email.model.EmailDetail;
import com.pelvatix.email.model.EmailFolder;
import com.pelvatix.email.model.EmailSearch;
import com.pelvatix.email.model.EmailUserProfile;
import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.mammoth.email.AttachmentInfo;
import com.pelvatix.mammoth.email.EmailParameterException;
import com.pelvatix.mammoth.email.EmailRequestFactory;
import com.pelvatix.thebe.config.AppConfig;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.thebe.util.HeaderCheckInterceptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

/**
 * Every member is static and the class holds no mutable state, so each call builds its own client,
 * request and Gson instance.
 */
public class EmailServices {

	/**
	 * Used as the log tag for the debug-only error code and message lines.
	 */
	private static final String CLASSTAG = EmailServices.class.getSimpleName();

	/**
	 * Gson calls createInstance for every Attachment it builds while parsing a message, so each
	 * attachment starts out knowing which folder and mail it came from. Gson then fills in the
	 * fields present in the JSON. These two values are what asForwardParameterValue later needs to
	 * reference the attachment in a forward.
	 */
	private static class AttachmentInstanceCreator implements InstanceCreator<Attachment> {

		private String folderId;
		private String mailId;

		public AttachmentInstanceCreator(String folderId, String mailId) {
			this.folderId = folderId;
			this.mailId = mailId;
		}

		/**
		 * Returns a fresh object per call; sharing one instance would make every attachment in the
		 * list the same object.
		 */
		@Override
		public Attachment createInstance(Type type) {
			Attachment att = new Attachment();
			att.folderId = folderId;
			att.mailId = mailId;
			return att;
		}
	}

	/**
	 * Adds a response interceptor to the client from BaseTaskUnit, so every response passes
	 * validateResponse before execute returns. A redirect therefore surfaces as an IOException
	 * instead of being parsed as JSON.
	 */
	public static DefaultHttpClient getSsoProtectedHttpClient(Context context) throws IOException {
		DefaultHttpClient client = BaseTaskUnit.getSsoProtectedHttpClient(context);
		client.addResponseInterceptor(new HttpResponseInterceptor() {
			@Override
			public void process(HttpResponse response, HttpContext httpContext) throws HttpException, IOException {
				validateResponse(response);
			}
		});
		return client;
	}

	/**
	 * Only status 302 is treated as a failure here. The Location target is copied into the
	 * exception message so logs show where the request was sent, and every other status passes
	 * through to the caller's parsing.
	 */
	private static void validateResponse(HttpResponse response) throws IOException {
		if (response.getStatusLine().getStatusCode() == 302) {
			String location = response.getFirstHeader("Location").getValue();
			throw new IOException(String.format("Task requires SsoUnit to access sso tokens," +
					"ValidateResponse failed. request redirected to %s.", location));
		}
	}
	
	/**
	 * Fetches user profile details from server
	 * 
	 * @param context
	 * @return EmailUserProfile
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 * @throws Exception
	 */
	public static EmailUserProfile fetchProfileFromServer(Context context)
			throws ClientProtocolException, IOException, JSONException, Exception {
		DefaultHttpClient client = getSsoProtectedHttpClient(context);
		// The empty string passed here and to the other factory and URL builder calls is the first
		// argument of each request builder.
		HttpUriRequest req = EmailRequestFactory.getProfile("");
		HttpResponse res = client.execute(req);
		InputStream iStream = res.getEntity().getContent();
		// The helper closes the stream itself, so the close on the next line runs on a stream that
		// has already been closed.
		EmailUserProfile uProfile = generateProfileFromGson(iStream);
		iStream.close();
		return uProfile;
	}

	/**
	 * Plain Gson maps the whole body straight onto EmailUserProfile, with no error block check, so
	 * a body that is JSON null yields null. The tracking event carries the user id, or null when
	 * nothing parsed.
	 */
	private static EmailUserProfile generateProfileFromGson(InputStream resValue) throws JSONException, IOException {
		GsonBuilder gBuilder = new GsonBuilder();
		Gson gson = gBuilder.create();
		EmailUserProfile pObj = gson.fromJson(new InputStreamReader(resValue), EmailUserProfile.class);
		resValue.close();
		Track.event("EMAIL", "Email_Func", "Native_Email_Profile", pObj != null ? pObj.userId : null);
		return pObj;
	}

	/**
	 * Fetches mail content details from server
	 * 
	 * @param context
	 * @param folderId
	 * @param mailId
	 * @return EmailDetail
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 */
	public static EmailDetail fetchEmailDetailFromServer(Context context, String folderId, String mailId)
			throws ClientProtocolException, IOException, JSONException {
		// Wall-clock start time for the benchmark log line below; the difference is in
		// milliseconds.
		long sTime = System.currentTimeMillis();
		DefaultHttpClient client = getSsoProtectedHttpClient(context);
		// The folder id is encoded twice: once for the form that attachments keep, and once more
		// for the request. For example "A/B" becomes "A%2FB" and then "A%252FB".
		String folderIdForPath = URLEncoder.encode(folderId, "UTF-8");
		String folderIdForQuery = URLEncoder.encode(folderIdForPath, "UTF-8");
		HttpUriRequest req = EmailRequestFactory.getMessage("", folderIdForQuery, mailId);
		HttpResponse res = client.execute(req);
		InputStream iStream = res.getEntity().getContent();
		// The once-encoded id, not the raw one, goes to the instance creator, so forwarded
		// attachments later carry that encoded form.
		EmailDetail eDetail = generateEmailDetailFromGson(folderIdForPath, mailId, iStream);
		if (eDetail != null && eDetail.attachments != null) {
			// Attachments are numbered in response order starting at 1. With three attachments
			// they get 1, 2 and 3, and asForwardParameterValue sends this number to identify the
			// part.
			int partIndex = 1; // part should start from 1
			for (Attachment att : eDetail.attachments) {
				att.partIndex = partIndex++;
			}
		}
		long eTime = System.currentTimeMillis();
		Log.d("ORM_Benchmark", "Server Fetch Time: [" + (eTime - sTime) + "]");
		return eDetail;
	}

	/**
	 * Returns the detail only when the error block exists and its code is "0", compared ignoring
	 * case. A null parse, a missing error block or any other code all give null; only the null
	 * parse and the non-zero code are reported.
	 */
	private static EmailDetail generateEmailDetailFromGson(String folderId, String mailId, InputStream resValue)
			throws JSONException, IOException {
		GsonBuilder gBuilder = new GsonBuilder();
		gBuilder.registerTypeAdapter(Attachment.class, new AttachmentInstanceCreator(folderId, mailId));
		Gson gson = gBuilder.create();
		EmailDetail mailContentObj = null;
		EmailDetailResObject rObj = gson.fromJson(new InputStreamReader(resValue), EmailDetailResObject.class);
		resValue.close();
		if (rObj == null) {
			Track.error("EMAIL, Native_Email_Detail_View, Response is null", null);
		} else if (rObj.error != null && rObj.error.code != null) {
			// The raw code and message are logged only in debug builds; release builds only send
			// the Track.error report below.
			if (AppConfig.DEBUG) {
				Log.d(CLASSTAG, "generateEmailDetailFromGson errcode " + rObj.error.code);
				Log.d(CLASSTAG, "generateEmailDetailFromGson message " + rObj.error.msg);
			}
			if (rObj.error.code.equalsIgnoreCase("0")) {
				mailContentObj = rObj.res;
			} else {
				Track.error("EMAIL, Native_Email_Detail_View, ErrorCode: "+rObj.error.code+", ErrorMsg: "+rObj.error.msg, null);
			}
		}
		return mailContentObj;
	}

	/**
	 * Fetches list of emails from server
	 * 
	 * @param context
	 * @param folderId
	 * @param startIndex
	 * @param pageSize
	 * @return List<Email>
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 */
	public static List<Email> fetchEmailListFromServer(Context context, String folderId, int startIndex,
			int pageSize) throws ClientProtocolException, IOException, JSONException {
		DefaultHttpClient client = getSsoProtectedHttpClient(context);
		// Encoded once, unlike the detail fetch, and this single-encoded id is what the request
		// factory receives.
		final String fId = URLEncoder.encode(folderId, "UTF-8");
		HttpUriRequest req = EmailRequestFactory.getEmail("", fId, startIndex, pageSize);
		// The interceptor is added after the request is built but before execute, so it applies to
		// this execution.
		client.addRequestInterceptor(new HeaderCheckInterceptor());
		HttpResponse res = client.execute(req);
		InputStream iStream = res.getEntity().getContent();
		return generateEmailListFromGson(fId, iStream);
	}

	/**
	 * The try/finally closes the response stream even when Gson throws on malformed JSON. Without
	 * it a parse failure would leave the connection's content stream open.
	 */
	private static List<Email> generateEmailListFromGson(String folderId, InputStream resValue)
			throws JSONException, IOException {
		Gson gson = new GsonBuilder().create();
		List<Email> emails = null;
		EmailListResObject rObj;
		try {
			rObj = gson.fromJson(new InputStreamReader(resValue), EmailListResObject.class);
		} finally {
			resValue.close();
		}
		if (rObj == null) {
			Track.error("EMAIL, Native_Email_Item_To_Folder, Response is null", null);
		} else if (rObj.error != null && rObj.error.code != null) {
			if (AppConfig.DEBUG) {
				Log.d(CLASSTAG, "generateEmailListFromGson errcode " + rObj.error.code);
				Log.d(CLASSTAG, "generateEmailListFromGson message " + rObj.error.msg);
			}
			if (rObj.error.code.equalsIgnoreCase("0")) {
				// Arrays.asList wraps the parsed array in a fixed-size list, so callers cannot add
				// or remove entries; an empty array gives an empty list rather than null.
				emails = Arrays.asList(rObj.res.msgHeaderList);
			} else {
				Track.error("EMAIL, Native_Email_Item_To_Folder, ErrorCode: "+rObj.error.code+", ErrorMsg: "+rObj.error.msg, null);
			}
		}
		return emails;
	}
	
	/**
	 * Fetches searched list of emails from server
	 * 
	 * @param context
	 * @param folderId
	 * @param searchKey
	 * @return List<EmailSearch>
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static List<EmailSearch> fetchEmailSearchListFromServer(Context context, String folderId, String searchKey)
			throws ClientProtocolException, IOException {
		DefaultHttpClient client = getSsoProtectedHttpClient(context);
		final String fId = URLEncoder.encode(folderId, "UTF-8");
		// The search URL is built here with a plain GET; the folder id is encoded once and the
		// search key is handed to UrlBuilder as it was given.
		HttpUriRequest req = new HttpGet(UrlBuilder.getSearchEmailUrl("", fId, searchKey));
		HttpResponse res = client.execute(req);
		InputStream iStream = res.getEntity().getContent();
		return generateEmailSearchListFromGson(iStream);
	}

	/**
	 * Same rule as the list parser: code "0" gives the headers, anything else or a missing error
	 * block gives null.
	 */
	private static List<EmailSearch> generateEmailSearchListFromGson(InputStream resValue) throws IOException {
		Gson gson = new GsonBuilder().create();
		List<EmailSearch> emails = null;
		EmailSearchListResObject rObj = gson.fromJson(new InputStreamReader(resValue), EmailSearchListResObject.class);
		resValue.close();
		if (rObj == null) {
			Track.error("EMAIL, Native_Email_Search, Response is null", null);
		} else if (rObj.error != null && rObj.error.code != null) {
			if (AppConfig.DEBUG) {
				Log.d(CLASSTAG, "generateEmailSearchListFromGson errcode " + rObj.error.code);
				Log.d(CLASSTAG, "generateEmailSearchListFromGson message " + rObj.error.msg);
			}
			if (rObj.error.code.equalsIgnoreCase("0")) {
				emails = Arrays.asList(rObj.res.msgHeaderList);
			} else {
				Track.error("EMAIL, Native_Email_Search, ErrorCode: "+rObj.error.code+", ErrorMsg: "+rObj.error.msg, null);
			}
		}
		return emails;
	}

	/**
	 * Fetches folder list from server
	 * 
	 * @param context
	 * @return List<EmailFolder>
	 * @throws JSONException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static List<EmailFolder> fetchEmailFolderFromServer(Context context)
			throws JSONException, ClientProtocolException, IOException {
		DefaultHttpClient client = getSsoProtectedHttpClient(context);
		HttpUriRequest req = EmailRequestFactory.getFolders("");
		HttpResponse res = client.execute(req);
		InputStream iStream = res.getEntity().getContent();
		return generateFolderListFromGson(iStream);
	}

	/**
	 * The success payload is the folder array itself, not a wrapper holding a header list as in
	 * the message list responses.
	 */
	private static List<EmailFolder> generateFolderListFromGson(InputStream resValue)
			throws JSONException, IOException {
		Gson gson = new GsonBuilder().create();
		List<EmailFolder> folders = null;
		FolderListResObject rObj = gson.fromJson(new InputStreamReader(resValue), FolderListResObject.class);
		resValue.close();
		if (rObj == null) {
			Track.error("EMAIL, Native_Email_View_Folder, Response is null", null);
		} else if (rObj.error != null && rObj.error.code != null) {
			if (AppConfig.DEBUG) {
				Log.d(CLASSTAG, "generateFolderListFromGson errcode " + rObj.error.code);
				Log.d(CLASSTAG, "generateFolderListFromGson message " + rObj.error.msg);
			}
			if (rObj.error.code.equalsIgnoreCase("0")) {
				folders = Arrays.asList(rObj.res);
			} else {
				Track.error("EMAIL, Native_Email_View_Folder, ErrorCode: "+rObj.error.code+", ErrorMsg: "+rObj.error.msg, null);
			}
		}
		return folders;
	}

	/**
	 * Deletes specified mail with id from server.
	 * 
	 * @param context
	 * @param mailId
	 * @param folderId
	 * @return true if deleted successfully. Otherwise false is returned.
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public static boolean deleteEmailOnServer(Context context, String mailId, String folderId)
			throws ClientProtocolException, IOException {
		// Stays false unless the response's error code is in the accepted set below, so a body
		// without an error block also reads as a failure.
		boolean ret = false;
		Gson gson = new GsonBuilder().create();
		DefaultHttpClient client = getSsoProtectedHttpClient(context);
		HttpUriRequest req = EmailRequestFactory.deleteMessage("",
				URLEncoder.encode(folderId, "UTF-8"), mailId);
		HttpResponse res = client.execute(req);
		InputStream iStream = res.getEntity().getContent();
		EmailResObject rObj = gson.fromJson(new InputStreamReader(iStream), EmailResObject.class);
		iStream.close();
		if (rObj == null) {
			Track.error("EMAIL, Native_Email_Delete, Response is null", null);
		} else if (rObj.error != null && rObj.error.code != null) {
			if (AppConfig.DEBUG) {
				Log.d(CLASSTAG, "deleteEmailOnServer errcode " + rObj.error.code);
				Log.d(CLASSTAG, "deleteEmailOnServer message " + rObj.error.msg);
			}
			// Besides "0", six more codes are treated as a completed delete and return true
			// without a Track.error report. Only codes outside this set are reported.
			if (rObj.error.code.equalsIgnoreCase("0") ||
					rObj.error.code.equalsIgnoreCase("1101") ||
					rObj.error.code.equalsIgnoreCase("1102") ||
					rObj.error.code.equalsIgnoreCase("1002") ||
                    rObj.error.code.equalsIgnoreCase("1117") ||
                    rObj.error.code.equalsIgnoreCase("1109") ||
                    rObj.error.code.equalsIgnoreCase("1104")
                    ) {
				ret = true;
			} else {
				Track.error("EMAIL, Native_Email_Delete, ErrorCode: "+rObj.error.code+", ErrorMsg: "+rObj.error.msg, null);
			}
		}
		return ret;
	}

	/**
	 * Move specified mail with id from one folder to another.
	 * 
	 * @param context
	 * @param sourceFolderId
	 * @param targetFolderId
	 * @param messageId
	 * @return true if move successfully. Otherwise false is returned.
	 * @throws ClientProtocolException
	 * @throws JSONException
	 * @throws IOException
	 */
	public static boolean moveEmailToFolder(Context context, String sourceFolderId, String targetFolderId,
			String messageId) throws ClientProtocolException, JSONException, IOException {
		// Both folder ids are encoded once; the message id is passed unencoded.
		boolean ret = false;
		Gson gson = new GsonBuilder().create();
		DefaultHttpClient client = getSsoProtectedHttpClient(context);
		HttpUriRequest req = EmailRequestFactory.moveMessage("",
				URLEncoder.encode(sourceFolderId, "UTF-8"),
				URLEncoder.encode(targetFolderId, "UTF-8"), messageId);
		HttpResponse res = client.execute(req);
		InputStream iStream = res.getEntity().getContent();
		EmailResObject rObj = gson.fromJson(new InputStreamReader(iStream), EmailResObject.class);
		iStream.close();
		if (rObj == null) {
			Track.error("EMAIL, Native_Email_Multiple_Move_to_Folder, Response is null", null);
		} else if (rObj.error != null && rObj.error.code != null) {
			if (AppConfig.DEBUG) {
				Log.d(CLASSTAG, "moveEmailToFolder errcode " + rObj.error.code);
				Log.d(CLASSTAG, "moveEmailToFolder message " + rObj.error.msg);
			}
			// Accepts "0" and three other codes; this is a smaller set than delete uses.
			if (rObj.error.code.equalsIgnoreCase("0") ||
					rObj.error.code.equalsIgnoreCase("1101") ||
					rObj.error.code.equalsIgnoreCase("1102") ||
					rObj.error.code.equalsIgnoreCase("1002")) {
				ret = true;
			} else {
				Track.error("EMAIL, Native_Email_Multiple_Move_to_Folder, ErrorCode: "+rObj.error.code+", ErrorMsg: "+rObj.error.msg, null);
			}
		}
		return ret;
	}

	/**
	 * The oMid argument reaches the form as "mid", while folderId plays no part in the request.
	 * The response is returned as parsed, even when null or carrying an error, so the caller
	 * decides what counts as success. Codes "0" and "1002" are not reported; any other code is.
	 */
	public static EmailResObject sendDraft(
            Context ctx,
            String oMid, String folderId,
            Iterable<String> to, String subject, String body,
            Iterable<String> cc, Iterable<String> bcc, Iterable<AttachmentInfo> attachmentInfo,
			Iterable<Attachment> att)
			throws EmailParameterException, IllegalStateException, IOException {

		Gson gson = new GsonBuilder().create();
		DefaultHttpClient client = getSsoProtectedHttpClient(ctx);
		HttpUriRequest req = sendDraft(
				oMid,
                to,
                subject,
                body,
                cc,
                bcc, attachmentInfo, att);
		// Sets the form content type explicitly on the request before it is sent.
		req.setHeader("Content-Type","application/x-www-form-urlencoded");
		HttpResponse res = client.execute(req);
		InputStream iStream = res.getEntity().getContent();
		EmailResObject rObj = gson.fromJson(new InputStreamReader(iStream), EmailResObject.class);
		iStream.close();
		if (rObj == null) {
			Track.error("EMAIL, Native_Email_SaveDraft, Response is null", null);
		} else if (rObj.error != null && rObj.error.code != null) {
			if (AppConfig.DEBUG) {
				Log.d(CLASSTAG, "sendDraft errcode " + rObj.error.code);
				Log.d(CLASSTAG, "sendDraft message " + rObj.error.msg);
			}
			if (!rObj.error.code.equals("0")	&&
					!rObj.error.code.equals("1002")){
				Track.error("EMAIL, Native_Email_SaveDraft, ErrorCode: "+rObj.error.code+", ErrorMsg: "+rObj.error.msg, null);
			}
		}
		return rObj;
	}

    /**
     * Builds the save-draft form POST without sending it. The folder is always "Drafts" and "uid"
     * is always empty. Null recipient lists become empty strings, and a list such as ["a","b"] is
     * joined to "a,b". Both attachment iterables are iterated without a null check, so callers
     * must pass empty ones rather than null.
     */
    public static HttpUriRequest sendDraft(
            String oMid,
            Iterable<String> to,
            String subject,
            String body,
            Iterable<String> cc,
            Iterable<String> bcc, Iterable<AttachmentInfo> attachinfo, Iterable<Attachment> attachments) throws EmailParameterException {

        String endpoint = UrlBuilder.getSaveDraftUrl();
        HttpPost post = new HttpPost(endpoint);
        String sendTo = (to == null ? "" : TextUtils.join(",", to));
        String ccTo  = (cc == null ? "" : TextUtils.join(",", cc));
        String bccTo = (bcc == null ? "" : TextUtils.join(",", bcc));

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("mid", oMid));
        parameters.add(new BasicNameValuePair("NetworkStatus", "Y"));
        parameters.add(new BasicNameValuePair("fid", "Drafts"));
        parameters.add(new BasicNameValuePair("uid", ""));
        parameters.add(new BasicNameValuePair("mailTo", sendTo));
        parameters.add(new BasicNameValuePair("mailSub", subject));
        parameters.add(new BasicNameValuePair("mailBody", body));
        parameters.add(new BasicNameValuePair("mailCC", ccTo));
        parameters.add(new BasicNameValuePair("mailBcc", bccTo));
        parameters.add(new BasicNameValuePair("attachment", asSendParameterValue(attachinfo, attachments)));

        try {
            // UrlEncodedFormEntity encodes the pairs with HttpClient's default charset; the
            // unsupported-encoding case is rethrown as EmailParameterException after a tracking
            // event.
            post.setEntity(new UrlEncodedFormEntity(parameters));

        } catch (UnsupportedEncodingException e) {
			Track.event("EMAIL", "Email_Func", "Native_Email_Exception", e.getMessage());
            e.printStackTrace();
            throw new EmailParameterException(e);
        }
        return post;

    }

	/**
	 * The MIME type is Base64-encoded and the line breaks that Base64.DEFAULT inserts are removed,
	 * so the value contains no newline. For example "text/plain" gives "dGV4dC9wbGFpbg==" and the
	 * entry becomes "upload:dGV4dC9wbGFpbg==:<actual>:<original>". The file names are inserted
	 * raw, so a ':' or '~' in a name would blur the field boundaries.
	 */
	static String asSendParameterValue(AttachmentInfo info) {
		String mime = Base64.encodeToString(info.mimeType.getBytes(), Base64.DEFAULT).replaceAll("\\n","");
		return String.format("upload:%s:%s:%s", mime, info.actualFileName, info.originalFileName);
	}

	/**
	 * Joins one entry per uploaded file with "~". Two files give "upload:…~upload:…", and an empty
	 * iterable gives an empty string.
	 */
	static String asSendParameterValue(Iterable<AttachmentInfo> items) {
		ArrayList<String> results = new ArrayList<String>();
		for (AttachmentInfo info: items) {
			results.add(asSendParameterValue(info));
		}
		String[] data = results.toArray(new String[0]);
		return TextUtils.join("~", data);
	}

	/**
	 * Uploaded files come first and forwarded parts after them, all joined with "~" into the
	 * single attachment parameter.
	 */
	static String asSendParameterValue(Iterable<AttachmentInfo> items, Iterable<Attachment> forwardItems) {
		ArrayList<String> results = new ArrayList<String>();
		for (AttachmentInfo info: items) {
			results.add(asSendParameterValue(info));
		}
		for (Attachment forward : forwardItems) {
			results.add(asForwardParameterValue(forward));
		}
		String[] data = results.toArray(new String[0]);
		return TextUtils.join("~", data);
	}

	/**
	 * Each of the three fields is Base64-encoded with line breaks stripped. For example part index
	 * 2 becomes "Mg==", giving "message:Mg==:<b64 mail id>:<b64 folder id>". The folder id here is
	 * the once-encoded value stamped on by AttachmentInstanceCreator.
	 */
	static String asForwardParameterValue(Attachment att) {
		String pIndex = Base64.encodeToString(String.valueOf(att.partIndex).getBytes(), Base64.DEFAULT).replaceAll("\\n","");
		String mId = Base64.encodeToString(att.mailId.getBytes(), Base64.DEFAULT).replaceAll("\\n","");
		String fId = Base64.encodeToString(att.folderId.getBytes(), Base64.DEFAULT).replaceAll("\\n","");
		return String.format("message:%s:%s:%s", pIndex, mId, fId);
	}

	/**
	 * To upload the attachment file onto server
	 * @param ctx
	 * @param file
	 * @param attList
	 * @return always false
	 * @throws IllegalStateException
	 * @throws IOException
	 * @throws EmailParameterException
	 */
	public static boolean uploadFile(Context ctx, File file, List<AttachmentInfo> attList)
			throws IllegalStateException, IOException, EmailParameterException {
		// Never changed, so the result reaches the caller only through the entries appended to
		// attList.
		boolean ret = false;
		Gson gson = new GsonBuilder().create();
		DefaultHttpClient client = getSsoProtectedHttpClient(ctx);
		HttpUriRequest req = appendAttachment(ctx, file);
		HttpResponse res;
		try {
			// The finally block closes the file stream held by the request entity whether execute
			// succeeds or throws, which releases the file handle.
			res = client.execute(req);
		} finally {
			((HttpPost) req).getEntity().getContent().close();
		}
		// Reads the whole response body into a string before parsing. A missing or empty result
		// array is handled differently: the first throws, the second adds nothing.
		String json = EntityUtils.toString(res.getEntity());
		AttachmentResObject rObj = gson.fromJson(json, AttachmentResObject.class);

		if (rObj == null || rObj.res == null) {
			throw new IOException("Upload failed: no result in the response");
		}
		// One AttachmentInfo is appended per server result, in response order. The server's mime
		// field becomes mimeType, which asSendParameterValue later Base64-encodes.
		for(int i=0; i<rObj.res.length; i++){

			AttachmentInfo aInfo = new AttachmentInfo();
			aInfo.originalFileName = rObj.res[i].originalFileName;
			aInfo.actualFileName = rObj.res[i].actualFileName;
			aInfo.mimeType = rObj.res[i].mime;
			attList.add(aInfo);
		}
		return ret;
	}

	/**
	 * Rejects a null file or a non-file such as a directory before opening anything. The endpoint
	 * is a format string filled with an empty first value, the URL-encoded name, the MIME type and
	 * the byte size, in that order.
	 */
	private static HttpUriRequest appendAttachment(Context context, File file) throws EmailParameterException,
            FileNotFoundException, UnsupportedEncodingException {
        if (file == null) {
            throw new EmailParameterException("File doesn't exist or isn't readable.");
        }
        if (!file.isFile()) {
            throw new EmailParameterException("Can't attach a directory.");
        }

        String mimeType = Util.getMimeType(context, file.getAbsolutePath());
        String fileName = file.getName();
		String endpoint = UrlBuilder.getUploadFileUrl();
		long size = file.length();

		// URLEncoder turns spaces into '+', so "my report.pdf" is sent as "my+report.pdf".
		HttpPost result = new HttpPost(String.format(endpoint, "", URLEncoder.encode(fileName, "UTF-8"), mimeType, size));
		// The stream stays open after this method returns; uploadFile closes it once the request
		// has executed.
		FileInputStream fileInputStream = new FileInputStream(file);
        // The entity streams the file with its exact length, so the body is not buffered in
        // memory.
        InputStreamEntity reqEntity = new InputStreamEntity(fileInputStream, file.length());
        result.setEntity(reqEntity);
        reqEntity.setContentType("binary/octet-stream");
        result.setHeader("x-verizon-token", "abc123");

        return result;
    }

	/**
	 * Returns the parsed response as is, null included. Codes "0" and "1110" are not reported;
	 * every other code goes to Track.error.
	 */
	public static EmailResObject sendEmail(
            Context ctx,
            String action,
            String oMid,
            String oFid,
            Iterable<String> to,
            String subject,
            String body,
            Iterable<String> cc,
            Iterable<String> bcc,
            Iterable<AttachmentInfo> attachmentInfo,
			Iterable<Attachment> eAttachments)
			throws ClientProtocolException, IOException, EmailParameterException {

		Gson gson = new GsonBuilder().create();
		DefaultHttpClient client = getSsoProtectedHttpClient(ctx);
		HttpUriRequest req = getSendEmailRequest(action, oMid, oFid, to, subject, body, cc, bcc, attachmentInfo,
				eAttachments);

		req.setHeader("Content-Type", "application/x-www-form-urlencoded");
		HttpResponse res = client.execute(req);
		InputStream iStream = res.getEntity().getContent();
		EmailResObject rObj = gson.fromJson(new InputStreamReader(iStream), EmailResObject.class);
		iStream.close();
		if (rObj == null) {
			Track.error("EMAIL, Native_Email_Send, Response is null", null);
		} else if (rObj.error != null && rObj.error.code != null) {
			if (AppConfig.DEBUG) {
				Log.d(CLASSTAG, "sendEmail: Response errCode " + rObj.error.code);
				Log.d(CLASSTAG, "sendEmail: Response message " + rObj.error.msg);
			}
			if (!rObj.error.code.equals("0")	&&
					!rObj.error.code.equals("1110")){
				Track.error("EMAIL, Native_Email_Send, ErrorCode: "+rObj.error.code+", ErrorMsg: "+rObj.error.msg, null);
			}
		}
		return rObj;
	}

	/**
	 * The "action" field is always "4", and the caller's action is sent as "actionType". The
	 * original message id and folder go in "omid" and "fid".
	 */
	private static HttpUriRequest getSendEmailRequest(String action, String oMid, String oFid, Iterable<String> to,
			String subject, String body, Iterable<String> cc, Iterable<String> bcc,
			Iterable<AttachmentInfo> attachments, Iterable<Attachment> eAttachments) throws EmailParameterException {

		String endpoint = UrlBuilder.getSendMailUrl();
		HttpPost post = new HttpPost(endpoint);
		String sendTo = (to == null ? "" : TextUtils.join(",", to));
		String ccTo = (cc == null ? "" : TextUtils.join(",", cc));
		String bccTo = (bcc == null ? "" : TextUtils.join(",", bcc));

		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("omid", oMid));
		parameters.add(new BasicNameValuePair("action", "4"));
		parameters.add(new BasicNameValuePair("actionType", action));
		parameters.add(new BasicNameValuePair("Event", "ComposeEmail"));
		parameters.add(new BasicNameValuePair("NetworkStatus", "Y"));

		// Fall back to the Inbox when no folder was given.
		if (oFid == null || oFid.equals("")) {
			parameters.add(new BasicNameValuePair("fid", "Inbox"));
		} else {
			parameters.add(new BasicNameValuePair("fid", oFid));
		}

		parameters.add(new BasicNameValuePair("uid", ""));
		parameters.add(new BasicNameValuePair("mailTo", sendTo));
		parameters.add(new BasicNameValuePair("mailSub", subject));
		parameters.add(new BasicNameValuePair("mailBody", body));
		parameters.add(new BasicNameValuePair("mailCC", ccTo));
		parameters.add(new BasicNameValuePair("mailBcc", bccTo));

		// Forwarded mails also carry the original message's attachments
		if (action != null && (action.equals("f") || action.equals("d"))) {
			parameters.add(new BasicNameValuePair("attachment", asSendParameterValue(attachments, eAttachments)));
		} else {
			parameters.add(new BasicNameValuePair("attachment", asSendParameterValue(attachments)));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(parameters));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new EmailParameterException(e);
		}
		return post;
	}

	/**
	 * Changes the email read/unread status on server
	 * 
	 * @param context
	 * @param mailId
	 * @param folderId
	 * @param flag
	 * @return boolean
	 * @throws IOException
	 * @throws JSONException
	 * @throws Exception
	 */
	public static boolean updateEmailStatusOnServer(Context context, String mailId, String folderId,
			String flag) throws IOException, JSONException, Exception {
		// The flag is sent to the server unchanged. The value "1" only selects the read rather
		// than unread tracking label, and a null flag would fail in those label checks.
		boolean ret = false;
		Gson gson = new GsonBuilder().create();
		DefaultHttpClient client = getSsoProtectedHttpClient(context);
		String url = UrlBuilder.getUpdateEmailStatusUrl("", mailId, URLEncoder.encode(folderId, "UTF-8"),
				flag);
		HttpUriRequest req = new HttpGet(url);
		HttpResponse res = client.execute(req);
		InputStream iStream = res.getEntity().getContent();
		EmailResObject rObj = gson.fromJson(new InputStreamReader(iStream), EmailResObject.class);
		iStream.close();
		if (rObj == null) {
			if(flag.equals("1")) {
                Track.error("EMAIL, Native_Email_Mark_Read, Response is null", null);
			} else {
                Track.error("EMAIL, Native_Email_Mark_Unread, Response is null", null);
			}
		} else if (rObj.error != null && rObj.error.code != null) {
			if (AppConfig.DEBUG) {
				Log.d(CLASSTAG, "updateEmailStatusOnServer errcode " + rObj.error.code);
				Log.d(CLASSTAG, "updateEmailStatusOnServer message " + rObj.error.msg);
			}
			// Accepts the same four codes as moveEmailToFolder.
			if (rObj.error.code.equalsIgnoreCase("0") ||
					rObj.error.code.equalsIgnoreCase("1101") ||
					rObj.error.code.equalsIgnoreCase("1102") ||
					rObj.error.code.equalsIgnoreCase("1002")) {
				ret = true;
			} else {
                if(flag.equals("1")) {
                    Track.error("EMAIL, Native_Email_Mark_Read, ErrorCode: "+rObj.error.code+", ErrorMsg: "+rObj.error.msg, null);
                } else {
                    Track.error("EMAIL, Native_Email_Mark_Unread, ErrorCode: "+rObj.error.code+", ErrorMsg: "+rObj.error.msg, null);
                }
			}
		}
		return ret;
	}

	/**
	 * The folder name is URL-encoded once, and the request also carries the app's User-Agent
	 * header. Only codes "0" and "1002" give true.
	 */
	public static boolean addEmailFolder(Context context, String folderName) throws IOException{
		boolean ret = false;
		Gson gson = new GsonBuilder().create();
		DefaultHttpClient client = getSsoProtectedHttpClient(context);
		HttpUriRequest req = EmailRequestFactory.createFolder("",URLEncoder.encode(folderName, "UTF-8"));
		req.setHeader("User-Agent", AppUtil.getUserAgent());
		HttpResponse res = client.execute(req);
		InputStream iStream = res.getEntity().getContent();
		EmailResObject rObj = gson.fromJson(new InputStreamReader(iStream), EmailResObject.class);
		iStream.close();
		if(rObj == null) {
			Track.error("EMAIL, Native_Email_Create_Folder, Response is null", null);
		} else if (rObj.error != null && rObj.error.code != null) {
			if (AppConfig.DEBUG) {
				Log.d(CLASSTAG, "addEmailFolder: Response errCode " + rObj.error.code);
				Log.d(CLASSTAG, "addEmailFolder: Response message " + rObj.error.msg);
			}
			if (!rObj.error.code.equalsIgnoreCase("0")
					&& !rObj.error.code.equalsIgnoreCase("1002")) {
				Track.error("EMAIL, Native_Email_Create_Folder, ErrorCode: "+rObj.error.code+", ErrorMsg: "+rObj.error.msg, null);
			} else {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Codes "0", "1002", "1101", "1117" and "1103" all count as a deleted folder and return true.
	 * Any other code is reported and returns false, as does a response without an error block.
	 */
	public static boolean deleteEmailFolder(Context context, String folderName) throws ClientProtocolException, IOException{
		boolean ret = false;
		Gson gson = new GsonBuilder().create();
		DefaultHttpClient client = getSsoProtectedHttpClient(context);
		HttpUriRequest req = EmailRequestFactory.deleteFolder("",URLEncoder.encode(folderName, "UTF-8"));
		HttpResponse res = client.execute(req);
		InputStream iStream = res.getEntity().getContent();
		EmailResObject rObj = gson.fromJson(new InputStreamReader(iStream), EmailResObject.class);
		iStream.close();
		if(rObj == null) {
			Track.error("EMAIL, Native_Email_Delete_Folder, Response is null", null);
		} else if (rObj.error != null && rObj.error.code != null) {
			if (AppConfig.DEBUG) {
				Log.d(CLASSTAG, "deleteEmailFolder: Response errCode " + rObj.error.code);
				Log.d(CLASSTAG, "deleteEmailFolder: Response message " + rObj.error.msg);
			}
			if (!rObj.error.code.equalsIgnoreCase("0")
					&& !rObj.error.code.equalsIgnoreCase("1002")
					&& !rObj.error.code.equalsIgnoreCase("1101")
					&& !rObj.error.code.equalsIgnoreCase("1117")
					&& !rObj.error.code.equalsIgnoreCase("1103")
			) {
				Track.error("EMAIL, Native_Email_Delete_Folder, ErrorCode: "+rObj.error.code+", ErrorMsg: "+rObj.error.msg, null);
			} else {
				ret = true;
			}
		}
		return ret;
	}

}
