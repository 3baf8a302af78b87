/*
 * Talks to a router-management web service over HTTP. getRouter sends a GET that fetches router
 * info and stores it in a static field. Every other operation builds a request object carrying
 * that router's serial number, serializes it to JSON, POSTs it through doPost, and parses the JSON
 * reply with Gson. Each call builds a fresh HTTP client, hands it to the SSO layer, and adds
 * interceptors: request interceptors stamp identity headers, and response interceptors turn a
 * nonzero error-code header into a failure. The BCSInfo value moves from a response header on the
 * router-info call into the cached router, then back out as a request header on later POSTs.
 * getRouter must succeed before the other operations, most of which check for the cached router
 * first.
 */
package com.pelvatix.bhr4.services;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.pelvatix.bhr4.Bhr4Metrics;
import com.pelvatix.bhr4.R;
import com.pelvatix.bhr4.common.Bhr4Exception;
import com.pelvatix.bhr4.config.ModuleConfig;
import com.pelvatix.bhr4.models.Device;
import com.pelvatix.bhr4.models.Pass;
import com.pelvatix.bhr4.models.Request;
import com.pelvatix.bhr4.models.Router;
import com.pelvatix.bhr4.models.Rule;
import com.pelvatix.bhr4.models.Wifi;
import com.pelvatix.bhr4.models.Wps;
import com.pelvatix.mammoth.HttpClientFactory;
import com.pelvatix.jibe.units.BaseTaskUnit;
import com.pelvatix.util.AppSessionManager;
import com.pelvatix.util.DeviceIdentity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class Bhr4FacadeImpl extends Bhr4Facade {

    /**
     * Timeout passed to HttpClientFactory for every client built here; the factory decides its
     * unit.
     */
    private static final int HTTP_TIMEOUT = 30;
    /**
     * These three messages are static but reloaded from resources in every constructor call, so
     * the most recently built instance decides the text that all instances throw.
     */
    private static String ERROR_MSG_ROUTER_API_ERROR;
    private static String ERROR_MSG_ROUTER_SERVICES_API_ERROR;
    private static String ERROR_MSG_ROUTER_UNAVAILABLE_ERROR;
    private String TAG = Bhr4FacadeImpl.class.getSimpleName();
    private Context context;
    private Gson gson;
    /**
     * Last BCSInfo header value captured by ResponseInterceptor; getRouter copies it into the
     * cached router after parsing.
     */
    private String bcsInfo;
    /**
     * Prefix for every endpoint; each call appends a path segment ending in a slash, and the
     * constructor always replaces this default.
     */
    private String baseUrl = "https://router-proxy.example/mobilesvc/bhrservice/proxy.bhr/";
    /**
     * Shared by all instances and threads, with volatile for visibility; only a successful
     * getRouter sets it, and every other call reads its serial number or BCS info.
     */
    private static volatile Router router;


    /**
     * Only resolves error strings and creates the Gson instance; no network work happens until a
     * facade method is called.
     */
    public Bhr4FacadeImpl(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
        ERROR_MSG_ROUTER_API_ERROR =
                context.getString(R.string.bhr4_router_api_error);
        ERROR_MSG_ROUTER_UNAVAILABLE_ERROR =
                context.getString(R.string.bhr4_router_api_error);
        ERROR_MSG_ROUTER_SERVICES_API_ERROR =
                context.getString(R.string.bhr4_router_services_api_error);
        gson = new Gson();

    }

    /**
     * Intentionally empty; all setup happens in the constructor.
     */
    @Override
    public void init(Context context) {
    }

    private String getUserInfo () {
        return AppSessionManager.getInstance().getUserInfo();
    }

    /**
     * Returns an empty string instead of null before any router is cached, so HeaderInterceptor
     * always has a value to add.
     */
    private String getBCSInfo () {
        return router != null ? router.bcsInfo : "";
    }

    /**
     * A new random UUID per call, so every stamped request carries its own transaction id.
     */
    private String getTransactionId () {
        return UUID.randomUUID().toString();
    }

    private String getDeviceId () {
        return DeviceIdentity.getId(context);
    }

    /**
     * Every freshly built client passes through here before execute, both in getRouter and in
     * doPost.
     */
    private void protect (DefaultHttpClient client) throws IOException {
        BaseTaskUnit.protectClient(context, client);
    }

    /**
     * Uses RouterHeaderInterceptor rather than HeaderInterceptor because the latter dereferences
     * the cached router, which is still null on the first call. ResponseInterceptor is registered
     * before ErrorInterceptor, so BCSInfo is read even from a reply that ErrorInterceptor then
     * rejects.
     */
    @Override
    public Router getRouter() throws Bhr4Exception {
        // Declared outside the try so the catch block can include the URL in the metrics event.
        String url = null;
        try {
            url = baseUrl + "getRouterInfo/";

            DefaultHttpClient client = HttpClientFactory.newInstance(HTTP_TIMEOUT);

            //Add HTTP Interceptors
            client.addRequestInterceptor(new RouterHeaderInterceptor());
            client.addResponseInterceptor(new ResponseInterceptor());
            client.addResponseInterceptor(new ErrorInterceptor());

            if (ModuleConfig.DEBUG) {
                client.addRequestInterceptor(new RequestHeaderLogInterceptor());
                client.addResponseInterceptor(new ResponseHeaderLogInterceptor());
            }

            if (ModuleConfig.DEBUG)
                Log.d(TAG, String.format("getRouter() : URL %s", url));

            //Metrics
            Bhr4Metrics.trackEvent("Bhr4_GetRouterInfo", url);

            //SSO
            protect(client);

            HttpGet get = new HttpGet(url);

            long rStartTime = System.currentTimeMillis();
            // IOExceptions thrown by the response interceptors, including ErrorInterceptor,
            // surface from execute and land in the catch below.
            HttpResponse response = client.execute(get);
            long rEndTime = System.currentTimeMillis();

            if (ModuleConfig.DEBUG)
                Log.d(TAG, String.format("GetRouter Response Time url[%s] time(msecs)[%d]",url,(rEndTime-rStartTime)));

            InputStream stream = response.getEntity().getContent();
            String responseBody;
            try {
                responseBody = streamToString(stream);
            } finally {
                stream.close();
            }

            if (ModuleConfig.DEBUG)
                Log.d(TAG, "getRouter() : RESPONSE " + responseBody);

            Gson gson = new Gson();
            // Parses into a local first, so the shared static field is replaced only when the
            // reply yields a router.
            Router parsed = getDataFromJson(responseBody, Router.class);
            if (parsed == null) {
                throw new Bhr4Exception(ERROR_MSG_ROUTER_API_ERROR);
            }
            // Takes the header value captured during this call; if the reply had no BCSInfo
            // header, the value left by an earlier call, or null, is kept.
            parsed.bcsInfo = bcsInfo;
            router = parsed;
            stream.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            Bhr4Metrics.trackEvent("Bhr4_Error", "getRouterInfo Call Error: Url [" + url + "][" + android.util.Log.getStackTraceString(ex) + "]");
            throw new Bhr4Exception(ERROR_MSG_ROUTER_API_ERROR);
        }

        return router;
    }

    /**
     * Guard that most operations call first; it throws a plain Exception, not a Bhr4Exception,
     * when no getRouter call has succeeded yet in this process.
     */
    public void checkRouter () throws Exception {
        if (router == null) {
            throw new Exception(ERROR_MSG_ROUTER_UNAVAILABLE_ERROR);
        }
    }

    /**
     * Sends the serial number and returns body.devices from the reply. For example, a reply of
     * {"body":null} yields a new empty list, while a body without a devices field yields Gson's
     * null for that field.
     */
    @Override
    public List<Device> getDevices() throws Exception {

        checkRouter();

        String requestData = gson.toJson(new DevicesRequest(router.serialNumber));
        String url = baseUrl + "getIpDevices/";
        Bhr4Metrics.trackEvent("Bhr4_GetDevices", url);
        String responseData = doPost(requestData, url);

        DevicesResponse response = getDataFromJson(responseData, DevicesResponse.class);
        return response.body != null ? response.body.devices : new ArrayList<Device>();
    }

    /**
     * The reply text is read but never parsed, so success means only that doPost did not throw,
     * which also means no nonzero error-code header was seen.
     */
    @Override
    public void updateDevice(Device item) throws Exception {

        checkRouter();

        UpdateDeviceRequest requestClass  = new UpdateDeviceRequest(router.serialNumber, item);
        String requestData = gson.toJson(requestClass);
        String url = baseUrl + "updateDevices/";
        Bhr4Metrics.trackEvent("Bhr4_UpdateDevices", url);
        String responseData = doPost(requestData, url);
    }

    /**
     * Same shape as getDevices, but sends no metrics event.
     */
    @Override
    public List<Pass> getPasses() throws Exception {

        checkRouter();

        String requestData = gson.toJson(new PassesRequest(router.serialNumber));
        String url = baseUrl + "getPasses/";

        String responseData = doPost(requestData, url);

        PassesResponse response = getDataFromJson(responseData, PassesResponse.class);
        return response.body != null ? response.body.passes : new ArrayList<Pass>();
    }

    @Override
    public void deletePass (Pass pass) throws Exception {

        checkRouter();

        DeletePassRequest requestClass  = new DeletePassRequest(router.serialNumber, pass);
        String requestData = gson.toJson(requestClass);
        String url = baseUrl + "deletePasses/";

        String responseData = doPost(requestData, url);
    }

    @Override
    public void updatePass(Pass pass) throws Exception {

        checkRouter();

        UpdatePassRequest requestClass  = new UpdatePassRequest(router.serialNumber, pass);
        // Sets body to the caller's pass after construction, so the serialized JSON carries that
        // object whatever the constructor stored.
        requestClass.body = pass;
        String requestData = gson.toJson(requestClass);
        String url = baseUrl + "updatePasses/";

        String responseData = doPost(requestData, url);
    }

    /**
     * Returns the server's version of the new pass from the reply body, which is null if the reply
     * carries no body.
     */
    @Override
    public Pass createPass(Pass pass) throws Exception {

        checkRouter();

        CreatePassRequest requestClass  = new CreatePassRequest(router.serialNumber, pass);
        requestClass.body = pass;
        String requestData = gson.toJson(requestClass);
        String url = baseUrl + "createPasses/";

        String responseData = doPost(requestData, url);

        CreatePassResponse response = getDataFromJson(responseData, CreatePassResponse.class);
        return response.body;
    }

    /**
     * Lists pending requests for the cached router; a missing body gives an empty list rather than
     * null.
     */
    @Override
    public List<Request> getRequests() throws Exception {

        checkRouter();

        String requestData = gson.toJson(new RequestsRequest(router.serialNumber));
        String url = baseUrl + "getRequest/";

        String responseData = doPost(requestData, url);

        RequestsResponse response = getDataFromJson(responseData, RequestsResponse.class);
        return response.body != null ? response.body.requests : new ArrayList<Request>();
    }

    /**
     * Returns the created request as echoed in the reply body; null if the reply has none.
     */
    @Override
    public Request createRequest(Request item) throws Exception {

        checkRouter();

        CreateRequestRequest requestClass  = new CreateRequestRequest(router.serialNumber, item);
        String requestData = gson.toJson(requestClass);
        String url = baseUrl + "createRequest/";

        String responseData = doPost(requestData, url);

        CreateRequestResponse response = getDataFromJson(responseData, CreateRequestResponse.class);
        return response.body;
    }

    @Override
    public void deleteRequest(Request item) throws Exception {

        checkRouter();

        DeleteRequestRequest requestClass  = new DeleteRequestRequest(router.serialNumber, item);
        String requestData = gson.toJson(requestClass);
        String url = baseUrl + "deleteRequest/";

        String responseData = doPost(requestData, url);
    }

    /**
     * Rule operations use the parental endpoints; each sends its own metrics event before posting.
     */
    @Override
    public List<Rule> getRules() throws Exception {

        checkRouter();

        String requestData = gson.toJson(new RulesRequest(router.serialNumber));
        String url = baseUrl + "getParental/";
        Bhr4Metrics.trackEvent("Bhr4_GetParentalRules", url);
        String responseData = doPost(requestData, url);

        RulesResponse response = getDataFromJson(responseData, RulesResponse.class);
        return response.body != null ? response.body.rules : new ArrayList<Rule>();
    }

    @Override
    public void deleteRule(Rule rule) throws Exception {

        checkRouter();

        DeleteRuleRequest requestClass  = new DeleteRuleRequest(router.serialNumber, rule);
        String requestData = gson.toJson(requestClass);
        String url = baseUrl + "deleteParental/";
        Bhr4Metrics.trackEvent("Bhr4_DeleteParentalRules", url);
        String responseData = doPost(requestData, url);
    }

    /**
     * Returns the rule from the reply body, so any server-assigned fields come from that object
     * rather than the argument.
     */
    @Override
    public Rule createRule(Rule rule) throws Exception {

        checkRouter();

        CreateRuleRequest requestClass  = new CreateRuleRequest(router.serialNumber, rule);
        String requestData = gson.toJson(requestClass);
        String url = baseUrl + "createParental/";
        Bhr4Metrics.trackEvent("Bhr4_CreateParentalRules", url);
        String responseData = doPost(requestData, url);

        CreateRuleResponse response = getDataFromJson(responseData, CreateRuleResponse.class);
        return response.body;
    }

    @Override
    public void updateRule(Rule rule) throws Exception {

        checkRouter();

        UpdateRuleRequest requestClass  = new UpdateRuleRequest(router.serialNumber, rule);
        String requestData = gson.toJson(requestClass);
        String url = baseUrl + "updateParental/";
        Bhr4Metrics.trackEvent("Bhr4_UpdateParentalRules", url);
        String responseData = doPost(requestData, url);
    }

    /**
     * A missing reply body gives an empty list; otherwise body.wifis is returned as Gson parsed
     * it.
     */
    @Override
    public List<Wifi> getWifis() throws Exception {

        checkRouter();

        String requestData = gson.toJson(new WifisRequest(router.serialNumber));
        String url = baseUrl + "getWifi/";
        Bhr4Metrics.trackEvent("Bhr4_GetWifi", url);
        String responseData = doPost(requestData, url);

        WifisResponse response = getDataFromJson(responseData, WifisResponse.class);

        return response.body != null ? response.body.wifis : new ArrayList<Wifi>();
    }

    @Override
    public void updateWifi(Wifi item) throws Exception {

        checkRouter();

        UpdateWifiRequest requestClass = new UpdateWifiRequest(router.serialNumber, item);
        // As in updatePass, the body is set explicitly to the caller's object before
        // serialization.
        requestClass.body = item;
        String requestData = gson.toJson(requestClass);
        String url = baseUrl + "updateWifi/";
        Bhr4Metrics.trackEvent("Bhr4_UpdateWifi", url);
        String responseData = doPost(requestData, url);
    }

    /**
     * Shared POST path for every operation except getRouter. It builds a new client, empties its
     * cookie store, applies SSO, stamps headers, and sends the JSON. It returns the raw reply
     * text, and any failure is reported to metrics and rethrown as a Bhr4Exception with the
     * services message.
     */
    private String doPost(String requestData, String url) throws Bhr4Exception {
        try {

            DefaultHttpClient client = HttpClientFactory.newInstance(HTTP_TIMEOUT);

            //Clear Cookies
            client.getCookieStore().clear();

            Bundle userInfo = new Bundle();

            protect(client); //SSO

            // HeaderInterceptor reads the cached router, so every caller of doPost relies on
            // getRouter having succeeded first.
            client.addRequestInterceptor(new HeaderInterceptor());
            client.addResponseInterceptor(new ErrorInterceptor());

            // Log interceptors are added after the header and error interceptors, so the request
            // log shows the stamped headers.
            if (ModuleConfig.DEBUG) {
                client.addRequestInterceptor(new RequestHeaderLogInterceptor());
                client.addResponseInterceptor(new ResponseHeaderLogInterceptor());
            }

            HttpPost post = new HttpPost(url);
            post.setHeader("Content-Type", "application/json; charset=utf-8");

            if (ModuleConfig.DEBUG) Log.d(TAG, String.format("URL %s",url));
            if (ModuleConfig.DEBUG) Log.d(TAG, String.format("REQUEST %s",requestData));

            post.setEntity(new StringEntity(requestData, "UTF-8"));

            long rStartTime = System.currentTimeMillis();
            HttpResponse response = client.execute(post);
            long rEndTime = System.currentTimeMillis();

            if (ModuleConfig.DEBUG)
                Log.d(TAG, String.format("Service Response Time url[%s] time(msecs)[%d]",url, (rEndTime-rStartTime)));

            // The status code is not inspected here; only ErrorInterceptor can reject a reply, so
            // any other reply body is returned as ordinary text.
            InputStream stream = response.getEntity().getContent();
            String responseStr = streamToString(stream);
            stream.close();

            if (ModuleConfig.DEBUG) Log.d(TAG, String.format("RESPONSE %s",responseStr));

            return responseStr;
        } catch (Exception ex) {
            ex.printStackTrace();
            Bhr4Metrics.trackEvent("Bhr4_Error", "Service Call Error: Url [" + url + "][" + android.util.Log.getStackTraceString(ex) + "]");
            throw new Bhr4Exception(ERROR_MSG_ROUTER_SERVICES_API_ERROR);
        }
    }


    /**
     * Generic Gson parse used for every reply. A parse exception is reported to metrics with the
     * raw JSON and stack trace, then rethrown as a Bhr4Exception with the services message.
     */
    private <T> T getDataFromJson(final String json, Class<T> classOfT) throws Bhr4Exception {
        try {
            return gson.fromJson(json, classOfT);

        } catch (Exception ex) {
            ex.printStackTrace();
            Bhr4Metrics.trackEvent("Bhr4_Error", "Response Parsing Error: Data [" + json + "][" + android.util.Log.getStackTraceString(ex) + "]");
            throw new Bhr4Exception(ERROR_MSG_ROUTER_SERVICES_API_ERROR);
        }
    }

    /**
     * Fetches WPS status. Unlike the other operations it skips checkRouter, and it logs a
     * failed post here before letting it propagate.
     */
    @Override
    public Wps getWPSInfo () throws Exception {
        String requestData = gson.toJson(new WpsStatusRequest(router.serialNumber));
        String url = baseUrl + "getWps/";
        String responseData = null;
        try {
            Bhr4Metrics.trackEvent("Bhr4_GetWps", url);
            responseData = doPost(requestData, url);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        WPSResponse response = getDataFromJson(responseData, WPSResponse.class);
        return response.body;
    }

    /**
     * Sends a fresh Wps with trigger set to true and enabled set to the caller's current state,
     * then returns the trigger flag echoed in the reply. For example, a reply of
     * {"body":{"trigger":true}} returns true, while a failed post, a parse error or a missing body
     * returns false. Errors are printed and never thrown.
     */
    @Override
    public boolean triggerWPS (boolean currentEnabledState) {

        WpsTriggerRequest request  = new WpsTriggerRequest(router.serialNumber, new Wps());
        request.body.trigger = true;
        request.body.enabled = currentEnabledState;
        String requestData = gson.toJson(request);
        String url = baseUrl + "updateWps/";
        WPSResponse response = null;
        try {
            Bhr4Metrics.trackEvent("Bhr4_TriggerWps", url);
            String responseData = doPost(requestData, url);
            response = getDataFromJson(responseData, WPSResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response != null && response.body != null ? response.body.trigger : false;
    }

    /**
     * Debug-only; collects every response header as a "name = value" line inside braces and writes
     * one log entry.
     */
    public class ResponseHeaderLogInterceptor implements HttpResponseInterceptor {
        @Override
        public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
            Header[] headers = response.getAllHeaders();
            String fmt = "%s = %s\n";
            String data = "\nRESPONSE HEADERS: \n{\n";
            for (Header h : headers) {
                data += String.format(fmt, h.getName(), h.getValue());
            }
            Log.d(TAG, data + "}\n");
        }
    }

    /**
     * Debug-only counterpart for requests; since request interceptors run in the order added, it
     * sees the headers the stamping interceptor put on.
     */
    public class RequestHeaderLogInterceptor implements HttpRequestInterceptor {
        @Override
        public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
            Header[] headers = request.getAllHeaders();
            String fmt = "%s = %s\n";
            String data = "\nREQUEST HEADERS: \n{\n";
            for (Header h : headers) {
                data += String.format(fmt, h.getName(), h.getValue());
            }
            Log.d(TAG, data + "}\n");
        }
    }

    /**
     * Only registered in getRouter, so POST replies never update the captured BCSInfo.
     */
    class ResponseInterceptor implements HttpResponseInterceptor {
        @Override
        public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
            Header bcsInfoheader = response.getFirstHeader("BCSInfo");
            if (bcsInfoheader != null) {
                bcsInfo = bcsInfoheader.getValue();
            }
        }
    }

    /**
     * An absent error-code header or a value of 0 lets the reply through; any other integer, such
     * as 17, throws an IOException that execute passes to the caller's catch, where it becomes a
     * Bhr4Exception.
     */
    class ErrorInterceptor implements HttpResponseInterceptor {
        @Override
        public void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
            Header header = response.getFirstHeader("x-verizon-errorcode");
            if (header != null) {
                int errorCode = Integer.valueOf(header.getValue());
                if (errorCode != 0) { // 0 = no error
                    if (ModuleConfig.DEBUG) Log.d(TAG, String.format("ErrorInterceptor : ErrorCode %s", errorCode));
                    throw new IOException(ERROR_MSG_ROUTER_SERVICES_API_ERROR);
                }
            }
        }
    }

    /**
     * Used by doPost. It adds the identity headers plus RouterSerialNo and BCSInfo taken from the
     * cached router.
     */
    class HeaderInterceptor implements HttpRequestInterceptor {
        @Override
        public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {

            request.addHeader("ClientId", "YOUR_CLIENT_ID");
            // The transaction id is new on every request, while SessionId is the device id and
            // stays the same across calls from one device.
            request.addHeader("TransactionId", getTransactionId());
            request.addHeader("SessionId", getDeviceId());
            request.addHeader("ProtocolVersion", "1.0");

            request.addHeader("RouterSerialNo", router.serialNumber);
            request.addHeader("BCSInfo", getBCSInfo());
        }
    }

    /**
     * Same identity headers as HeaderInterceptor but without the router-specific ones, so it works
     * before any router is cached.
     */
    class RouterHeaderInterceptor implements HttpRequestInterceptor {
        @Override
        public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {

            request.addHeader("ClientId", "YOUR_CLIENT_ID");
            request.addHeader("TransactionId", getTransactionId());
            request.addHeader("SessionId", getDeviceId());
            request.addHeader("ProtocolVersion", "1.0");
        }
    }


}
