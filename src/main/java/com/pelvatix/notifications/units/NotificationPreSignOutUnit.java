/*
 * Asks the notification server to unregister this device before sign-out. It builds a JSON POST
 * with AppId, DeviceId and UserId for the unregisterdevice operation, using the configured
 * notification URL. It adds the SSO cookie while the user is still logged in and sends the request
 * on a new thread, so doWork returns without waiting for the response. Exceptions are logged and
 * swallowed at both levels.
 */
package com.pelvatix.notifications.units;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.notifications.messaging.MNSServerAgent;
import com.pelvatix.sso.SsoClient;
import com.pelvatix.thebe.config.MNSNavConfig;
import com.pelvatix.thebe.util.AppUtil;
import com.pelvatix.util.ConfigManager;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class NotificationPreSignOutUnit extends BaseTaskUnit {
	
	public NotificationPreSignOutUnit() {
		
	}
	
	@Override
	public void doWork(Context context, Uri uri, Bundle flags) throws Exception {
		
		try {

			final HttpClient httpClient = getSsoProtectedHttpClient(context);

			MNSNavConfig mnsNavConfig = ConfigManager.load(MNSNavConfig.class);
			// notification_url is a format string whose placeholder receives the operation name.
			String url = String.format(mnsNavConfig.notification_url, "unregisterdevice");

			HttpPost post = new HttpPost(url);

			// The cookie is added only while isLoggedIn is true, so this unit must run before the
			// SSO session ends.
			addSsoCookie(post, context);

			JSONObject jObject = new JSONObject();
			try {

				jObject.put("AppId", "1");
				jObject.put("DeviceId", AppUtil.getAppAndroidDevcieID());
				jObject.put("UserId", SsoClient.getUserId(context));

				StringEntity se = new StringEntity(jObject.toString(), "UTF-8");
				se.setContentType(new BasicHeader("Content-Type","application/json"));

				post.setEntity(se);
			} catch (Exception e) {
				// A failure while building the body is only logged. The post is still sent,
				// without an entity.
				e.printStackTrace();
				Log.i(MNSServerAgent.TAG, "Error creating request in NotificationPreSignOutUnit");
			}

			// A final copy, so that the anonymous Runnable can capture it.
			final HttpPost mPost = post;

			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						httpClient.execute(mPost);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});

			// The thread is not joined, so doWork never sees the response, and the request may
			// still be running after doWork returns.
			thread.start();

		} catch (Exception e) {
			// The outer catch covers client and config failures, so this unit never propagates an
			// exception.
			Log.i(MNSServerAgent.TAG, "Error in NotificationPreSignOutUnit");
		}
	}

	private void addSsoCookie(HttpPost post, Context context){
		if(SsoClient.isLoggedIn(context)) {
			// The Cookie header carries only the SSO cookie, written as name=value.
			String cookieStr = SsoClient.getToken(context).getSSOCookie().getName()+"="+SsoClient.getToken(context).getSSOCookie().getValue();
			post.addHeader("Cookie", cookieStr);
		}
	}
}
