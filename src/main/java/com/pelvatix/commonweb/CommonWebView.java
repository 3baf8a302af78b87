package com.pelvatix.commonweb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Wrapper to Android's WebView offering extended capabilities
 */
@SuppressLint("SetJavaScriptEnabled")
public class CommonWebView extends WebView {
    private static final String CONFIG_WEBVIEW_LAST_SSO_USERID = "WEBVIEW_LAST_SSO_USERID";
    private boolean touchDisabled = false;
    private static int instanceCreateCount = 0;

    public static final int LOAD_STATUS_NOT_LOADED = 0;
    public static final int LOAD_STATUS_FINISHED = 1;

    private int loadStatus = LOAD_STATUS_NOT_LOADED;
    private String loadUri;
    private boolean webViewCanGoBack = false;
    private boolean webViewHomeConfirm = false;
    public static final int LOAD_STATUS_BRIDGE_ESTABLISHED = 2;
    public static final int LOAD_STATUS_BRIDGE_NOT_SUPPORTED = 3;


    String mPageTitle = "";

    public CommonWebView(Context context) {
        super(context);
        init();
        instanceCreateCount++;
        if(Constants.LOG_D)Log.d("CommonWebView", "WebView: instance created: "+this.hashCode()+", # of creations: "+instanceCreateCount);
    }

    public CommonWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * API to set current loading state of this webview. Typically used by parent
     * (host) wrapper to show a progress bar, forward bridge call to this web view and similar
     * cosmetic purposes.
     */
    public void setLoadStatus(int status) {
        if(loadStatus == LOAD_STATUS_BRIDGE_ESTABLISHED && status == LOAD_STATUS_FINISHED) return;  // ignore override of bridge established with finished
        if(loadStatus != status) { // do no allow same load status as it is being sent multiple times.
            if(Constants.LOG_D)Log.d("CommonWebView", "WebView: received load status : "+status);
            loadStatus = status;

            // this webview is loaded and the same url loading here, so clear previous history
            if(loadStatus == LOAD_STATUS_FINISHED && getUrl() != null && getUrl().equalsIgnoreCase(loadUri)) {
                this.clearHistory();
            }
        }
    }

    /**
     * API to access current load status of this web view. Can be used to verify if
     * this view is being loaded or has user was redirect to sign in screen etc.
     */
    public int getLoadStatus() {
        return loadStatus;
    }

    /**
     * When a new user signs in, keep a copy of previous user Id and if it is different, erase
     * all cookies.
     */
    public static void setSSOUserId(Context context, String ssoId, String excludeUri) {

        if(isUserDifferent(context, ssoId))
        {
            // update new user id

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

            sp.edit().putString(CONFIG_WEBVIEW_LAST_SSO_USERID, ssoId).commit();
            CookieManager.getInstance().removeAllCookie();
            CookieSyncManager.getInstance().sync();
            Log.w("CommonWebView", "WebView: all cookies and instances cleared, user id changed to : " + ssoId);
        }
    }

    private static boolean isUserDifferent(Context context, String ssoId)
    {
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(context);
        String appConfiguredUserId = sp.getString(CONFIG_WEBVIEW_LAST_SSO_USERID, ""); // default to true, so when first sign in happens, everything associated with previous user is cleared.
        return appConfiguredUserId == null || ssoId == null || !ssoId.equalsIgnoreCase(appConfiguredUserId);
    }

    /**
     * Return URI without any query string.
     */
    public static String getUriWithoutQueryParam(String uri) {
        String urlNoParam = uri;
        int idx = urlNoParam.indexOf("?");
        if(idx > 0)
        {
            urlNoParam = urlNoParam.substring(0, idx);
        }

        return urlNoParam;
    }

    /**
     * Return query parameter of a URL. If not available return empty string.
     */
    public static String getQueryParam(String uri) {
        String queryParam = "";

        int idx = uri.indexOf("?");
        if(idx > 0)
        {
            queryParam = uri.substring(idx+1);
        }

        return queryParam;
    }

