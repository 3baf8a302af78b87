/*
 * Talks to the staging notification service with JSON POST bodies. Each request method fills its
 * action name into one URL template and asks the AuthenticationAware set by
 * AppServerAgent.newInstance whether the user is logged in. If not, it throws the matching checked
 * exception; otherwise it builds a JSONObject that buildEntity serializes as the body. Status
 * requests return null, and incoming push intents are only logged.
 */
package com.pelvatix.pushed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelvatix.pushed.api.AppServerAgent;
import com.pelvatix.pushed.api.AuthenticationAware;
import com.pelvatix.pushed.api.InboxFetchException;
import com.pelvatix.pushed.api.RegisterException;
import com.pelvatix.pushed.api.SetStatusException;
import com.pelvatix.pushed.api.UnregisterException;
import com.pelvatix.util.DeviceIdentity;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple implementation of the abstract AppServerAgent class to 
 * handle registration and unregistration messages. This class
 * also handles processing of incoming push messages.
 * 
 */
public class StagingServerAgent extends AppServerAgent {
	
	/**
	 * The %s takes one of the action names below, e.g. REGISTER gives the URL ending in
	 * "registerdevice/" with its trailing slash.
	 */
	private static final String SVR_FMT = "https://push-staging.example/mobilenotificationsvc/notify/%s/";
	private static final String REGISTER = "registerdevice";
	private static final String UNREGISTER = "unregisterdevice";	
	private static final String INBOX = "getInboxDetails";	
	private static final String SETSTATUS = "setmessagestatus";	
	
	@Override
	protected String getAppId(Context context) {
		// Sent as AppId in every request body this agent builds.
		String appId = "1";		
		return appId;
	}

	/* (non-Javadoc)
	 * @see com.pelvatix.pushed.api.AppServerAgent#getRegisterRequest(android.content.Context, java.lang.String)
	 */
	@Override
	protected HttpUriRequest getRegisterRequest(Context context, String regId) throws RegisterException {
		
		String endpoint = String.format(SVR_FMT, REGISTER);
		HttpPost request = new HttpPost(endpoint);
		
		//sadly there must be checking for login and additional data to complete request
		AuthenticationAware aware = getAwareness();	
		// The awareness is set only by AppServerAgent.newInstance, so agents must be created
		// there; a logged-out user stops the request before any body is built.
		if(!aware.isAlive(context)) {
			throw new RegisterException("Invalid user request"); //bail
		}
		
		//supplying the request data for subsequent json creation
		JSONObject requestObj = new JSONObject();
		// Any JSONException or encoding failure is printed and the request is still returned;
		// since buildEntity runs last, such a request carries no body.
		try {						
			requestObj.put("DeviceId", getDeviceId(context));
			requestObj.put("AppId", getAppId(context));
			requestObj.put("AppVersion",  getAppVersion(context));
			requestObj.put("UserId", aware.getUserName(context));
			requestObj.put("DeviceCloudToken", regId);
			requestObj.put("DeviceModel", DeviceIdentity.getModel());
			requestObj.put("OSType", "Android");
			// Concatenating with an empty string turns the OS version value into text.
			requestObj.put("OSVersion", DeviceIdentity.getOSVersion() + "");
			
			//build the http entity and add to the payload.
			buildEntity(request, requestObj);
			
		}  catch (JSONException ex) {
			ex.printStackTrace();
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return request;
	}

	@Override
	protected HttpUriRequest getUnregisterRequest(Context context, String regId) throws UnregisterException {
		String endpoint = String.format(SVR_FMT, UNREGISTER);
		HttpPost request = new HttpPost(endpoint);
		
		//sadly there must be checking for login and additional data to complete request
		AuthenticationAware aware = getAwareness();
		if(!aware.isAlive(context)) {
			// Same login gate as registration, raising UnregisterException instead.
			throw new UnregisterException("Invalid user request");
		}
		
		//supplying the request data for subsequent json creation
		JSONObject requestObj = new JSONObject();
		try {						
			// Only identifiers are sent; the push registration id passed in as regId is not part
			// of this body.
			requestObj.put("AppId", getAppId(context));
			requestObj.put("DeviceId", getDeviceId(context));			
			requestObj.put("UserId", aware.getUserName(context));
			//build the http entity and add to the payload.
			buildEntity(request, requestObj);
			
		}  catch (JSONException ex) {
			ex.printStackTrace();
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return request;
	}

	@Override
	protected HttpUriRequest getInboxRequest(Context context) throws InboxFetchException {
		String endpoint = String.format(SVR_FMT, INBOX);
		HttpPost request = new HttpPost(endpoint);
		
		//sadly there must be checking for login and additional data to complete request
		AuthenticationAware aware = getAwareness();	
		if(!aware.isAlive(context)) {
			throw new InboxFetchException("Invalid user request"); //bail
		}
		
		//supplying the request data for subsequent json creation
		JSONObject requestObj = new JSONObject();
		try {						
			requestObj.put("AppId", getAppId(context));
			requestObj.put("UserId", aware.getUserName(context));
			// The inbox window is fixed at indexes 0 to 20, and the version is sent as the literal
			// "1.1" rather than from getAppVersion.
			requestObj.put("StartIndex", 0);
			requestObj.put("EndIndex", 20);
			requestObj.put("OS", "android");
			requestObj.put("AppVersion", "1.1");
			//build the http entity and add to the payload.
			buildEntity(request, requestObj);			
		}  catch (JSONException ex) {
			ex.printStackTrace();
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
		return request;
	}
	
	@Override
	protected HttpUriRequest getStatusRequest(Context context,
			String notificationId, boolean read) throws SetStatusException {
		// Returning null makes setMessageRead throw SetStatusException before any network call.
		return null;
	}

	@Override
	public void processMessage(Context context, Intent content) {
		StringBuilder builder = new StringBuilder(32);
		
		// The intent must carry extras, because getExtras returns null when it has none.
		Bundle bundle = content.getExtras();
		for(String key : bundle.keySet()) {
			builder.append(key + "=" + bundle.get(key) + "\n\r");
		}
		
		Log.d("StagingServerAgent", "MESSAGE!: " + builder.toString());
	}

	/**
	 * Convenience method to create the payload for the request.
	 * 
	 * @param request the request for which the entity should be added to.
	 * @param payload the json payload which should be formatted for the request body.
	 * @throws UnsupportedEncodingException thrown if the generated StringEntity instance is unable to 
	 * 		encode the content.
	 */
	private void buildEntity(HttpPost request, JSONObject payload)
			throws UnsupportedEncodingException {
		StringEntity entity = new StringEntity(payload.toString());
		// Labels the body as application/json, since StringEntity built from a plain string
		// otherwise carries a text/plain type.
		entity.setContentType(new BasicHeader("Content-Type", "application/json"));
		request.setEntity(entity);
	}


}
