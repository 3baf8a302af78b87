/*
 * Holds the settings shared by the web view classes in this package: the debug log switch and tag,
 * the bridge URL scheme and agent marker, a script injected on page ready, cache and folder names,
 * cookie flag names, and user-facing message text. Most fields are package-private, so only
 * classes in this package read them. The Strings templates carry String.format placeholders that
 * callers must fill with matching argument types.
 */
package com.pelvatix.commonweb;

public class Constants {

	/**
	 * Not final, so debug logging can be turned on at runtime. The debug logs in Downloader mostly
	 * check this flag before logging.
	 */
	public static boolean LOG_D = false;
	public static final String LOG_TAG = "CommonWebView";
	
	static final String BRIDGE_SCHEME = "VZAPP://";
	static final String BRIDGE_ANDROID_AGENT_IDENTIFIER = "(VZAPP-ANDROID)";
	
	static final String DISABLE_BRIDGE = "disableMobAppNativeBridge";
	
	/**
	 * The script defines chkAppBrdgVer and registers it for DOMContentLoaded. When it runs,
	 * jsAPIVer is 0 if no VZWebLib object exists, and otherwise takes VZWebLib.apiVersion. The
	 * page then navigates to the bridge URL with m=onPageReady and that version, so the native
	 * side learns the page is ready and which library version it has.
	 */
	static final String DOCUMENT_ONREADY_INJECT = "javascript:" + 
			"function chkAppBrdgVer(){" +
			"var jsAPIVer=(typeof VZWebLib === 'object') ? 1 : 0;" +
			"if(jsAPIVer === 1) jsAPIVer = VZWebLib.apiVersion;"+
			"window.location='vzapp://BRIDGE.CALL?m=onPageReady"+
			"&jsAPIVer=' + jsAPIVer;" +
			"};document.addEventListener('DOMContentLoaded', chkAppBrdgVer, false);";
	
	public static final String VERSION = "1.3.7";
	
	/**
	 * This is the JS object version, we expect the page that is being loaded to match this version.
	 */
	static final int JS_BRIDGE_API_VERSION = 10;
	
	/**
	 * Timeout for the webview page load process.
	 */
	static final long WEBVIEW_LOAD_TIMEOUT = 80000;
	
	
	/**
	 * Flag used to detect Pre or Post signin status on any page.
	 */
	public static final String SSO_DETECT_PRE_SIGNIN = "ssopresignin2";

	//Flag to detect pre signin status for the pages hosted under "ForYourHOme" domain
	static final String SSO_DETECT_PRE_SIGNIN_FYH = "ssopresigninfyh";

	//Status flag to let the pages hosted under "ForYourHOme" domain to detect fyh cookie if available
	static final String SSO_FYH_COOKIE = "foryourhome";

	//Flag used to workaround multiple attribution of cookies from web pages
	static final String WEBVIEW_DETECT_SI_COMPAT = "wvsicompat";
	
	static final String WEBVIEW_URI_ATTRIB = "URL=";
	
	static final int WEBVIEW_CACHE_SIZE_MB = 60;
	static final String WEBVIEW_CACHE_FOLDER = "wvcache";
	static final String WEBVIEW_DB_FOLDER = "wvdatabase";
	
	static final String SSO_COOKIE_DOMAIN = "http://www.carrier.example";
	
	/**
	 * Domain used by SSO cookies.
	 */
	public static final String VZ_DOMAIN = "CARRIER.EXAMPLE";
	
	/**
	 * Message texts are kept as plain constants rather than Android resources. Placeholders such
	 * as %1$s are filled by the caller. In Downloader that value is either a friendly MIME name or
	 * the download description.
	 */
	public static class Strings{
		public static final String webview_sso_sync_error_message = "Sorry we are currently unable to access your account information. Please try again later.";
		public static final String webview_network_error_message =  "Sorry we are unable to continue with your request due to network error." +
				" Please check your network connection and try again later.";
		public static final String webview_server_error_message = "Sorry we are unable to continue as the requested information is currently" +
				" not available. Please try again later.";
		
		public static final String webview_network_error_notification = "Internet connection is not currently available, please check your network settings.";

		public static final String webview_download_froyo_error =  "Sorry, file download is not supported on this device.";
		/**
		 * Downloader fills %1$s through formatMessage with the download description, so the text
		 * shows whatever description the request was given.
		 */
		public static final String webview_download_view_confirm =  "Finished downloading '%1$s' file. Do you want to view it now?.";
		public static final String webview_download_start_message =  "File will be downloaded in background, please check status bar for progress.";
		public static final String webview_download_error =  "Sorry, we are unable to download '%1$s' at this time.";
		public static final String webview_download_viewer_error =  "Sorry, we are unable to open downloaded file." +
				" Please install '%1$s' viewer app from android play store to view downloaded file.";

		/**
		 * Both placeholders are %d, so the caller must pass integers: first the page's JS object
		 * version, then the required native version such as JS_BRIDGE_API_VERSION.
		 */
		public static final String webview_bridge_error = "Bridge Warning: Incompatible page loaded, page JS object version:%1$d " +
				"doesn't support required native API version:%2$d. Native bridge API might not work, get updated app and js library.";
		
		public static final String webview_internal_view_attach_error = "CommonWebFragment : Error attaching singleton webview to fragment, " +
				"webview is already being used. CommonwebFragment can only be used in 'singleTask' or 'singleInstance' activity launchmode.";
		
		//For dev only
		public static final String menu_dev_activity = "Show Web Dev Activity";
	}
}