    private void init() {
        WebSettings settings = this.getSettings();
        // Enable javascript
        settings.setJavaScriptEnabled(true);
        String ua = settings.getUserAgentString();
        // Set VZAPP marker to User Agent
        settings.setUserAgentString(ua + "(VZAPP-ANDROID)");
        // Enable database
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        // Same path used for all webviews
        String databasePath = getContext().getApplicationContext()
                .getDir("wvdatabase", Context.MODE_PRIVATE).getPath();
        settings.setDatabasePath(databasePath);

        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setAllowFileAccess(true);
        setClickable(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(false);
        String cachePath = getContext().getApplicationContext()
                .getDir("wvcache", Context.MODE_PRIVATE).getPath();
        settings.setAppCachePath(cachePath);
        settings.setAppCacheMaxSize(60 * 1024 * 1024);

        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true); // without this zooming is not working well.
        settings.setDisplayZoomControls(false);     // hide zoom controller.
        settings.setLoadWithOverviewMode(true); // fit vertically for small screens like ExtraSmall
        settings.setUseWideViewPort(true); // required to show correct page for mobile optimized website

        // disable touch during load
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return touchDisabled;
                // If we will return false, event will be propagated to the view
                // and OnClickListener will be called
                // Returning true will consume event and OnClickListener will NOT be invoked
            }
        });
        if (Constants.LOG_D && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            WebView.setWebContentsDebuggingEnabled(true);
    }

    @Override
    public void loadUrl(String url) {
        if(!url.contains("javascript:"))
        {
            // url other then javascript calls, tries to load new web page in WebView, set current state to just created, java script never loads directly
            loadUri = url;
            try
            {
                // remove previous history soon after this loading is started.
                clearHistory();
            } catch (Exception e)
            {
                // ignore any failures.
            }
            setLoadStatus(LOAD_STATUS_NOT_LOADED);
            setWebViewCanGoBack(false); // reset the state before loading next URL
            if(Constants.LOG_D)Log.d("CommonWebView", "Loading url : "+loadUri+", WebviewInstance: "+this.hashCode());
        }
        super.loadUrl(url);
    }

    public void stopLoading() {
        if(Constants.LOG_D)Log.d("CommonWebView", "Stopping loading of url : "+getUrl());
        // catch exception to avoid any crashes
        try
        {
            super.stopLoading();
        }
        catch(Exception e)
        {
            // ignore if that fails
        }
    }
    /**
     * Check if given URI was loaded, url is not required to match the actual current URL.
     * @return true if this WebView has finished loading a URL
     */
    public boolean isLoadComplete(final String uri) {
        return loadUri != null && (loadStatus == LOAD_STATUS_BRIDGE_ESTABLISHED
                || loadStatus == LOAD_STATUS_BRIDGE_NOT_SUPPORTED
                || loadStatus == LOAD_STATUS_FINISHED);
    }

    /**
     * Track state of page, if it provided enough references for current back navigation state.
     * App can use this values to choose when to detect 'back' press or let the WebView handle
     * the navigation transition.
     */
    public void setWebViewCanGoBack(boolean _canGoBack) {
        webViewCanGoBack = _canGoBack;
        if(Constants.LOG_D)Log.d("CommonWebView", "Updated WebView 'CanGoBack' status to : "+webViewCanGoBack);
    }

    /**
     * Verify if if WebView's current page provided information that it should
     * handle backward navigation.
     * @return true, if backward navigation is allowed.
     */
    public boolean getWebViewCanGoBack() {
        return webViewCanGoBack;
    }

    /**
     * Set state of 'Can Click Home' of current page.
     */
    public void setWebViewHomeConfirm(boolean _homeConfirm) {
        webViewHomeConfirm = _homeConfirm;
        if(Constants.LOG_D)Log.d("CommonWebView", "Updated WebView 'HomeConfirm' status to : "+_homeConfirm);
    }

    public boolean getWebViewHomeConfirm() {
        return webViewHomeConfirm;
    }

    void setTouchable(boolean enable) {
        touchDisabled = !enable;
    }
}
