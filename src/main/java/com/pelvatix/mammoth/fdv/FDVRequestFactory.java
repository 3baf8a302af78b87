/*
 * Builds Apache HttpClient POST requests for a voice service's profile, call log, voicemail and
 * call-block operations, without sending them. newInstance must run first: it loads
 * FDVConfiguration for the URL parts and writes a device description into a static field shared by
 * every instance. Each request method joins base_url, a configured path and an operation name into
 * the URL. It then fills a fixed XML template with the account id, that description and its
 * arguments. The result is sent as one form field, requestXml.
 */
package com.pelvatix.mammoth.fdv;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.pelvatix.util.ConfigManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

public final class FDVRequestFactory {

	private static final String OS_NAME = "Android";
	private static final int MAILBOX_NUMBER = 0;
	private static final String TIMEZONE = "GMT";
	/**
	 * Static, so each newInstance call overwrites it for all existing factories; it stays empty
	 * until the first call, and every request embeds it in the clickstreamSession element.
	 */
	private static String CLICKSTREAM_DATA = "";

	/**
	 * Private so that instances come only from newInstance, which sets config; a factory without
	 * config would throw NullPointerException on its first request.
	 */
	private FDVRequestFactory() {
	}
	
	// guards the loading of the configuration
	private final Object LOCK = new Object();
	/**
	 * Read by every request method to build URLs; assigned once, inside newInstance, before the
	 * factory is returned.
	 */
	private FDVConfiguration config;

	/**
	 * Reads the OS release and app version, builds the shared clickstream string, then loads the
	 * configuration; an IOException from the load propagates and no factory is returned.
	 */
	public static FDVRequestFactory newInstance(Context context)throws IOException {
		FDVRequestFactory factory = new FDVRequestFactory();
		String osVersion = Build.VERSION.RELEASE;
		String appVersion = getAppVersion(context);
		// With OS release X and app version Y this yields "Android - X AppVersion - Y"; if the
		// version lookup failed, the text ends in "null".
		CLICKSTREAM_DATA = OS_NAME + " - "+osVersion+" "+"AppVersion - "+appVersion;
		// The lock is held only while config is assigned; it is taken here, before the factory is
		// visible to any other caller.
		synchronized (factory.LOCK) {
			factory.config = ConfigManager.load("com.pelvatix.mammoth.fdv.xml",
					FDVConfiguration.class);
		}
		return factory;
	}

	/**
	 * Returns the versionName from the package manager, or null when the package is not found,
	 * after printing the stack trace.
	 */
	private static String getAppVersion(Context context) {
		String returnVersion = null;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			returnVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return returnVersion;
	}

	/**
	 * Builds the complete-profile request; its body carries only the header, with an empty body
	 * element.
	 */
	public HttpUriRequest getUserProfile(String ssoUserId) throws FDVParameterException {
		// No separator is added between base_url and the path, so with base_url "A/" and profile
		// "p" the URL is "A/p/getCompleteUserProfile"; any slash between them must come from the
		// configuration.
		final String url = String.format("%s%s/%s", config.base_url,
				config.profile, "getCompleteUserProfile");

		// The source IP is always the loopback address; the value sent as accountId is the
		// caller's SSO user id.
		String formatString = "requestXml=<FDVCRequest><header><accountId>%s</accountId>"
				+ "<sourceIP>127.0.0.1</sourceIP><action>Profile.getCompleteUserProfile</action>"
				+ "<clickstreamSession>%s</clickstreamSession></header><body>"
				+ "</body></FDVCRequest>";
		// String.format inserts each argument as given, so a null ssoUserId appears as the text
		// "null" in the XML.
		String body = String.format(formatString, ssoUserId, CLICKSTREAM_DATA);

		HttpPost post = new HttpPost(url);
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");
		try {
			// StringEntity can report an unsupported encoding; it is wrapped so callers handle
			// only FDVParameterException.
			post.setEntity(new StringEntity(body));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new FDVParameterException(e);

		}
		return post;
	}

	/**
	 * Requests the call log for telephone number TN, with timestamps asked for in the fixed GMT
	 * time zone.
	 */
	public HttpUriRequest getCallLogs(String ssoUserId, String TN)
			throws FDVParameterException {
		final String url = String.format("%s%s/%s", config.base_url,
				config.calls, "getCalls");
		String requestString = "requestXml=<FDVCRequest><header><accountId>%s</accountId>"
				+ "<sourceIP>127.0.0.1</sourceIP><action>CallsManager.getCalls</action>"
				+ "<clickstreamSession>%s</clickstreamSession></header><body>"
				+ "<TN>%s</TN>" + "<timeZone>%s</timeZone>" + "</body></FDVCRequest>";
		// Arguments must stay in the template's placeholder order: account, clickstream, TN, time
		// zone.
		String body = String.format(requestString, ssoUserId, CLICKSTREAM_DATA, TN, TIMEZONE);

		HttpPost entity = new HttpPost(url);
		entity.setHeader("Content-Type", "application/x-www-form-urlencoded");
		try {
			entity.setEntity(new StringEntity(body));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new FDVParameterException(e);
		}
		return entity;

	}



