package com.pelvatix.commonweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.pelvatix.android.analytics.Track;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebViewClient to handle click events, messages from the WebContent (JS) and
 * notifications for WebContent.
 * Also bridge events between WebView and parent UI.
 */
class BridgeClient extends WebViewClient {

    /**
     * Interface to communicate UI  event to outside world
     */
    protected interface UIBridge {
        void onError(String errorMsg, boolean finishUI);

        Activity getActivity();

        Downloader getDownloader();

        void setProgressBarVisibility(boolean display, boolean animate, String message);

        boolean getNetworkStatus();

        String getCurrentUri();

        boolean isLoggedIn();

        void signIn();

        String getSsoUserId();

        /**
         * Close this activity.
         */
        void finish();
    }

    /**
     * Any method that is allowed to call from JavaScript needs to be annotated with
     * this @interface notation
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    private @interface JSAccessible {
    }

    CommonWebFragment.PageLoadStatusReceiver pageStatusReceiver;
    private UIBridge uiBridge;
    private CommonWebView webView;
    private JavaScriptBridge jsBridge;
    private boolean overrideAllUrlLoading = false;
    private int retriesOnError = 0;
    private static final int maxRetriesOnError = 2;
    private boolean disableBridge = false; // use to help turn off brdige with url param
    private boolean stopped = false;
    private String pageUrl; // the page last started in the web view, whose calls the bridge takes only from the start uri's origin

    BridgeClient(UIBridge ui, CommonWebFragment.PageLoadStatusReceiver pageStatus, CommonWebView wv, boolean isDisabled) {
        uiBridge = ui;
        webView = wv;
        jsBridge = new JavaScriptBridge();
        disableBridge = isDisabled;
        pageStatusReceiver = pageStatus;
        if (Constants.LOG_D && disableBridge) Log.w("CommonWebView", "Native bridge is being disabled by uri param :disableMobAppNativeBridge");

        // Initialize accessible properties annotations so that JVM can cache by
        // doing like this we are reducing overhead to find method using reflection.
        for (Method mtd : JavaScriptBridge.class.getDeclaredMethods()) {
            if (mtd.isAnnotationPresent(JSAccessible.class)) {
                mtd.setAccessible(true);
            }
        }

    }

    public void onStop() {
        stopTimeOut();
        stopped = true;
    }

    /**
     * Handler to allow us to implement a local timeout for page loads.
     */
    Handler wvHandler = new Handler();
    Runnable onTimeOut = new Runnable() {
        public void run() {
            if(Constants.LOG_D)Log.d("CommonWebView", "Checking load status after timeout. Status: " + webView.getLoadStatus());
            if (webView.getLoadStatus() == CommonWebView.LOAD_STATUS_NOT_LOADED) {
                uiBridge.onError("Sorry we are unable to continue as the requested information is currently not available. Please try again later.", true);
            }
        }
    };

