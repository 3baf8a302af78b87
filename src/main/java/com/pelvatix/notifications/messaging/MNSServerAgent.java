/*
 * Builds the HTTP POST requests that the push library's AppServerAgent base sends to the
 * notification server: register, unregister, inbox fetch and read status. Each endpoint comes from
 * config.notification_url formatted with an operation name, and each body is JSON attached by
 * buildEntity. Register, inbox and status first require the AuthenticationAware from getAwareness
 * to report a live user, and throw otherwise. Register also saves the current user name, so a
 * later unregister can target that earlier user after an account switch. Incoming push intents are
 * handed to NotificationHelper.
 */
package com.pelvatix.notifications.messaging;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvatix.pushed.api.AppServerAgent;
import com.pelvatix.pushed.api.AuthenticationAware;
import com.pelvatix.pushed.api.InboxFetchException;
import com.pelvatix.pushed.api.RegisterException;
import com.pelvatix.pushed.api.SetStatusException;
import com.pelvatix.pushed.api.UnregisterException;
import com.pelvatix.sso.SsoClient;
import com.pelvatix.thebe.config.MNSNavConfig;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.util.ConfigManager;
import com.pelvatix.util.DeviceIdentity;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class MNSServerAgent extends AppServerAgent {

	/**
	 * Sent as AppId in every request body through getAppId.
	 */
	public static final String APP_ID = "1";

	public static final String UNREGISTER = "unregisterdevice";
	private static final String REGISTER = "registerdevice";

	private static final String INBOX = "getInboxDetails";
	private static final String SETSTATUS = "setmessagestatus";

    /**
     * Loaded once when the class initialises and shared by every request this class builds.
     */
    private static MNSNavConfig config = ConfigManager.load(MNSNavConfig.class);

	public static String TAG = MNSServerAgent.class.getSimpleName();

	@Override
	protected String getAppId(Context context) {
		return APP_ID;
	}

	private void addSsoCookie(HttpPost post, Context context) {
		// As NotificationPreSignOutUnit does: the SSO cookie as name=value, while a token is held
		SsoClient.AuthToken token = SsoClient.getToken(context);
		if (token != null) {
			post.addHeader("Cookie", token.getSSOCookie().getName() + "=" + token.getSSOCookie().getValue());
		}
	}

	@Override
	protected HttpUriRequest getRegisterRequest(Context context, String regId)
			throws RegisterException {
		Log.i(TAG, " REGISTER REQUEST IS GETTING CALLED");

		// build end point
		String endpoint = String.format(config.notification_url, REGISTER);
		HttpPost post = new HttpPost(endpoint);
		// add cookie
		addSsoCookie(post, context);
		// check aliveness
		AuthenticationAware auth = getAwareness();
		// Checked before the user name is saved or a body is built, so a signed-out user leaves
		// the saved previous name untouched.
		if (!auth.isAlive(context)) {
			throw new RegisterException("Invalid user request");
		}
		/**
		 * If user logged in then user name will be saved and while un-register
		 * we will check this user name is matched with previous and pass and as
		 * user name in un-register request
		 */
		AppUtil.savePreviousUsername(context, auth.getUserName(context));

		// A JSON or encoding failure is only logged; the POST is still returned, and because
		// buildEntity runs last it carries no body.
		JSONObject json = new JSONObject();
		try {
			json.put("DeviceId", getDeviceId(context));
			json.put("AppId", getAppId(context));
			json.put("AppVersion", getAppVersion(context));
			json.put("UserId", auth.getUserName(context));
			json.put("DeviceCloudToken", regId);
			json.put("DeviceModel", DeviceIdentity.getModel());
			json.put("OSType", "Android");
			// Prefixing "" turns the OS version into a string field.
			json.put("OSVersion", "" + DeviceIdentity.getOSVersion());
			// build json entity
			buildEntity(post, json);

		} catch (JSONException e) {
			e.printStackTrace();
			Log.i(TAG, " JSONException in Register Request");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.i(TAG, " UnsupportedEncodingException in Register Request");
		}
		return post;
	}

	@Override
	protected HttpUriRequest getUnregisterRequest(Context context, String regId)
			throws UnregisterException {
		Log.i(TAG, " UN-REGISTER REQUEST IS GETTING CALLED");

		// build end point
		String endpoint = String.format(config.notification_url, UNREGISTER);
		HttpPost post = new HttpPost(endpoint);
		// add cookie
		addSsoCookie(post, context);

		JSONObject json = new JSONObject();
		try {
			json.put("AppId", getAppId(context));
			json.put("DeviceId", getDeviceId(context));
			// Targets the user that registered, not whoever is signed in now. For example, if
			// userA registered and userB is now signed in, UserId is userA; with no saved name, or
			// the same name, the current SSO id is sent.
			if (AppUtil.getPreviousUserName(context) != null && !(AppUtil.getPreviousUserName(context).equals(SsoClient.getUserId(context)))) {
				json.put("UserId", AppUtil.getPreviousUserName(context));
			}else {
				json.put("UserId", SsoClient.getUserId(context));
			}
			
			// build json entity
			buildEntity(post, json);

		} catch (JSONException e) {
			e.printStackTrace();
			Log.i(TAG, " JSONException in Un-Register Request");
			// Unlike register, inbox and status, a body failure here throws, so no unregister
			// request is ever sent without a body.
			throw new UnregisterException("Invalid user request");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.i(TAG, " UnsupportedEncodingException in Un-Register Request");
			throw new UnregisterException("Invalid user request");
		}

		return post;
	}

	@Override
	protected HttpUriRequest getInboxRequest(Context context)
			throws InboxFetchException {
		Log.i(TAG, "INBOX REQUEST IS GETTING CALLED");

		// notification_url must contain one %s slot; for example, a template ending "/%s" becomes
		// one ending "/getInboxDetails".
		String endpoint = String.format(config.notification_url, INBOX);
		HttpPost post = new HttpPost(endpoint);
		// add cookie
		addSsoCookie(post, context);
		// check aliveness
		AuthenticationAware auth = getAwareness();
		// The check is inverted compared with the other requests: the body is built only for a
		// live user, and the else branch throws.
		if (auth.isAlive(context)) {
			JSONObject json = new JSONObject();
			try {
				json.put("AppId", getAppId(context));
				json.put("UserId", auth.getUserName(context));
				// Always asks for the same fixed window, from index 0 to 20.
				json.put("StartIndex", 0);
				json.put("EndIndex", 20);
				json.put("OSType", "Android");
				json.put("AppVersion", getAppVersion(context));
				// build json entity
				buildEntity(post, json);

			} catch (JSONException e) {
				e.printStackTrace();
				Log.i(TAG, " JSONException in Inbox Request");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Log.i(TAG, " UnsupportedEncodingException in Inbox Request");
			}

		} else {
			throw new InboxFetchException("Invalid user request");
		}

		return post;
	}

	@Override
	public void processMessage(Context context, Intent content) {
		NotificationHelper.requestUserNotification(context, content);
	}

	private void buildEntity(HttpPost post, JSONObject json)
			throws UnsupportedEncodingException {
		// The body is the compact JSON text, with its Content-Type set to application/json on the
		// entity.
		StringEntity se = new StringEntity(json.toString(), "UTF-8");
		// Content Type: Json
		se.setContentType(new BasicHeader("Content-Type", "application/json"));
		// Build HTTP POST: Entity
		post.setEntity(se);
	}

	@Override
	protected HttpUriRequest getStatusRequest(Context context,
			String notificationId, boolean read) throws SetStatusException {

		// build end point
		String endpoint = String.format(config.notification_url, SETSTATUS);
		HttpPost post = new HttpPost(endpoint);
		// add cookie
		addSsoCookie(post, context);
		// check aliveness
		AuthenticationAware auth = getAwareness();
		if (!auth.isAlive(context)) {
			throw new SetStatusException("Invalid user request");
		}

		JSONObject json = new JSONObject();
		try {
			json.put("AppId", getAppId(context));
			// The boolean is encoded as "R" for read and "U" for unread.
			json.put("MessageStatus", read ? "R" : "U");
			json.put("NotificationID", notificationId);
			json.put("UserId", auth.getUserName(context));
			json.put("OSType", "Android");
			json.put("AppVersion", getAppVersion(context));
			buildEntity(post, json);
		} catch (JSONException e) {
			// Failures are only printed, so the POST can be returned without a body.
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return post;

	}

}
