/*
 * Base for persona task units. It keeps the task context and URI in fields that subclasses set,
 * reads boolean options from the URI query string, and downloads JSON through the SSO-protected
 * HTTP client. getJson returns a UTF-8 reader for a 200 response and throws IOException for any
 * other status. Redirects are not followed, and timeouts apply only when useTimeOut is true.
 * loginStatusChanged compares the SSO user with the user id stored on the persona.
 */
package com.pelvatix.persona.jibe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.mammoth.HeaderLogInterceptor;
import com.pelvatix.persona.model.Persona;
import com.pelvatix.sso.SsoClient;
import com.pelvatix.thebe.config.AppConfig;
import com.pelvatix.thebe.util.AppUtil;

import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class PersonaBaseUnit extends BaseTaskUnit {
	private static final String BASE_URI = "task://com.pelvatix.thebe/tileservice";

	protected static final Uri PERSONA_SERVICE_URI = Uri.parse(BASE_URI);

	protected static final String QP_TILE_ID = "tileId";

	protected static final String QP_IGNORE_CACHE_EXPIRY = "ignoreCacheExpiry";

	protected static final String QP_USE_TIMEOUT = "useTimeOut";

	protected static final String QP_FORCE_LOAD = "forceLoad";

	/**
	 * Both fields stay null until a subclass sets them in doWork, and they must be set before
	 * getJson or the query helpers are called.
	 */
	protected Context mContext;

	protected Uri mUri;

	protected boolean ignoreExpiry() {
		// Defaults to true, so a URI without ignoreCacheExpiry skips the expiry check.
		return getBooleanQueryParameter(QP_IGNORE_CACHE_EXPIRY, true);
	}

	protected boolean forceLoad() {
		return getBooleanQueryParameter(QP_FORCE_LOAD, false);
	}

	/**
	 * Get JSON Object from URL.
	 */
	protected JsonObject getJsonObject(String urlString)
			throws IllegalStateException, IOException {
		InputStreamReader isReader = getJson(urlString);
		JsonParser parser = new JsonParser();
		// getAsJsonObject throws IllegalStateException when the top-level JSON value is not an
		// object.
		JsonObject res;
		try {
			res = parser.parse(new JsonReader(isReader))
					.getAsJsonObject();
		} finally {
			isReader.close();
		}
		return res;
	}

	/**
	 * True when signed out, when no persona or stored user id exists, or when the stored id
	 * differs from the SSO user ignoring case. It is false only when the same user is still logged
	 * in.
	 */
	public static boolean loginStatusChanged(Context context) {
		boolean result = true;
		if (SsoClient.isLoggedIn(context)) {
			String userName =  SsoClient.getUserId(context);
			Persona persona = Persona.getPersona();
			if (persona != null && persona.ssoUserId != null
					&& persona.ssoUserId.equalsIgnoreCase(userName)) {
				result = false;
			}
		}
		return result;
	}
	/**
	 * Get a UTF-8 reader over the JSON response of the URL.
	 */
	protected InputStreamReader getJson(String urlString)
			throws IllegalStateException, IOException {
		if(AppConfig.DEBUG) Log.d("Persona", "Downloading url:" + urlString);
		DefaultHttpClient httpclient = getSsoProtectedHttpClient(mContext);
		HttpGet httpget = new HttpGet(urlString);
		HttpParams params = new BasicHttpParams();
		// With redirects off, a 3xx response reaches the status check below and fails as an
		// IOException.
		params.setParameter("http.protocol.handle-redirects", false);
		// Without useTimeOut=true, no connection or read timeout is set here.
		if (getBooleanQueryParameter(QP_USE_TIMEOUT, false)) {
			HttpConnectionParams.setConnectionTimeout(params,
					AppConfig.PERSONA_URL_CON_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, AppConfig.PERSONA_URL_DATA_TIMEOUT);
		}

		httpget.setParams(params);
		if (AppConfig.DEBUG) {
			HeaderLogInterceptor interceptor = new HeaderLogInterceptor();
			httpclient.addRequestInterceptor(interceptor);
		}

		HttpResponse response = httpclient.execute(httpget);
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new IOException("Invalid response code"
					+ response.getStatusLine().getStatusCode() + " for url :" + urlString);
		}
		final InputStreamReader reader;
		// Debug builds read the whole body into a string to log it and then wrap it again, so the
		// body is buffered in memory. Release builds stream it directly.
		if (AppConfig.DEBUG) {
			String responseData = AppUtil.streamToString(response.getEntity().getContent());
			Log.d("Persona",responseData);
			reader = new InputStreamReader(AppUtil.stringToStream(responseData), "UTF-8");

		} else {
			reader = new InputStreamReader(response.getEntity().getContent(),
					"UTF-8");
		}
		return reader;
	}

	@SuppressLint("DefaultLocale")
	protected boolean getBooleanQueryParameter(String key, boolean defaultValue) {
		return AppUtil.getBooleanQueryParameter(mUri, key, defaultValue);
	}



}
