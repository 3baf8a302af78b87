package com.pelvatix.incubate.jibe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.pelvatix.activeandroid.ActiveAndroid;
import com.pelvatix.activeandroid.Cache;
import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.TableInfo;
import com.pelvatix.activeandroid.content.ContentProvider;
import com.pelvatix.jibe.units.NetCheckUnit;
import com.pelvatix.mammoth.HttpClientFactory;
import com.pelvatix.thebe.ThebeApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpException;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class NetworkUnit extends BaseTaskUnit {

	/**
	 * Filled once by findVZInterceptors and shared by all instances, guarded by that method's
	 * class lock.
	 */
	static List<HttpRequestInterceptor> vzInterceptors = null;

	@Override
	protected void addDependencies(Dependency depTracker) {
		depTracker.addPre(new NetCheckUnit());
	}

	protected final <T> T get(String url, Class<T> klass) throws Exception {
		return executeJsonRequest(url, null, new JsonHandler<T>(url, klass));
	}
	
	protected final <T> T get(String url, String postData, Class<T> klass) throws Exception {
		return executeJsonRequest(url, postData, new JsonHandler<T>(url, klass));
	}
	
	protected final <T> T get(String url, JsonObject postJson, Class<T> klass) throws Exception {
		// postJson must be non-null, since its text becomes the POST body.
		return executeJsonRequest(url, postJson.toString(), new JsonHandler<T>(url, klass));
	}

	private <T> T executeJsonRequest(String url, String postJsonData, final JsonHandler<? extends T> responseHandler) throws Exception {
		T result = null;
		if (url.startsWith("asset://")) {
			// Asset URLs bypass HTTP, headers and interceptors entirely, so there is no status
			// check either.
			InputStreamReader assetReader = getResourceFile(url);
			try {
				result = streamToModel(assetReader, responseHandler.klass);
			} finally {
				assetReader.close();
			}
		} else {
			HttpUriRequest request = null;
			if(postJsonData == null) {
				request = new HttpGet(url);
			} else {
				HttpPost httpost = new HttpPost(url);
				httpost.setEntity(new StringEntity(postJsonData, "UTF-8"));
				request = httpost;
			}
			HttpClient httpClient = getHttpClient();
			request.setHeader("Accept", "application/json");
			request.setHeader("Content-type", "application/json");
			// The cast holds because only HttpGet or HttpPost is built above.
			processRequestInterceptors((HttpRequestBase) request);
			result = httpClient.execute(request, responseHandler);
		}

		return result;
	}

	private final InputStreamReader getResourceFile(String fileNameOrUri) throws IOException {
		String path = fileNameOrUri;
		if (fileNameOrUri.startsWith("asset://")) {
			path = fileNameOrUri.substring("asset://".length());
		}

		InputStream is = ThebeApplication.getContext().getAssets().open(path);

		return new InputStreamReader(is, "UTF-8");
	}

	protected HttpClient getHttpClient() {
		return HttpClientFactory.newInstance();
	}

	@SuppressWarnings({ "cast", "unchecked" })
	private static <T> T streamToModel(InputStreamReader isr, Class<T> klass) {
		T resp = null;
		// A request for JsonObject returns the parsed tree directly; any other class goes through
		// Gson field binding.
		if (klass.equals(JsonObject.class)) {
			JsonParser parser = new JsonParser();
			resp = (T) parser.parse(new JsonReader(isr)).getAsJsonObject();
		} else {
			Gson gson = new GsonBuilder().create();
			resp = gson.fromJson(isr, klass);
		}
		return resp;
	}

	protected void addRequestInterceptors(
			List<HttpRequestInterceptor> interceptorList) {
	}

	private void processRequestInterceptors(HttpRequestBase req)
			throws HttpException, IOException {
		List<HttpRequestInterceptor> interceptors = new ArrayList<HttpRequestInterceptor>(1);
		addRequestInterceptors(interceptors);
		if (interceptors.size() > 0) {
			for (HttpRequestInterceptor interceptor : interceptors) {
				interceptor.process(req, null);
			}
		}
		// The logging interceptors run after the subclass ones, on every request.
		addVZLoggingHeaders(req);
	}

	/**
	 * Deep-truncates the table of the object's class with ActiveAndroid and then saves the object using
	 * ActiveAndroid's deepSave.
	 *
	 * @param obj the root object to save
	 */
	protected void truncateAndSave(Model obj) {
		// Truncation runs first so the freshly saved graph is not removed by it.
		ActiveAndroid.deepTruncate(obj.getClass());
		obj.deepSave();
	}


	/**
	 * This will notify the ContentProvider of the passed in type and then recursively notify the table types
	 * of its model fields and model list fields.
	 *
	 * @param type the type of the table to notify of changes made to it.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void deepNotify(Class<? extends Model> type) {
		deepNotify(type, new HashSet<Class<?>>());
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void deepNotify(Class<? extends Model> type, Set<Class<?>> visited) {
		if (!visited.add(type)) {
			return;
		}
		TableInfo tableInfo = Cache.getTableInfo(type);

		ContentProvider.notify(type);

		// Check children
		for (Field field : tableInfo.getModelFields()) {
			// Recurses into every model-typed field and the element type of every model list
			// field, so each reachable table gets its own notification.
			deepNotify((Class) field.getType(), visited);
		}
		for (Field field : tableInfo.getModelListFields()) {
			deepNotify(tableInfo.getModelListType(field), visited);
		}
	}

	private static void addVZLoggingHeaders(HttpRequestBase req) {
		try {
			for (HttpRequestInterceptor interceptor : findVZInterceptors()) {
				interceptor.process(req, null);
			}
		} catch (Exception e) {
			// Failures are printed and swallowed, so a logging interceptor never blocks the
			// request.
			e.printStackTrace();
		}
	}

	private static synchronized List<HttpRequestInterceptor> findVZInterceptors() {
		if (vzInterceptors == null) {
			vzInterceptors = new ArrayList<HttpRequestInterceptor>(2);
			// A separate client is built only to read its interceptor chain, and matches are kept
			// by class-name substring.
			DefaultHttpClient CLIENT = HttpClientFactory.newInstance(40);
			int riCount = CLIENT.getRequestInterceptorCount();
			for (int i = 0; i < riCount; i++) {
				try {
					if (CLIENT.getRequestInterceptor(i).getClass().getName().contains("ServerMetricsInterceptor")) {
						vzInterceptors.add(CLIENT.getRequestInterceptor(i));
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The scan stops at the first error but keeps earlier matches, and the list
					// stays non-null, so no later call rescans.
					break;
				}
			}
			return vzInterceptors;
		} else {
			return vzInterceptors;
		}
	}

	protected static class JsonHandler<T> implements ResponseHandler<T> {

		String url;
		Class<T> klass;

		public JsonHandler(String url, Class<T> klass) {
			this.url = url;
			this.klass = klass;
		}

		@Override
		public T handleResponse(HttpResponse hresp) throws ClientProtocolException, IOException {

			// Only status 200 is parsed; any other code, such as 404, becomes an IOException
			// naming the code and URL.
			if (hresp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStreamReader isr = new InputStreamReader(
						hresp.getEntity().getContent(), "UTF-8");
				return streamToModel(isr, klass);
			}
			
			throw new IOException("Invalid response code "+hresp.getStatusLine().getStatusCode()+" for url :"+url);
		}

	}

}