	/**
	 * Deletes the given call log entries in one request; passing no ids still sends an empty
	 * CallSequenceIDs element.
	 */
	public HttpUriRequest deleteCallLogs(String ssoUserId, String TN,
		String...	 callSequenceID ) throws FDVParameterException {

		final String url = String.format("%s%s/%s", config.base_url,
				config.calls, "deleteCall");
		
		StringBuilder ids=new StringBuilder();
		String formatString ="<CallSequenceID>%s</CallSequenceID>";
		// Each id becomes its own element, so ids "a" and "b" give
		// "<CallSequenceID>a</CallSequenceID><CallSequenceID>b</CallSequenceID>"; the ids are
		// inserted as given.
		for(int i=0;i<callSequenceID.length;i++){
			ids.append(String.format(formatString, callSequenceID[i]));
		}
		
		String requestString = "requestXml=<FDVCRequest><header><accountId>%s</accountId>"
				+ "<sourceIP>127.0.0.1</sourceIP><action>Calls.deleteCall</action>"
				+ "<clickstreamSession>%s</clickstreamSession></header><body>"
				+ "<TN>%s</TN>" + "<CallSequenceIDs>%s</CallSequenceIDs>" + "</body></FDVCRequest>";
		String body = String.format(requestString, ssoUserId, CLICKSTREAM_DATA, TN, ids.toString());

		HttpPost entity = new HttpPost(url);
		entity.setHeader("Content-Type", "application/x-www-form-urlencoded");
		
		try {
			entity.setEntity(new StringEntity(body));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new FDVParameterException(e);
		}
		return entity;
	}

	/**
	 * Marks the listed call log entries as read or unread; a null list throws NullPointerException
	 * at size(), and an empty list yields an empty id element.
	 */
	public HttpUriRequest markCallLogs(String ssoUserId, String TN, 
			boolean read,
			List<String>	callSequenceIDs
			) throws FDVParameterException {

		final String url = String.format("%s%s/%s", config.base_url,
				config.calls, "markCall");
		
		StringBuilder ids=new StringBuilder();
		String callSeqIDFormatStr = "<CallSequenceID>%s</CallSequenceID>";
		for(int i=0;i<callSequenceIDs.size();i++){
			ids.append(String.format(callSeqIDFormatStr,callSequenceIDs.get(i)));
		}
		//note: callType: Y is for unread and N is for read.
		final String callType = read ? "N" : "Y";
		String requestFormatString = "requestXml=<FDVCRequest><header><accountId>%s</accountId>"
				+ "<sourceIP>127.0.0.1</sourceIP><action>Calls.markCall</action>"
				+ "<clickstreamSession>%s</clickstreamSession></header><body>"
				+ "<TN>%s</TN><CallSequenceIDs>%s</CallSequenceIDs>"
				+ "<callType>%s</callType>"
				+ "</body></FDVCRequest>";
		String body = String.format(requestFormatString, ssoUserId, CLICKSTREAM_DATA, TN, ids.toString(), callType);

		HttpPost entity = new HttpPost(url);
		entity.setHeader("Content-Type", "application/x-www-form-urlencoded");
		
		try {
			entity.setEntity(new StringEntity(body));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new FDVParameterException(e);
		}
		return entity;
	}

	/**
	 * Lists the voicemails in mailbox 0 for TN, with times in GMT.
	 */
	public HttpUriRequest getVoicemails(String ssoUserId, String TN) throws FDVParameterException {
		final String url = String.format("%s%s/%s", config.base_url,
				config.voicemail, "getVoiceMails");
		String requestString = "requestXml=<FDVCRequest><header><accountId>%s</accountId>"
				+ "<sourceIP>127.0.0.1</sourceIP><action>VoiceMails.getVoiceMails</action>"
				+ "<clickstreamSession>%s</clickstreamSession></header><body>"
				+ "<TN>%s</TN>"
				+ "<mailBoxNo>%s</mailBoxNo><timeZone>%s</timeZone></body></FDVCRequest>";
		// MAILBOX_NUMBER is an int formatted through %s, so it appears as "0".
		String body = String.format(requestString, ssoUserId,
				CLICKSTREAM_DATA, TN, MAILBOX_NUMBER, TIMEZONE);
		HttpPost entity = new HttpPost(url);
		entity.setHeader("Content-Type", "application/x-www-form-urlencoded");
		try {
			entity.setEntity(new StringEntity(body));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new FDVParameterException(e);
		}
		return entity;
	}

