/*
 * Talks to the router proxy over HTTP. getRouter first fetches router info with a GET and stores
 * it in a static field. Every other call builds a request wrapper from that router's serial
 * number, serializes it with Gson and posts it through doPost, which returns the reply as a JSON
 * string for the caller to map onto its response class. doPost attaches headers read from the
 * stored router, plus an interceptor that turns a nonzero error-code header into an IOException.
 * Because router is static and volatile, all instances and threads share it, and getRouter must
 * succeed before any other API call.
 */
package com.pelvatix.bhr4.services;

import android.content.Context;

import com.google.gson.Gson;
import com.pelvatix.bhr4.models.Device;
import com.pelvatix.bhr4.models.Pass;
import com.pelvatix.bhr4.models.Request;
import com.pelvatix.bhr4.models.Router;
import com.pelvatix.bhr4.models.Rule;
import com.pelvatix.bhr4.models.Wifi;
import com.pelvatix.bhr4.models.Wps;
import com.pelvatix.mammoth.HttpClientFactory;
import com.pelvatix.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class Bhr4FacadeStage extends Bhr4Facade {
	
	/**
	 * Shared by all request methods to serialize request wrappers and parse JSON replies.
	 */
	private Gson gson;
	/**
	 * Handed to HttpClientFactory.newInstance for each client this class creates.
	 */
	private static final int HTTP_TIMEOUT = 30;
	/**
	 * Set only by getRouter. Being static, every instance sees it; being volatile, a router stored
	 * on one thread is visible to the others. checkRouter and HeaderInterceptor both depend on it
	 * being non-null.
	 */
	private static volatile Router router;
	/**
	 * Every endpoint URL is this prefix plus an operation name and a trailing slash, for example
	 * baseUrl + "getWifi/".
	 */
	private String baseUrl = "https://api.example/mobilesvc/bhrservice/proxy.bhr/";

	/**
	 * Create a new facade
	 */
	public Bhr4FacadeStage() {
		gson = new Gson();
	}
	
	@Override
	public void init(Context appContext) {
				
		// Nothing to prepare here; the first real work happens in getRouter.
		return;
	}
	
	@Override
	public Router getRouter() throws IOException {
		String url = baseUrl + "getRouterInfo/";
		DefaultHttpClient httpClient = HttpClientFactory.newInstance(HTTP_TIMEOUT);
		// Uses RouterHeaderInterceptor rather than HeaderInterceptor, because the router fields
		// that HeaderInterceptor reads are not known until this call completes.
		httpClient.addRequestInterceptor(new RouterHeaderInterceptor());
		// ErrorInterceptor runs on the response, so a nonzero error header makes execute throw
		// IOException before the body is read.
		httpClient.addResponseInterceptor(new ErrorInterceptor());

		// Get request
		HttpGet get = new HttpGet(url);
		HttpResponse resp = httpClient.execute(get);

		// Pull out JSON
		InputStream is = resp.getEntity().getContent();
		String json = streamToString(is);
		is.close();
		Logger.log("RESPONSE " + json);
		
		// Create object and return
		Gson gson = new Gson();
		// Storing the parsed router in the static field is what enables every other call: they
		// read its serial number, and checkRouter tests it for null.
		router = gson.fromJson(json, Router.class);
		is.close();
		return router;
	}
	
	/**
	 * Guards the request methods. It throws a checked Exception with a clear message when
	 * getRouter has not yet stored a router, instead of a NullPointerException later at
	 * router.serialNumber.
	 */
	public void checkRouter() throws Exception {
		if (router == null) {
			throw new Exception("Router not initialized. Make sure getRouter is called before any other api");
		}
	}

	/**
	 * Fetch all devices from the router
	 * 
	 * @return The devices associated with the router
	 * @throws Exception 
	 */
	public List<Device> getDevices() throws Exception {
		this.checkRouter();
		// Each list request identifies the router only by its serial number. The wrapper is
		// serialized and posted, and the reply's body.devices list is returned.
		DevicesRequest devRest = new DevicesRequest(router.serialNumber);
		String request = gson.toJson(devRest);
		String url = baseUrl + "getIpDevices/";
		String responseJson = doPost(request, url);
		DevicesResponse resp = gson.fromJson(responseJson, DevicesResponse.class);
		return resp.body.devices;
	}
	
	public void updateDevice(Device d) throws Exception {
		this.checkRouter();
		UpdateDeviceRequest devRest = new UpdateDeviceRequest(router.serialNumber, d);
		String request = gson.toJson(devRest);
		String url = baseUrl + "updateDevices/";
		// doPost reads and logs the reply, but nothing here uses it, so failures reach the caller
		// only as exceptions thrown from doPost.
		doPost(request, url);
	}
	

	public List<Pass> getPasses() throws Exception {
		this.checkRouter();
		PassesRequest passRest = new PassesRequest(router.serialNumber);		
		String request = gson.toJson(passRest);
		String url = baseUrl + "getPasses/";
		String responseJson = doPost(request, url);
		PassesResponse resp = gson.fromJson(responseJson, PassesResponse.class);
		return resp.body.passes;
	}

	public void deletePass(Pass pass) throws Exception {
		this.checkRouter();
		DeletePassRequest passReq = new DeletePassRequest(router.serialNumber, pass);		
		String request = gson.toJson(passReq);
		String url = baseUrl + "deletePasses/";
		doPost(request, url);
	}

	
	public void updatePass(Pass pass) throws Exception {
		this.checkRouter();
		UpdatePassRequest passReq = new UpdatePassRequest(router.serialNumber, pass);		
		passReq.body = pass;
		String request = gson.toJson(passReq);
		String url = baseUrl + "updatePasses/";
		doPost(request, url);
	}

	
	public Pass createPass(Pass pass) throws Exception {
		this.checkRouter();
		CreatePassRequest passReq = new CreatePassRequest(router.serialNumber, pass);		
		passReq.body = pass;
		String request = gson.toJson(passReq);
		String url = baseUrl + "createPasses/";
		String responseJson = doPost(request, url);
		// The reply's body is a single Pass, so any values the server fills in, such as its
		// pathID, reach the caller through the returned object.
		CreatePassResponse resp = gson.fromJson(responseJson, CreatePassResponse.class);
		return resp.body;
	}
	
	public List<Request> getRequests() throws Exception {
		this.checkRouter();
		RequestsRequest reqRest = new RequestsRequest(router.serialNumber);		
		String request = gson.toJson(reqRest);
		String url = baseUrl + "getRequest/";
		String responseJson = doPost(request, url);
		RequestsResponse resp = gson.fromJson(responseJson, RequestsResponse.class);
		return resp.body.requests;
	}
	
	public Request createRequest (Request req) throws Exception {
		this.checkRouter();
		CreateRequestRequest reqRest = new CreateRequestRequest(router.serialNumber, req);		
		String request = gson.toJson(reqRest);
		String url = baseUrl + "createRequest/";
		String responseJson = doPost(request, url);
		CreateRequestResponse resp = gson.fromJson(responseJson, CreateRequestResponse.class);
		// As with createPass, the returned Request is the one parsed from the reply, not the
		// object passed in.
		return resp.body;
	}
	
	
	public void deleteRequest (Request item) throws Exception {
		this.checkRouter();
		DeleteRequestRequest reqRest = new DeleteRequestRequest(router.serialNumber, item);		
		String request = gson.toJson(reqRest);
		String url = baseUrl + "deleteRequest/";
		doPost(request, url);
	}
	
	public List<Rule> getRules() throws Exception {
		this.checkRouter();
		RulesRequest reqRest = new RulesRequest(router.serialNumber);		
		String request = gson.toJson(reqRest);
		// Rules are served under the parental endpoints, so getParental, deleteParental,
		// createParental and updateParental all carry Rule data.
		String url = baseUrl + "getParental/";
		String responseJson = doPost(request, url);
		RulesResponse resp = gson.fromJson(responseJson, RulesResponse.class);
		return resp.body.rules;
	}
	
	public void deleteRule (Rule item) throws Exception {
		this.checkRouter();
		DeleteRuleRequest reqRest = new DeleteRuleRequest(router.serialNumber, item);		
		String request = gson.toJson(reqRest);
		String url = baseUrl + "deleteParental/";
		doPost(request, url);
	}
	
	public Rule createRule (Rule item) throws Exception {
		this.checkRouter();
		CreateRuleRequest reqRest = new CreateRuleRequest(router.serialNumber, item);		
		String request = gson.toJson(reqRest);
		String url = baseUrl + "createParental/";
		String responseJson = doPost(request, url);
		CreateRuleResponse resp = gson.fromJson(responseJson, CreateRuleResponse.class);
		// The reply body is a single Rule, returned in place of the argument.
		return resp.body;
	}
	
	public void updateRule (Rule item) throws Exception {
		this.checkRouter();
		UpdateRuleRequest reqRest = new UpdateRuleRequest(router.serialNumber, item);		
		String request = gson.toJson(reqRest);
		String url = baseUrl + "updateParental/";
		doPost(request, url);
	}
	
	
	public List<Wifi> getWifis() throws Exception {
		this.checkRouter();
		WifisRequest reqRest = new WifisRequest(router.serialNumber);		
		String request = gson.toJson(reqRest);
		String url = baseUrl + "getWifi/";
		String responseJson = doPost(request, url);
		WifisResponse resp = gson.fromJson(responseJson, WifisResponse.class);
		// Same pattern as getDevices, taking the list from body.wifis.
		return resp.body.wifis;
	}
	
	public void updateWifi(Wifi item) throws Exception {
		this.checkRouter();
		UpdateWifiRequest reqRest = new UpdateWifiRequest(router.serialNumber, item);		
		reqRest.body = item;
		String request = gson.toJson(reqRest);
		String url = baseUrl + "updateWifi/";
		doPost(request, url);		
	}
	
	
	/**
	 * Post out a JSON string and return the JSON that comes back
	 * 
	 * @param request The JSON request string
	 * @param requestURL The URL to post to 
	 * @return The JSON
	 * 
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	private String doPost(String request, String requestURL)
			throws UnsupportedEncodingException, IOException,
			ClientProtocolException {
		DefaultHttpClient httpClient;
		httpClient = HttpClientFactory.newInstance(HTTP_TIMEOUT);
		// Clearing the cookie store means the post carries no cookies this client holds from
		// earlier responses.
		httpClient.getCookieStore().clear();
		// HeaderInterceptor reads fields of the static router, so doPost must only run after
		// getRouter has stored one.
		httpClient.addRequestInterceptor(new HeaderInterceptor());
		httpClient.addResponseInterceptor(new ErrorInterceptor());
		HttpPost post = new HttpPost(requestURL);
		post.setHeader("Content-Type", "application/json; charset=utf-8");
		Logger.log("REQUEST %s", request);
		HttpEntity entity = new StringEntity(request, "UTF-8");
		post.setEntity(entity);

		// execute runs ErrorInterceptor on the reply, so a nonzero error-code header throws
		// IOException here and the body is never read.
		try {
			HttpResponse response = httpClient.execute(post);

			// Gather JSON result
			InputStream is = response.getEntity().getContent();
			String json;
			try {
				json = streamToString(is);
			} finally {
				is.close();
			}
			Logger.log("RESPONSE %s", json);
			return json;
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	@Override
	public Wps getWPSInfo() {
		// Unlike the methods above, this skips checkRouter, so it relies on getRouter having
		// already stored the router.
		WpsStatusRequest wpsRequest = new WpsStatusRequest(router.serialNumber);		
		String request = gson.toJson(wpsRequest);
		String url = baseUrl + "getWps/";
		String responseJson = null;
		// Failures are printed and swallowed, so the method reports them by returning null rather
		// than by throwing.
		try {
			responseJson = doPost(request, url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Gson returns null for a null input string, so a failed post leaves resp null.
		WPSResponse resp = gson.fromJson(responseJson, WPSResponse.class);
		// No response when the post failed
		return resp == null ? null : resp.body;
	}
	
	@Override
	public boolean triggerWPS(boolean currentEnabledState) {
		// Sends a fresh Wps with trigger set and enabled copied from the argument;
		// triggerWPS(true) posts trigger=true and enabled=true.
		WpsTriggerRequest wpsRequest = new WpsTriggerRequest(router.serialNumber, new Wps());
		wpsRequest.body.trigger = true;
		wpsRequest.body.enabled = currentEnabledState;
		String request = gson.toJson(wpsRequest);
		String url = baseUrl + "updateWps/";
		String responseJson = null;
		WPSResponse resp = null; 
		// Any network, error-header or parse failure is printed and leaves resp null.
		try {
			responseJson = doPost(request, url);
			resp = gson.fromJson(responseJson, WPSResponse.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns true only when a reply was parsed and its body reports trigger as true; every
		// failure path yields false.
		return resp != null && resp.body.trigger;
	}
	
	/**
	 * Check for errors in the HTTP response and throw an exception
	 * so connect errors can be handled
	 */
	class ErrorInterceptor implements HttpResponseInterceptor {

		@Override
		public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
			// A missing header means no error. If the header is present, 0 passes, and any other
			// number such as 5 throws an IOException whose message ends in that code. A
			// non-numeric value makes Integer.valueOf throw NumberFormatException instead.
			Header errorHeader = response.getFirstHeader("x-verizon-errorcode");
			if (errorHeader != null) {
				int code = Integer.valueOf(errorHeader.getValue());
				if (code != 0) {
					throw new IOException("Verizon Error " + String.valueOf(code));
				}
			}
		}
		
	}
	
	/**
	 * Inject needed headers into the request
	 */
	class HeaderInterceptor implements HttpRequestInterceptor {

		@Override
		public void process(HttpRequest request, HttpContext context)
				throws HttpException, IOException {
			// Fixed identification headers come first, then the router-specific ones below, which
			// dereference the static router and so need getRouter to have succeeded.
			request.addHeader("ClientId", "YOUR_CLIENT_ID");
			request.addHeader("TransactionId", "1234567890");
			request.addHeader("SessionId", "09876543");
			
			// The IP, serial number, circuit id and type all come from the router fetched by
			// getRouter, so every posted request carries the same values.
			request.addHeader("RouterIP", router.ip);
			request.addHeader("RouterSerialNo", router.serialNumber);
			request.addHeader("ProtocolVersion", "1.0");
			request.addHeader("PCAN", "A000000001");
			request.addHeader("VZID", "SAMPLEUSER1");
			request.addHeader("circuitid", router.circuitid);
			request.addHeader("bhrtype", router.type);
		}
		
	}
	
	/**
	 * Inject needed headers into the request
	 */
	class RouterHeaderInterceptor implements HttpRequestInterceptor {

		@Override
		public void process(HttpRequest request, HttpContext context)
				throws HttpException, IOException {

			// Same fixed headers as HeaderInterceptor without the router fields, which is what
			// lets getRouter run before any router is known.
			request.addHeader("ClientId", "YOUR_CLIENT_ID");
			request.addHeader("TransactionId", "1234567890");
			request.addHeader("SessionId", "09876543");
			request.addHeader("ProtocolVersion", "1.0");
			request.addHeader("PCAN", "A000000001");
			request.addHeader("VZID", "SAMPLEUSER1");
		}
		
	}

	
}
