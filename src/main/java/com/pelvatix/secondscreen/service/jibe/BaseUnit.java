/*
 * Shared base for the second-screen task units. It performs HTTP GET or POST calls that exchange
 * JSON, parses each reply into a Gson JsonObject, and maps a task URI to a stored SocialEvent. A
 * flag passed to getJson picks the client. True uses one static AndroidHttpClient with the IAMAT
 * cookie store and the x-iamat-2 user hash header. False uses the SSO-protected client from the
 * base task unit. Any status other than 200 becomes an IOException.
 */
package com.pelvatix.secondscreen.service.jibe;

import android.net.Uri;
import android.net.http.AndroidHttpClient;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.secondscreen.SecondScreenConstants;
import com.pelvatix.secondscreen.service.model.EventManager;
import com.pelvatix.secondscreen.service.model.Session;
import com.pelvatix.secondscreen.service.model.SocialEvent;
import com.pelvatix.thebe.ThebeApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public abstract class BaseUnit extends BaseTaskUnit {

	static AndroidHttpClient androidHttpClient = null;

	protected JsonObject getJson(String url, boolean suppressVZHeaders) throws Exception {
		return getJson(url, null, suppressVZHeaders);
	}

	/**
	 * A null postJson selects GET. Otherwise the object's JSON text becomes the POST body, so an
	 * empty JsonObject still sends a POST with body {}.
	 */
	protected JsonObject getJson(String url, JsonObject postJson, boolean suppressVZHeaders) throws Exception {
		HttpRequestBase request = null;
		if (postJson == null) {
			request = new HttpGet(url);

		} else {
			HttpPost httpost = new HttpPost(url);
			StringEntity se;
			se = new StringEntity(postJson.toString());
			httpost.setEntity(se);
			request = httpost;
		}

		return execute(request, suppressVZHeaders);
	}

	// TODO : optimize later on the reading method
	private JsonObject execute(HttpRequestBase req, boolean suppressVZHeaders) throws ClientProtocolException, IOException {

		HttpResponse res = null;
		HttpClient httpClient = null;
		try {
			httpClient = getHttpClient(suppressVZHeaders);
			// Both headers are set on every request, including a GET, which carries no body.
			req.setHeader("Accept", "application/json");
			req.setHeader("Content-type", "application/json");

			// Local context carrying the IAMAT cookie store
			HttpContext ctx = new BasicHttpContext();
			// The cookie store is attached per call through the context rather than to the shared
			// client. The SSO path gets a fresh context with no attributes.
			if (suppressVZHeaders) {
				ctx.setAttribute(ClientContext.COOKIE_STORE, Session.getIAMATCookieStore());
				addHeaders(req);
			}

			res = httpClient.execute(req, ctx);
			if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new IOException("Invalid response code " + res.getStatusLine().getStatusCode() + " for url :" + req.getURI());
			}

			InputStream is = res.getEntity().getContent();
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			JsonParser parser = new JsonParser();
			// The reply must be a JSON object at the top level; an array or a primitive makes
			// getAsJsonObject throw.
			return parser.parse(new JsonReader(isr)).getAsJsonObject();
		} finally {
			// Consuming the entity in finally releases the connection even when the status check
			// or the parsing throws.
			try {
				if (res != null) {
					res.getEntity().consumeContent();
				}
			} finally {
				// Only the shared client is kept alive between calls
				if (httpClient != null && androidHttpClient != httpClient) {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}
	}

	protected void addHeaders(HttpRequestBase req) {
		req.setHeader("x-iamat-2", Session.getUserHash());
	}

	private HttpClient getHttpClient(boolean suppressVZHeaders) throws IOException {
		HttpClient httpClient;
		if (suppressVZHeaders) {
			// The unlocked check skips locking once the client exists. createHttpClient checks
			// again under the class lock, so concurrent first calls create only one instance.
			if (androidHttpClient == null) {
				createHttpClient();
			}
			httpClient = androidHttpClient;
		} else {
			httpClient = getSsoProtectedHttpClient(ThebeApplication.getContext());
		}
		return httpClient;
	}

	private synchronized static void createHttpClient() {
		if (androidHttpClient == null) {
			androidHttpClient = AndroidHttpClient.newInstance("verizon-android-app", ThebeApplication.getContext());
		}
	}

	protected SocialEvent parseUri(Uri uri) {
		// Every task URI handled by a subclass must carry the eventId query parameter for this
		// lookup.
		String eid = uri.getQueryParameter(SecondScreenConstants.EVENT_ID);
		return EventManager.getEvent(eid);
	}

}