	public HttpUriRequest markVoicemail(String ssoUserId, String TN, String messageId) throws FDVParameterException {
		final String url = String.format("%s%s/%s", config.base_url,
				config.voicemail, "markVoiceMail");
		// Unlike the other voicemail calls, this template writes mailbox 0 and vmType N as
		// literals instead of using MAILBOX_NUMBER, so changing that constant does not affect this
		// request.
		String requestFormatString = "requestXml=<FDVCRequest><header><accountId>%s</accountId>"
				+ "<sourceIP>127.0.0.1</sourceIP><action>VoiceMails.markVoiceMail</action>"
				+ "<clickstreamSession>%s</clickstreamSession></header><body>"
				+ "<TN>%s</TN><mailBoxNo>0</mailBoxNo>"
				+ "<MessageID>%s</MessageID><vmType>N</vmType>"
				+ "</body></FDVCRequest>";
		String body = String.format(requestFormatString, ssoUserId, CLICKSTREAM_DATA, TN, messageId);
		
		HttpPost entity = new HttpPost(url);
		entity.setHeader("Content-Type", "application/x-www-form-urlencoded");
		try {
			entity.setEntity(new StringEntity(body));	
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new FDVParameterException(e);
		}
		return entity;


	}

	/**
	 * Deletes any number of voicemails; each message id gets its own VMList entry inside
	 * VMLogDetails.
	 */
	public HttpUriRequest deleteVoicemails(String ssoUserId, String TN, String... messageIDs) throws FDVParameterException {
		final String url = String.format("%s%s/%s", config.base_url,
				config.voicemail, "deleteVoiceMail");
		
		StringBuilder ids = new StringBuilder();
		// Every entry carries vmType 0, so ids "m1" and "m2" produce two VMList blocks differing
		// only in MessageID.
		String vmListFormat = "<VMList><MessageID>%s</MessageID><vmType>0</vmType></VMList>";
		for(int i=0;i<messageIDs.length;i++){
			ids.append(String.format(vmListFormat, messageIDs[i]));
		}
		
		String formatString ="requestXml=<FDVCRequest><header><accountId>%s</accountId>"
				+ "<sourceIP>127.0.0.1</sourceIP><action>VoiceMails.deleteVoiceMail</action>"
				+ "<clickstreamSession>%s</clickstreamSession></header><body>"
				+ "<TN>%s</TN>"
				+ "<mailBoxNo>%s</mailBoxNo><VMLogDetails>%s</VMLogDetails></body></FDVCRequest>";
		
		String body = String.format(formatString, ssoUserId, CLICKSTREAM_DATA, TN, MAILBOX_NUMBER, ids.toString());
	
		HttpPost entity = new HttpPost(url);
		entity.setHeader("Content-Type", "application/x-www-form-urlencoded");
		
		try {
			entity.setEntity(new StringEntity(body));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new FDVParameterException(e);
		}

		return entity;

	}

	/**
	 * Renews one voicemail by message id in mailbox MAILBOX_NUMBER.
	 */
	public HttpUriRequest renewVoicemail(String ssoUserId, String TN, String messageId) throws FDVParameterException {
		final String url = String.format("%s%s/%s", config.base_url,
				config.voicemail, "renewVoiceMail");
		
		String reqFormatString = "requestXml=<FDVCRequest><header><accountId>%s</accountId>"
				+ "<sourceIP>127.0.0.1</sourceIP><action>VoiceMails.renewVoiceMail</action>"
				+ "<clickstreamSession>%s</clickstreamSession></header><body>"
				+ "<TN>%s</TN><mailBoxNo>%s</mailBoxNo>"
				+ "<MessageID>%s</MessageID>"
				+ "</body></FDVCRequest>";
		String body = String.format(reqFormatString,
				ssoUserId, CLICKSTREAM_DATA, TN, MAILBOX_NUMBER, messageId);
			
		HttpPost entity = new HttpPost(url);
		entity.setHeader("Content-Type", "application/x-www-form-urlencoded");
		
		try {
			entity.setEntity(new StringEntity(body));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new FDVParameterException(e);
		}
		return entity;
	}

