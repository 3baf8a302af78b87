/*
 * Talks to the simple push server with form-encoded POSTs. Register sends app, OS and device
 * details plus the push registration id to /register, and unregister sends only the app id
 * and registration id to /unregister. Incoming push intents are logged key by key. Inbox and status requests
 * return null, so AppServerAgent's getInbox and setMessageRead throw their exceptions when this
 * agent is configured.
 */
package com.pelvatix.pushed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelvatix.pushed.api.AppServerAgent;
import com.pelvatix.pushed.api.SetStatusException;
import com.pelvatix.util.DeviceIdentity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

/**
 * A simple implementation of the abstract AppServerAgent class to 
 * handle registration and unregistration messages. This class
 * also handles processing of incoming push messages.
 * 
 */
public class SimpleServerAgent extends AppServerAgent {

	private static final String TAG = "SimpleServerAgent";
	/**
	 * Base URL; each request appends its action path, e.g. "/register" for the register URL.
	 */
	private static final String ENDPOINT = "https://push-simple.example";
			
	/**
	 * Form field names the server reads; the register and unregister bodies use them as keys.
	 */
	private static final String KEY_VZID = "vzid";
	private static final String KEY_APP_ID = "appId";
	private static final String KEY_REG_ID = "regId";
	private static final String KEY_DEVICE_ID = "devId";
	private static final String KEY_OS_TYPE = "osType";
	private static final String KEY_DEVICE_IP = "devIP";
	private static final String KEY_DEVICE_NAME = "devName";
	private static final String KEY_OS_VERSION = "osVersion";
	private static final String KEY_APP_VERSION = "appVer";
	private static final String KEY_DEVICE_MODEL = "devModel";
	
	/**
	 * The application identifier sent to the app server.	
	 */
	@Override
	protected String getAppId(Context context) {
		String appId = "202";		
		return appId;
	}
	
	@Override
	protected HttpUriRequest getRegisterRequest(Context context, String registrationId) {
		String endpoint = String.format("%s/register", ENDPOINT);
		HttpPost request = new HttpPost(endpoint);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();				
		pairs.add(new BasicNameValuePair(KEY_APP_VERSION, getAppVersion (context)));
		pairs.add(new BasicNameValuePair(KEY_APP_ID, getAppId(context)));
		pairs.add(new BasicNameValuePair(KEY_REG_ID, registrationId));
		pairs.add(new BasicNameValuePair(KEY_OS_TYPE, "android"));
		// Appending to an empty string turns whatever getOSVersion returns into text.
		pairs.add(new BasicNameValuePair(KEY_OS_VERSION, DeviceIdentity.getOSVersion() + ""));
		pairs.add(new BasicNameValuePair(KEY_DEVICE_NAME, DeviceIdentity.getDeviceName()));
		pairs.add(new BasicNameValuePair(KEY_DEVICE_IP, DeviceIdentity.getIPAddress()));
		pairs.add(new BasicNameValuePair(KEY_DEVICE_MODEL, DeviceIdentity.getDeviceName()));
		pairs.add(new BasicNameValuePair(KEY_DEVICE_ID, getDeviceId(context)));
		pairs.add(new BasicNameValuePair(KEY_VZID, "V123456"));

		// If the encoding is unsupported, the stack trace is printed and the request is still
		// returned, just without a body.
		try {
			request.setEntity(new UrlEncodedFormEntity(pairs));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return request;
	}

	@Override
	protected HttpUriRequest getUnregisterRequest(Context context, String registrationId) {
		String endpoint = String.format("%s/unregister", ENDPOINT);
		HttpPost request = new HttpPost(endpoint);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();				
		// Unregister sends the same getAppId value under appId that was used at
		// registration.
		pairs.add(new BasicNameValuePair(KEY_APP_ID, getAppId(context)));
		pairs.add(new BasicNameValuePair(KEY_REG_ID, registrationId));

		try {
			request.setEntity(new UrlEncodedFormEntity(pairs));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return request;
	}

	@Override
	public void processMessage(Context context, Intent content) {
		StringBuilder builder = new StringBuilder(32);
		
		// The intent must carry extras, because getExtras returns null when it has none and the
		// loop would then fail.
		Bundle bundle = content.getExtras();
		for(String key : bundle.keySet()) {
			// Each extra becomes one key=value line ending in "\n\r"; values go through string
			// concatenation, so a null value prints as "null".
			builder.append(key + "=" + bundle.get(key) + "\n\r");
		}
		
		Log.d(TAG, "MESSAGE!: " + builder.toString());
		
		
	}

	@Override
	protected HttpUriRequest getInboxRequest(Context context) {
		// Returning null makes getInbox throw InboxFetchException before any network call.
		return null;
	}
	
	@Override
	protected HttpUriRequest getStatusRequest(Context context,
			String notificationId, boolean read) throws SetStatusException {
		return null;
	}
}