    private void stopTimeOut()
    {
        wvHandler.removeCallbacks(onTimeOut);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean overrideUrl = true;
        String urlInUpperCase = url.toUpperCase(Locale.US);
        Uri uri = Uri.parse(urlInUpperCase);
        Uri uri1 = Uri.parse(uiBridge.getCurrentUri());

        if (urlInUpperCase.startsWith("VZAPP://")) {
            // Handle Vzapp call, only from a page of the origin this web view was opened on
            // this trigger 'onload' event of web-page
            Uri page = Uri.parse(pageUrl != null ? pageUrl : uiBridge.getCurrentUri());
            if ((page.getScheme() + "://" + page.getAuthority()).equalsIgnoreCase(uri1.getScheme() + "://" + uri1.getAuthority()))
                jsBridge.handleBridgeCall(url);
        } else if (!urlInUpperCase.contains("INTWV=1")
                && (overrideAllUrlLoading || urlInUpperCase.contains("FILEEXT") || urlInUpperCase.endsWith(".PDF")
                    || !urlInUpperCase.startsWith("HTTP")
                    || (uri1.getHost().toUpperCase(Locale.US).contains("VERIZON.COM") && !uri.getHost().contains("VERIZON.COM")))) {

            // Handle external url that needs to go to browser
            // Launch external browser
            if(!uiBridge.getActivity().isFinishing() && !stopped) {
                // do not process this bridge call if page is no longer visible or being stopped.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                uiBridge.getActivity().startActivity(i);
            }
        } else {
            overrideUrl = false;
            webView.setWebViewCanGoBack(false);
            // Handle internal url that need to loaded by this WebView
            // or Url requested to load in internal browser
        }
        return overrideUrl;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e("CommonWebView", "onReceivedError error: " + description + ", url: " + failingUrl + ", errorCode:" + errorCode);
        webView.setLoadStatus(CommonWebView.LOAD_STATUS_NOT_LOADED);
        if(!failingUrl.equalsIgnoreCase(uiBridge.getCurrentUri()) && retriesOnError < maxRetriesOnError) {
            // Retry, if failing url is not requested url, this could be because of redirection to error page etc.
            retriesOnError++;
            webView.loadUrl(uiBridge.getCurrentUri());
            uiBridge.onError("Sorry we are unable to continue as the requested information is currently not available. Please try again later.", false);
        } else {
            uiBridge.onError("Sorry we are unable to continue as the requested information is currently not available. Please try again later.", true);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
        Log.e("CommonWebView", "SSL error :" + error.toString());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if(Constants.LOG_D)Log.d("CommonWebView", "Page Started :" + url);
        pageUrl = url;
        pageStatusReceiver.onPageStarted();
        onReadyScriptInjected = false; // reset js injection flag for generation of 'onready' event
        webView.setLoadStatus(CommonWebView.LOAD_STATUS_NOT_LOADED);
        stopTimeOut();  // stop previous ones if any
        uiBridge.setProgressBarVisibility(true, false, null);
        wvHandler.postDelayed(onTimeOut, 80000L);// trigger a check to see if page loaded properly

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if(Constants.LOG_D)Log.d("CommonWebView", "Page Finished :" + url);
        pageStatusReceiver.onPageFinished();
        uiBridge.setProgressBarVisibility(false, false, null);
        webView.setLoadStatus(CommonWebView.LOAD_STATUS_FINISHED);
    }
    /**
     * if page has ready() function defined, use that event for page status, otherwise use finished()
     */
    private void onPageDocReady() {
        if(Constants.LOG_D)Log.d("CommonWebView", "Page Ready");
        pageStatusReceiver.onPageReady();
        uiBridge.setProgressBarVisibility(false, false, null);
        webView.setLoadStatus(CommonWebView.LOAD_STATUS_FINISHED);
    }

    boolean onReadyScriptInjected = false; // flag for javascript commands related to 'onready' event

    @Override
    public void onLoadResource(WebView view, String url) {
        if(Constants.LOG_D)Log.d("CommonWebView", "Resource Loading : "+url);
        if(!onReadyScriptInjected && view.getUrl() != null && !view.getUrl().equals(url))
        {
            // inject script code to capture javascript onready event of a web page.
            if(Constants.LOG_D)Log.d("CommonWebView", "Injecting onready script on load of "+url);
            stopTimeOut();  // page load is progressing, so stop timeout hander
            onReadyScriptInjected = true;
            webView.loadUrl("javascript:function chkAppBrdgVer(){var jsAPIVer=(typeof VZWebLib === 'object') ? 1 : 0;if(jsAPIVer === 1) jsAPIVer = VZWebLib.apiVersion;window.location='vzapp://BRIDGE.CALL?m=onPageReady&jsAPIVer=' + jsAPIVer;};document.addEventListener('DOMContentLoaded', chkAppBrdgVer, false);");
        }
        super.onLoadResource(view, url);
    }

    public JavaScriptBridge getJSBridge() {
        return jsBridge;
    }

    /** Following class is acting like a JavaScript bridge in our case */
    class JavaScriptBridge {
        void handleBridgeCall(String _bridgeCall) {
            if(Constants.LOG_D)Log.d("CommonWebView", "js2native: "+_bridgeCall);
            Uri uri = Uri.parse(_bridgeCall);

            String methodName = uri.getQueryParameter("m");

            if (!"onPageReady".equalsIgnoreCase(methodName) && disableBridge) // do no handle bridge call when flag is set.
            {
                if(Constants.LOG_D)Log.w("CommonWebView", "Native bridge was disabled by uri param :disableMobAppNativeBridge, ignoring js2native: "+_bridgeCall);
                return;
            }

            try {
                Method md = getClass().getDeclaredMethod(methodName, Uri.class);
                // Allow call only if parent class method is accessible and annotated with JSAccessible annotation
                if (md.isAnnotationPresent(JSAccessible.class)) {
                    md.invoke(this, uri);
                } else {
                    Log.e("CommonWebView", "js2native: '" + methodName + "' not allowed.");
                    return;
                }
            } catch (NoSuchMethodException e) {
                Log.e("CommonWebView", "js2native: '" + methodName + "' not supported.");
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("CommonWebView", "js2native: '" + methodName + "' failed.");
                e.printStackTrace();
            }
            // triggers the call back for next bridge event in the 'queue'
            // Trigger bridge call ONLY after current one is finished
            // so data inside bridge call will not override unintended calls
            if(!"onPageReady".equalsIgnoreCase(methodName))
            // do not trigger method exec if caller is 'on page ready' or bridge call itself.
            {
                webView.setLoadStatus(CommonWebView.LOAD_STATUS_BRIDGE_ESTABLISHED);  // bridge call means we can establish a bridge with webpage inside
                retriesOnError = 0;
                sendBridgeCall("javascript:androidNativeInterface._dequeueBridgeCall();");
            }
        }

        /** send message from native -> web */
        private void sendBridgeCall(String bridgeCall) {
            if(webView.getLoadStatus() != CommonWebView.LOAD_STATUS_BRIDGE_ESTABLISHED)
            {
                return; // do not allow anything when page is not ready for JS based communication
            }
            if (Constants.LOG_D) {
                Log.d("CommonWebView", "native2js: " + bridgeCall);
            }
            // Call JS web call-back (web<-native bridge)
            webView.loadUrl(bridgeCall);
        }

        @JSAccessible
        private void onPageReady(Uri uri) {
            // first time bridge call from newly loaded document
            onPageDocReady();
            String jsVersion = uri.getQueryParameter("jsAPIVer");
            int ver = 0;
            try
            {
                ver = Integer.parseInt(jsVersion);
            }
            catch(Exception e)
            {
                // ignore
            }

            if(ver < 10 && ver == 0)
            {
                setBridgeDisabled();  // page can not communicate with native layer
            }

        }

        private void setBridgeDisabled()
        {
            webView.setLoadStatus(CommonWebView.LOAD_STATUS_BRIDGE_NOT_SUPPORTED);  // page can not communicate with native layer
            uiBridge.setProgressBarVisibility(false, false, null);
            if(webView.mPageTitle != null && webView.mPageTitle.length() > 0) uiBridge.getActivity().setTitle(webView.mPageTitle);
        }

        @JSAccessible
        private void loadComplete(Uri uri) {
            webView.setLoadStatus(CommonWebView.LOAD_STATUS_BRIDGE_ESTABLISHED);
            uiBridge.setProgressBarVisibility(false, false, null);
            sendUriInfo();
        }

        void sendUriInfo() {
            try {
                JSONObject jObj = new JSONObject();
                jObj.put("appUri", uiBridge.getActivity().getIntent().getData().toString());
                jObj.put("httpUri", uiBridge.getCurrentUri());
                String uriInfo = jObj.toString();
                triggerJSEventArray("_webviewactive", uriInfo);
                triggerJSEventArray("_urlredirection", uriInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JSAccessible
        private void showSpinner(Uri uri) {
            String status = uri.getQueryParameter("status");
            uiBridge.setProgressBarVisibility(Boolean.parseBoolean(status), false, uri.getQueryParameter("msg"));
        }

        @JSAccessible
        private void deepLink(Uri uri) {
            try {
                String urlStr = uri.toString();
                // strip query param other thans uri=[url]
                int idx = urlStr.toUpperCase(Locale.US).indexOf("&URI=");

                if(idx > 0) {
                    urlStr = urlStr.substring(idx + 5);
                }

                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(urlStr));
                uiBridge.getActivity().startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JSAccessible
        private void dismissWebView(Uri uri) {
            uiBridge.finish();
        }

        @JSAccessible
        private void setBackStatus(Uri uri) {
            webView.setWebViewCanGoBack(Boolean.parseBoolean(uri.getQueryParameter("back")));
            webView.setWebViewHomeConfirm(Boolean.parseBoolean(uri.getQueryParameter("home")));
        }

        public void goBack() {
            sendBridgeCall("javascript:androidNativeInterface._goBackHandler(0);");
            webView.setWebViewCanGoBack(false);
        }

        public void goHome() {
            sendBridgeCall("javascript:androidNativeInterface._goBackHandler(1);");
            webView.setWebViewHomeConfirm(false);
        }

        @JSAccessible
        private void getDeviceInfo(Uri uri) {
            String callBackId = uri.getQueryParameter("callback");
            JSONObject jobj = new JSONObject();

            try {
                jobj.put("model", Build.MODEL);
                jobj.put("osversion", "android " + Build.VERSION.RELEASE);
                try {
                    PackageInfo pInfo = uiBridge.getActivity().getPackageManager().getPackageInfo(uiBridge.getActivity().getPackageName(), 0);
                    jobj.put("appversion", pInfo.versionName);
                    jobj.put("appname", pInfo.packageName);
                    jobj.put("track_session_id", Track.getSessionID());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            triggerJSEvent(callBackId, jobj.toString());
        }

        @JSAccessible
        private void showAlert(Uri uri) {
            // handle to Pass callBackId in Listener
            final String callBackId = uri.getQueryParameter("callback");
            String title = uri.getQueryParameter("title");
            String okButton = uri.getQueryParameter("okButton");
            String cancelButton = uri.getQueryParameter("cancelButton");
            String otherButton = uri.getQueryParameter("otherButton");

            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Button btn = ((AlertDialog) dialog).getButton(which);
                    String data = btn.getText().toString();
                    triggerJSEvent(callBackId, data);
                    dialog.dismiss();
                }
            };

            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(uiBridge.getActivity()).setMessage(uri.getQueryParameter("msg"));

            if (title != null && title.length() > 0)
                dlgBuilder.setTitle(title);

            if (okButton != null && okButton.length() > 0)
                dlgBuilder.setPositiveButton(okButton, listener);

            if (cancelButton != null && cancelButton.length() > 0)
                dlgBuilder.setNegativeButton(cancelButton, listener);

            if (otherButton != null && otherButton.length() > 0)
                dlgBuilder.setNeutralButton(otherButton, listener);

            dlgBuilder.setCancelable(false).create().show();
        }

        @JSAccessible
        private void getSignInStatus(Uri uri) {
            String callBackId = uri.getQueryParameter("callback");
            String ssoUserId = uiBridge.getSsoUserId();
            //pass empty if we do not have any logged in user
            if (uiBridge.isLoggedIn() && ssoUserId != null && ssoUserId.length() > 0) {
                triggerJSEvent(callBackId, ssoUserId);
            } else {
                triggerJSEvent(callBackId, "");
            }
        }

        @JSAccessible
        private void signIn(Uri uri) {
            uiBridge.signIn();
        }

        /**
         * Send a callback message to JS code. Calls the corresponding listener function.
         * @param eventType the type of event that occurred e.g. onclick
         * @param message the message accompanying the event
         */
        public void triggerJSEvent(String eventType, String message) {
            // quote the message so that it is passed as a single JS string literal
            triggerJSEventArray(eventType, "[" + JSONObject.quote(message) + "]");
        }

        /**
         * Send a callback message to JS code. Calls the corresponding listener function.
         * @param eventType the type of event that occurred e.g. onclick
         * @param messageArray the array of the message arguments
         */
        private void triggerJSEventArray(String eventType, String messageArray) {
            sendBridgeCall("javascript:androidNativeInterface._trigger(" + JSONObject.quote(String.valueOf(eventType)) + ", " + messageArray + ");");
        }

        @JSAccessible
        private void setTitle(Uri uri) {
            String uTitle = uri.getQueryParameter("title");
            if(uTitle != null && uTitle.length() > 0)
            {
                uiBridge.getActivity().setTitle(uTitle);
            }
        }

        @JSAccessible
        private void getNetworkStatus(Uri uri) {
            String callBackId = uri.getQueryParameter("callback");
            triggerJSEvent(callBackId, "" + uiBridge.getNetworkStatus());
        }

        @JSAccessible
        private void trackEvent(Uri uri) {
            String label = uri.getQueryParameter("label");
            String action = uri.getQueryParameter("action");
            String value = uri.getQueryParameter("value");
            if (label != null && action != null && value != null)
                Track.event(label, action, value);
        }

        @JSAccessible
        private void downloadFile(Uri uri) {
            final String url = uri.getQueryParameter("url");
            String title = uri.getQueryParameter("title");
            String desc = uri.getQueryParameter("desc");
            String fileName = uri.getQueryParameter("fileName");

            if(Constants.LOG_D)
                Log.d("CommonWebView", String.format("Javascript file download request, url:%s, title:%s, desc:%s, fileName:%s", url, title, desc, fileName));
            uiBridge.getDownloader().downloadFile(url, fileName, title, desc);
        }

        @JSAccessible
        private void deleteDownloadedFiles(Uri uri) {
            Downloader.deleteAllDownloadedFiles(uiBridge.getActivity().getApplicationContext());
            uiBridge.getDownloader().deleteNoRunningDownloads();
        }

        @JSAccessible
        private void disableLoadingOtherUrl(Uri uri) {
            boolean disable = Boolean.parseBoolean(uri.getQueryParameter("disable"));
            overrideAllUrlLoading = disable;
        }
    }
}