	/**
	 * Fetches a single voicemail message; the URL segment "FetchVoiceMailMessage" and the action
	 * "VoiceMails.GetVoiceMailMessages" are separate strings, so changing one does not change the
	 * other.
	 */
	public HttpUriRequest getVoicemailMessage(String ssoUserId, String TN, String voicemailId) throws FDVParameterException {
		final String url = String.format("%s%s/%s", config.base_url,
				config.voicemail, "FetchVoiceMailMessage");
				
		String formatString = "requestXml=<FDVCRequest><header><accountId>%s</accountId>" + "<sourceIP>127.0.0.1</sourceIP>"
				+ "<action>VoiceMails.GetVoiceMailMessages</action>"
				+ "<clickstreamSession>%s</clickstreamSession></header><body>"
				+ "<TN>%s</TN><mailBoxNo>%s</mailBoxNo><VMId>%s</VMId><VMfromTN/>"
				+ "</body></FDVCRequest>";
				
		String body = String.format(formatString,
				ssoUserId, CLICKSTREAM_DATA, TN, MAILBOX_NUMBER, voicemailId);
		HttpPost entity = new HttpPost(url);
		entity.setHeader("Content-Type", "application/x-www-form-urlencoded");		
		try {
			entity.setEntity(new StringEntity(body));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new FDVParameterException(e);
		}
		return entity;

	}

	/**
	 * Lists the numbers blocked for TN, using the incoming_call_block path from the configuration.
	 */
	public HttpUriRequest getBlockedCallers(String ssoUserId, String TN) throws FDVParameterException {
		final String url = String.format("%s%s/%s", config.base_url,
				config.incoming_call_block, "getICBNumbers");
		String formatString = "requestXml=<FDVCRequest><header><accountId>%s</accountId>"
				+ "<sourceIP>127.0.0.1</sourceIP><action>IncomingCallBlock.getICBNumbers</action>"
				+ "<clickstreamSession>%s</clickstreamSession></header><body>"
				+ "<TN>%s</TN>" + "</body></FDVCRequest>";
		String body = String.format(formatString,
				ssoUserId, CLICKSTREAM_DATA, TN);
		HttpPost entity = new HttpPost(url);
		entity.setHeader("Content-Type", "application/x-www-form-urlencoded");
		try {
			entity.setEntity(new StringEntity(body));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new FDVParameterException(e);
		}
		return entity;
	}

	/**
	 * Removes one number, callerId, from TN's block list; it is sent as the single ICBTN element.
	 */
	public HttpUriRequest unblockCaller(String ssoUserId, String TN, String callerId) throws FDVParameterException {
		final String url = String.format("%s%s/%s", config.base_url,
				config.incoming_call_block, "deleteICBNumber");
		String formatString ="requestXml=<FDVCRequest><header><accountId>%s</accountId>"
				+ "<sourceIP>127.0.0.1</sourceIP><action>CallingFeatures.deleteICBNumber</action>"
				+ "<clickstreamSession>%s</clickstreamSession></header><body>"
				+ "<TN>%s</TN>" + "<ICBTN>%s</ICBTN>"
				+ "</body></FDVCRequest>";
		String body = String.format(formatString,
				ssoUserId, CLICKSTREAM_DATA, TN, callerId);
		
		HttpPost entity = new HttpPost(url);
		entity.setHeader("Content-Type", "application/x-www-form-urlencoded");	
		try {
			entity.setEntity(new StringEntity(body));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new FDVParameterException(e);
		}
		return entity;

	}

	/**
	 * Blocks one caller; the template wraps the single callerId in an ICBTNs list, so blocking
	 * several numbers takes one request each.
	 */
	public HttpUriRequest blockCaller(String ssoUserId, String TN, String callerId) throws FDVParameterException {
		final String url = String.format("%s%s/%s", config.base_url,
				config.incoming_call_block, "addICBNumbers");
		String formatString ="requestXml=<FDVCRequest><header><accountId>%s</accountId>"
				+ "<sourceIP>127.0.0.1</sourceIP><action>CallingFeatures.addICBNumbers</action>"
				+ "<clickstreamSession>%s</clickstreamSession></header><body>"
				+ "<TN>%s</TN>" + "<ICBTNs><ICBTN>%s</ICBTN></ICBTNs>"
				+ "</body></FDVCRequest>";

		String body = String.format(formatString,
				ssoUserId, CLICKSTREAM_DATA, TN, callerId);
		HttpPost entity = new HttpPost(url);
		entity.setHeader("Content-Type", "application/x-www-form-urlencoded");
		try {
			entity.setEntity(new StringEntity(body));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new FDVParameterException(e);
		}
		return entity;

	}


}
