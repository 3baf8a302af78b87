package com.pelvatix.mammoth;

import android.os.Build;
import android.text.TextUtils;

import com.pelvatix.util.AppProfile;
import com.pelvatix.util.AppSession;
import com.pelvatix.util.AppSessionManager;
import com.pelvatix.util.DeviceIdentity;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Manages header insertion for host HTTP communications
 * Every header set in this class gets
 * <ul>
 *  <li>user-agent</li>
 * </ul>
 * <p/>
 * If CPNI header configuration is on
 * (see {@link HttpTransport.Builder#getCpniHeaders()}),
 * then this class will also configure
 * <ul>
 *  <li>devId</li>
 *  <li>appId</li>
 *  <li>appVer</li>
 *  <li>os</li>
 *  <li>osVer</li>
 *  <li>csid</li>
 *  <li>model</li>
 *  <li>cid</li>
 *  <li>net</li>
 *  <li>userinfo</li>
 * </ul>
 * 
 * @see HttpTransport
 */

final class HttpInterceptionManager {
    /**
     * Build User agent based on application specifications
     * 
     * @param profile <code>AppProfile</code> instance
     * @return Full user agent including system and application-specific user agent strings.
     */
    static String getUserAgent(final AppProfile profile) {
        // Falls back to "Android <release>" when the system agent is empty, then appends the
        // version code, e.g. "... appversioncode [42]".
        String userAgent = System.getProperty("http.agent");

        if (TextUtils.isEmpty(userAgent)) {
            userAgent = "Android " + Build.VERSION.RELEASE;
        }

        userAgent += " appversioncode [" + profile.getVersionCode() + "]";

        return userAgent;
    }

    /**
     * Returns the system-supplied user agent String.
     * 
     * @return System-wide user agent, or the Android release if not available.
     */
    static String getDefaultUserAgent() {
        String userAgent = System.getProperty("http.agent");

        if (TextUtils.isEmpty(userAgent)) {
            userAgent = "Android " + Build.VERSION.RELEASE;
        }

        return userAgent;
    }

    /**
     * Enables interceptions of requests with headers that identify the hosting
     * application, as well as session and device characteristics.
     * 
     * @param transport The {@link HttpTransport} to intercept calls
     * 
     * @throws HttpInitializationException
     * Thrown if one or more of the following is true:
     * <ul>
     * <li>CPNI header insertion is enabled but {@link AppProfile} isn't configured</li>
     * <li>CPNI header insertion is enabled but {@link AppSession} isn't configured</li>
     * </ul>
     * <p>
     * Please see {@link HttpInterceptionManager} for implementation details.
     * 
     * @see HttpInterceptionManager
     * @see HttpTransport
     */
    static synchronized void inject(final HttpTransport transport) throws HttpInitializationException {
        HttpTransport.Builder b = transport.getBuilder();

        // With CPNI headers off only the plain user agent is added, and AppProfile and AppSession
        // need not be configured.
        if (b.getCpniHeaders()) {
            if (!AppProfile.isConfigured()) {
                StringBuilder str = new StringBuilder();
                str.append("AppProfile hasn't been configured. Call AppProfile.configure in Application subclass");
                throw new HttpInitializationException(str.toString());
            }

            if (!AppSessionManager.isConfigured()) {
                StringBuilder str = new StringBuilder();
                str.append("AppSession hasn't been configured. Call AppSessionManager.configure in Application subclass");
                throw new HttpInitializationException(str.toString());
            }

            AppProfile profile = AppProfile.getInstance();
            AppSession session = AppSessionManager.getInstance();
            transport.addRequestInterceptor(new UserAgentInterceptor(profile));
            transport.addRequestInterceptor(new ServerMetricsInterceptor(profile, session));
        }
        else {
            transport.addRequestInterceptor(new UserAgentInterceptor());
        }
    }

    /**
     * Enables interceptions of requests with headers that identify the hosting
     * application, as well as session and device characteristics.
     * 
     * @param httpClient An existing {@code HttpClient} to inject with request interceptors
     *            
     * @throws HttpInitializationException
     * Thrown if one or more of the following is true:
     * <ul>
     * <li>{@link AppProfile} isn't configured</li>
     * <li>{@link AppSession} isn't configured</li>
     * </ul>
     * <p>
     * Please see {@link HttpInterceptionManager} for implementation details.
     * 
     * @see HttpInterceptionManager
     */
    static synchronized void inject(final DefaultHttpClient httpClient) throws HttpInitializationException {
        // First check that method is properly configured
        if (!AppProfile.isConfigured()) {
            StringBuilder str = new StringBuilder();
            str.append("AppProfile isn't configured");
            throw new HttpInitializationException(str.toString());
        }

        if (!AppSessionManager.isConfigured()) {
            StringBuilder str = new StringBuilder();
            str.append("AppSession isn't configured");
            throw new HttpInitializationException(str.toString());
        }

        AppProfile profile = AppProfile.getInstance();
        AppSession session = AppSessionManager.getInstance();
        // The user agent is set before the metrics headers; both use setHeader, so earlier values
        // under the same names are replaced.
        httpClient.addRequestInterceptor(new UserAgentInterceptor(profile));
        httpClient.addRequestInterceptor(new ServerMetricsInterceptor(profile, session));
    }


    /**
     * Interceptor to deserialize server-initiated error into a {@link Throwable}
     * <p/>
     * All error checked data is in the form of exceptions that derive from {@link IOException},
     * this interceptor position the extra error info that host puts in response headers into exceptions.
     * If the headers {@value #HEADER_ERROR_CODE} and {@value #HEADER_ERROR_MESSAGE} are found,
     * then {@link #process(HttpResponse, HttpContext)} throws an {@link AppServerException}
     * and the caller can do the proper error checking.
     */
    static class AppServerHeaderErrorInterceptor implements HttpResponseInterceptor {
    	private static final String HEADER_ERROR_CODE = "x-verizon-errorcode";
    	private static final String HEADER_ERROR_MESSAGE = "x-verizon-errormessage";

    	/**
    	 * Implements error interception by looking for headers that contain custom application errors.
    	 * If headers HEADER_ERROR_CODE and HEADER_ERROR_MESSAGE are found, then an {@link AppServerException} is thrown
    	 */
    	@Override
    	public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
    		// Throws only when both headers are present; one without the other lets the response
    		// through.
    		if (response.containsHeader(HEADER_ERROR_CODE) && response.containsHeader(HEADER_ERROR_MESSAGE)) {
    			int msgCode;
    			String msg;

    			// Only the first value of each header is read; a code that is not an integer
    			// throws NumberFormatException instead of AppServerException.
    			msgCode = Integer.parseInt(response.getHeaders(HEADER_ERROR_CODE)[0].getValue());
    			msg = response.getHeaders(HEADER_ERROR_MESSAGE)[0].getValue();
    
    			throw new AppServerException(msgCode, msg);
    		}
    	}
    }

    static class ServerMetricsInterceptor implements HttpRequestInterceptor {
        AppProfile appProfile;
        AppSession session;
	
        public ServerMetricsInterceptor(AppProfile profile, AppSession session) {
            appProfile = profile;
            this.session = session;
        }
	


        @Override
        public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
            // appVer joins name and code with a dash, e.g. "2.1-42".
            String versionData = String.format("%s-%s", appProfile.getVersionName(), appProfile.getVersionCode());

            request.setHeader("devId", appProfile.getDeviceId());
            request.setHeader("appId", appProfile.getAppId());
            request.setHeader("appVer", versionData);
            request.setHeader("os", DeviceIdentity.getOSType());
            request.setHeader("osVer", Build.VERSION.RELEASE);
            request.setHeader("csid", session.getId());
            request.setHeader("model", appProfile.getDeviceModel());
            request.setHeader("cid", appProfile.getCarrierName());
            request.setHeader("net", session.getNetworkType());
            request.setHeader("userinfo", session.getUserInfo());
        }
		
    }

    /**
     * Interceptor for setting the 'User-Agent' header
     * 
     */
    static class UserAgentInterceptor implements HttpRequestInterceptor {
        AppProfile appProfile;

        public UserAgentInterceptor(AppProfile profile) {
            appProfile = profile;
        }

        public UserAgentInterceptor() {
            appProfile = null;
        }
	
	
        @Override
        public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
            // Instances built without a profile send the system agent with no version code.
            if (appProfile == null) {
                request.setHeader("User-Agent", getDefaultUserAgent());
            }
            else {
                request.setHeader("User-Agent", getUserAgent(appProfile));
            }
        }
    }
}
