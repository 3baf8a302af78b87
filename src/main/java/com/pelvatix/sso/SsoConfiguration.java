/*
 * Holds the SSO settings. A static initializer reads an XML asset through ConfigManager when the
 * class is first used and copies the loaded instance's URL fields into static finals; every other
 * constant is fixed in code. The cookie names, domain, lifetime and retriever choice set here
 * drive SsoAuthTokenMemoryStore and SsoClient.
 */
package com.pelvatix.sso;

import com.pelvatix.util.ConfigManager;
import com.pelvatix.util.ConfigSection;

/**
 * This class encapsulates and reads-in variables from the com.pelvatix.sso.xml defined in the
 * top level asset directory of an app.
 *
 */
public class SsoConfiguration extends ConfigSection {

	/**
	 * Filled by ConfigManager.load from the XML; the static block copies them into the static
	 * finals.
	 */
	public String authUrl, authUrlUseHostName, authRenewUrl, forgotPasswordUrl,
			notACustomerUrl, registerCustomerUrl, pendingOrderUrl,
			authDomain;

	enum TOKEN_RETRIEVER_TYPES {
		ONE_STEP,
		TWO_STEP,
		TWO_STEP_WITH_RENEW
	}

	final static String ENVIRONMENT;
	final static String AUTH_URL;
	final static String AUTH_RENEW_URL;
	final static String FORGOT_PASSWORD_URL;
	final static String NOT_A_CUSTOMER_URL;
	final static String REGISTER_CUSTOMER_URL;
	final static String PENDING_ORDER_URL;
	final static String AUTH_DOMAIN;
	final static String SSO_ERROR_CODE_JSON_FILE="sso.errors.json";
	final static String TOKEN_REQUEST_CLIENT_ID = "CLIENT_ID_PLACEHOLDER";
	final static String WEBVIEW_INTENT_URI = "app_internal://com.pelvatix.thebe/webview";
	final static String COOKIE_DOMAIN=".sso-portal.example";
	final static String COOKIE_PATH="/";
	final static String COOKIE_SET_URL="https://www.sso-portal.example";
	final static String SSO_COOKIE="dotcomsid";
	final static String WEB_MAIL_SSO_COOKIE="webmailssoID";
	final static String RENEW_COOKIE="VOLRememberMe";
	final static int COOKIE_EXP_MINUTES = 25;
	final static int COOKIE_EXPIRATION_MILLISEC = 1500000; // 25 mins
	/**
	 * Evaluates to "; Domain=" plus COOKIE_DOMAIN, then "; Path=/; max-age=1500; Secure", where
	 * 1500 is 1,500,000 ms divided by 1000.
	 */
	final static String COOKIE_SET_DEFINITION = "; Domain=" + COOKIE_DOMAIN + "; Path=" + COOKIE_PATH + "; max-age=" + (COOKIE_EXPIRATION_MILLISEC / 1000) + "; Secure";
	/**
	 * 1,209,600,000 ms is 14 days, at 86,400,000 ms per day.
	 */
	final static long RENEW_TOKEN_EXPIRY_INTERVAL = 1209600000L; // 2 weeks

	// CPNI window: user must have logged into the UI within the past 14 days.
	final static int CPNI_DAYS = 14;
	
	// minimum spacing between auth requests after a network error
	final static long MIN_INTERVAL_BETWEEN_AUTH_REQUESTS_ON_IO_ERROR = 2000;
	
	/**
	 * Read by SsoClient.getAuthTokenRetriever, which builds SsoTwoStepRenewingTokenRetriever for
	 * this value.
	 */
	final static TOKEN_RETRIEVER_TYPES TOKEN_RETREIVER = TOKEN_RETRIEVER_TYPES.TWO_STEP_WITH_RENEW;
	
	/** Enables the sso trace/debug statements. */
	final static boolean DEBUG = false;
	
	final static String TAG="SSO2";
	/**
	 * Both timeouts are 60,000 ms, one minute.
	 */
	static final int SOCKET_TIMEOUT = 60000;
	static final int CONNECTION_TIMEOUT = 60000;

	static {
		SsoConfiguration instance = ConfigManager.load("com.pelvatix.sso.xml", SsoConfiguration.class);
		// The environment name comes from ConfigManager itself rather than from the loaded
		// instance.
		ENVIRONMENT = ConfigManager.getCurrentEnvironmentName();
		AUTH_URL = instance.authUrl; 
		AUTH_RENEW_URL = instance.authRenewUrl; 
		FORGOT_PASSWORD_URL = instance.forgotPasswordUrl;
		NOT_A_CUSTOMER_URL = instance.notACustomerUrl;
		REGISTER_CUSTOMER_URL = instance.registerCustomerUrl;
		PENDING_ORDER_URL = instance.pendingOrderUrl;
		AUTH_DOMAIN = instance.authDomain;
	}

}
