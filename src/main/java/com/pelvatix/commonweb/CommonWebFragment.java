/*
 * Hosts one CommonWebView inside a support Fragment, connecting it to a BridgeClient for page
 * events and a JS bridge, and to an SSOProvider for sign-in cookies. The lifecycle drives the
 * flow: onCreate resolves the provider and layout, onCreateView finds the progress, container and
 * alert views by tag, and onActivityCreated builds the web view and bridge. Each onResume then
 * checks the network and URL and either syncs the SSO cookie and loads, loads directly, or hides
 * the page and asks the provider to log in. A connectivity receiver, registered between onStart
 * and onStop, reports changes to the page and shows alerts. A chrome client opens a file chooser
 * whose result comes back through onActivityResult.
 */
package com.pelvatix.commonweb;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Implements BridgeClient.UIBridge so the bridge client can drive the progress overlay, sign-in,
 * error alerts, downloads and finish on this fragment.
 */
@SuppressLint("HandlerLeak")
public class CommonWebFragment extends Fragment implements BridgeClient.UIBridge{
	/**
	 * Static, so it is shared by every instance in the process. It holds the layout id from the
	 * last three-argument construction, so a fragment recreated through the no-argument
	 * constructor can still inflate a layout.
	 */
	static int prevLayoutId;
	static { Log.i("CommonWebView", "Initiliazed common web view version: 1.3.7, JS bridge API version: 10");}
	/**
	 * -1 means the constructor did not set a layout, which onCreate checks.
	 */
	int mainLayoutId = -1;
	
	/**
	 * Validated URL taken from the launching intent. It is null when the intent carries none or
	 * the value fails URLUtil.isValidUrl, and validUri then finishes the host.
	 */
	private String currentUri;	
	/**
	 * The "file:" path of the last temp image prepared for the camera. onActivityResult uses it
	 * when the result intent carries no data.
	 */
	private String mCameraPhotoPath;
	private CommonWebView commonWebView;
	SSOProvider ssoProvider;
	private ViewGroup mvProgressbar;
	private ViewGroup webviewContainer;
	private TextView tvProgressBarLabel;
	private TextView tvNetworkAlert;
	private String requestedTitle;
	PageLoadStatusReceiver pageStatusReceiver;
	/**
	 * Pending callback from onShowFileChooser. A new chooser request answers an older one with
	 * null, and onActivityResult clears it after delivering, so each callback is answered once.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;
	/**
	 * Request code that ties the chooser's result back to onActivityResult.
	 */
	public static final int INPUT_FILE_REQUEST_CODE = 150;
	Downloader downloader;

	/**
	 * Also copies the layout id into the static prevLayoutId so later recreations can reuse it.
	 */
	@SuppressLint("ValidFragment")
	public CommonWebFragment(SSOProvider sp, PageLoadStatusReceiver pageStatusRcvr, int layoutId) {
		super();
		ssoProvider = sp;
		pageStatusReceiver = pageStatusRcvr;
		mainLayoutId = layoutId;
		prevLayoutId = layoutId;
	}
	
	/**
	 * Used when the framework recreates the fragment. mainLayoutId stays -1 and ssoProvider and
	 * pageStatusReceiver stay null, so onCreate fills the first two from the host activity and
	 * prevLayoutId.
	 */
	public CommonWebFragment() {	}
	
	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// In the recreated case the host activity must implement SSOProvider, or the cast throws
		// ClassCastException.
		if ((mainLayoutId < 0) || (ssoProvider == null))
		{
			ssoProvider = (SSOProvider) getActivity();
			mainLayoutId = prevLayoutId;
		}

		// Needed so onCreateOptionsMenu is called and can add the Refresh and extra items.
		this.setHasOptionsMenu(true);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			this.getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		}
					
		// syncCookies later calls CookieSyncManager.getInstance().sync(), which needs this
		// instance to exist first.
		CookieSyncManager.createInstance(this.getActivity().getApplicationContext());
		// The downloader is started and stopped together with the fragment in onStart and onStop.
		downloader = new Downloader(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are found by tag rather than id, so any layout passed in must carry all four tags.
		// A missing tag leaves that field null.
		View rootView = inflater.inflate(mainLayoutId, null);

		mvProgressbar = (ViewGroup) rootView.findViewWithTag("PROGRESS_BAR");
		webviewContainer = (ViewGroup) rootView.findViewWithTag("WEBVIEW_CONTAINER");
		tvNetworkAlert =  (TextView) rootView.findViewWithTag("NETWORK_ERROR");
		tvProgressBarLabel = (TextView) rootView.findViewWithTag("PROGRESS_LABEL");
		
		return rootView;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	public static void onAppLowMemory()
	{
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView because initWebView attaches the web view to webviewContainer.
		initWebView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Every resume repeats the network and URL checks. loadUri skips reloading when the page
		// has already finished loading.
		syncAndLoad();
	}
	
	@Override
	public void onPause() {
		// bridgeClient is null when initWebView stopped on an invalid URL, so the event is sent
		// only when a bridge exists.
		if(bridgeClient != null) {bridgeClient.getJSBridge().triggerJSEvent("_webviewinactive", "");}		
		super.onPause();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		downloader.onStart();
		// Network events arrive only between here and the unregister call in onStop. The receiver
		// checks with isOnResume set to true.
		this.getActivity().registerReceiver(this.mNetworkStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
	}
		
	@Override
	public void onStop() {
		downloader.onStop();
		if(bridgeClient != null) {bridgeClient.onStop();}
		this.getActivity().unregisterReceiver(this.mNetworkStatusReceiver);
		super.onStop();
	}
	
	@Override
	public void onDestroyView()
	{
		// Detaching the client and stopping the load keeps page callbacks from reaching the bridge
		// after the view is gone. Emptying the container frees the web view's parent, which
		// initWebView requires to be null before it attaches a view.
		if (commonWebView != null)
		{
			commonWebView.setWebViewClient(null);
			commonWebView.stopLoading();
		}
		
		//Remove webview from the container
		webviewContainer.removeAllViews();
		super.onDestroyView();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the chooser's request code is handled, and only while a callback is pending.
		// Everything else goes to super.
		if(requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) 
		{
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// Delivering null tells WebView the selection was cancelled. This happens for a cancelled
		// result, or for an OK result with neither data nor a prepared photo path.
		Uri[] results = null;

        // Check that the response is a good one
        if(resultCode == Activity.RESULT_OK) {
            // A camera capture that used EXTRA_OUTPUT returns no data intent, so the prepared path
            // is used instead, giving one file URI for the new JPEG.
            if(data == null) {
                // If there is not data, then we may have taken a photo
                if(mCameraPhotoPath != null) {
                    results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                }
            } else {
                String dataString = data.getDataString();
                if (dataString != null) {
                    results = new Uri[]{Uri.parse(dataString)};
                }
            }
        }

        mFilePathCallback.onReceiveValue(results);
        // Cleared so a later chooser request does not answer this callback a second time.
        mFilePathCallback = null;
	}

	public int getProgressVisibility()
	{
		// Reports GONE before onCreateView has bound the overlay.
		return (mvProgressbar != null) ? mvProgressbar.getVisibility() : View.GONE;
	}
	
	public int getWebviewVisibility()
	{
		return (commonWebView != null) ? commonWebView.getVisibility() : View.GONE;
	}

	@Override
	public void finish()
	{
		// Removing the fragment ignores any exception, such as a commit after state is saved. The
		// host activity is finished only while it is still attached.
		FragmentActivity activity = getActivity();
		try { activity.getSupportFragmentManager().beginTransaction().remove(this).commit();} catch(Exception ex) {}
		if (activity != null) activity.finish();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Ids 200 to 203 are matched in onOptionsItemSelected. Without Constants.LOG_D only
		// Refresh is added.
		menu.add(0, 200, 0, "Refresh");
		if (Constants.LOG_D){
			menu.add(0, 201, 0, "Show Cookie Info");
			menu.add(0, 202, 0, "Destroy Other WebViews");
			menu.add(0, 203, 0, "Download Bill " + ssoProvider.getSSOUserId());
		}		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();
		switch (id)
		{
			case 200:
				// Shows the overlay and hides the page before reloading. If the reload throws, the
				// host is finished.
				setProgressBarVisibility(true, true);
				try
				{
					commonWebView.reload();
				}
				catch(Exception ex)
				{
					finish();
				}
				return true;
				
			case 201:
				// Null cookie strings are turned into empty strings below, so contains reports
				// false instead of throwing.
				String cookLocal = CookieManager.getInstance().getCookie(commonWebView.getUrl());
				String cookVZ = CookieManager.getInstance().getCookie("http://www.carrier.example");
				if (cookVZ == null) cookVZ = "";
				if (cookLocal == null) cookLocal = "";
				Toast.makeText(this.getActivity(),  	"This URL:\r\nFYH Cookie Sent: "  + cookLocal.contains("foryourhome") +  			
														"\r\nSSO Cookie Sent: " + cookLocal.contains("dotcomsid") +
														"\r\n\r\nCarrier.Com:" + 
														"\r\nFYH: " + cookVZ.contains("foryourhome") +
														"\r\nSSO: " + cookVZ.contains("dotcomsid")
										, Toast.LENGTH_SHORT).show();
					
				return true;
			// This item is consumed and does nothing.
			case (202):
				return true;
			case(203):
				// Starts a fixed PDF download through the shared Downloader.
				downloader.downloadFile("http://www22.carrier.example/ForYourHome/billview/pdf/getmobilepaperpdf.aspx?mservreq=true", "carrierbill.pdf", "Carrier Bill Download", "PDF version of your bill");
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		
	}
	
	public CommonWebView getCommonWebView() {
		return commonWebView;
	}

	/**
	 * Returns false only when the intent's URL equals currentUri ignoring case and the web view
	 * reports that URL as loaded. A null or invalid new URL always needs a reload.
	 */
	public boolean requiresReload(Intent intent)
	{
		boolean requiresReload = true;
		final String newUri = getUri(intent);
		if (newUri != null && newUri.equalsIgnoreCase(currentUri) && commonWebView != null && commonWebView.isLoadComplete(newUri))
		{
			requiresReload = false;
		}
		return requiresReload;
	}
	
	private BridgeClient bridgeClient;
	
	/**
	 * Starts true, so a first check that finds a connection fires no event. Only a change fires
	 * the event and the alert.
	 */
	private boolean prevNetworkStatus = true;
	
	/**
	 * When currentUri is null it shows a toast, logs and finishes the host. Callers stop when it
	 * returns false.
	 */
	private boolean validUri() 
	{
		boolean validUri = false;
		if (currentUri == null) 
		{
			Toast.makeText(CommonWebFragment.this.getActivity(),"Sorry, we are unable to launch the activity. Invalid Uri.", Toast.LENGTH_SHORT).show();
			Log.e("CommonWebView", "Invalid uri: " + currentUri);
			finish();
		}
		else
		{
			validUri = true;
		}
		return validUri;
	}
	
	private void initWebView() 
	{		
		// Reread from the activity intent on every call, including the rebuild that loadUri
		// performs after a failed load.
		currentUri = getUri();
		if(validUri())
		{
			CommonWebView.setSSOUserId(this.getActivity().getApplicationContext(), ssoProvider.getSSOUserId(), null);
			
			 
			// A new web view is built on each call, and its bridge is told whether the URL
			// disabled the native bridge.
			commonWebView = getWebView();
			
			bridgeClient = new BridgeClient(this, pageStatusReceiver, commonWebView, this.isBridgeDisabledByUriParam());
			commonWebView.setWebViewClient(bridgeClient);
			
			
			// A web view can have only one parent. It is attached only when it has none; if
			// another container already holds it, the host is finished.
			if (webviewContainer != commonWebView.getParent())
			{
				if (commonWebView.getParent() == null)
				{
					webviewContainer.removeAllViews();
					webviewContainer.addView(commonWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				else
				{
					Log.e("CommonWebView", "CommonWebFragment : Error attaching singleton webview to fragment, webview is already being used. CommonwebFragment can only be used in 'singleTask' or 'singleInstance' activity launchmode.");
					finish(); //bailing out.
				}
			}
		} 
	}
	
	// provides option for the caller to disable native bridge using the URL param disableMobAppNativeBridge=true.
	private boolean isBridgeDisabledByUriParam() {
		if (currentUri != null) {
			Uri uri = Uri.parse(currentUri);
			String disableBridge = uri.getQueryParameter("disableMobAppNativeBridge");
			// For example "?disableMobAppNativeBridge=TRUE" gives true. Any other value, or no
			// parameter, gives false.
			if (disableBridge != null && "true".equalsIgnoreCase(disableBridge)) {
				return true;
			}
		}
		
		return false;
	}
	
	private CommonWebView getWebView() 
	{
		// The activity title is set to the intent's "title" extra, or to empty. A blank title lets
		// onReceivedTitle later show the page's own title.
		CommonWebView newWebView = new CommonWebView(this.getActivity());
        newWebView.setWebChromeClient(new CommonWebChomeClient());
		        
        requestedTitle = getActivity().getIntent().getStringExtra("title");
       	this.getActivity().setTitle((requestedTitle != null) ? requestedTitle : "");
       
        if (newWebView.getParent() != null && webviewContainer != newWebView.getParent())
        {
        	((ViewGroup) newWebView.getParent()).removeAllViews();
        	Log.e("CommonWebView", "Error, webview found with different parent");
        }        	
        
        return newWebView;
	}
	
	
    /**
     * Non-static inner class, so it reads and writes the fragment's mFilePathCallback and
     * mCameraPhotoPath and uses its startActivityForResult.
     */
    private class CommonWebChomeClient extends WebChromeClient {
        @Override 
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants a fixed 5 * 1024 * 1024 = 5,242,880 bytes, whatever size was estimated.
            quotaUpdater.updateQuota(5 * 1024 * 1024);
        }
        @Override 
        public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Doubles the space asked for, so a request for 1 MB gets a 2 MB quota.
            quotaUpdater.updateQuota(spaceNeeded * 2);
        }

        private File createImageFile() throws IOException {
	        // createTempFile adds random characters between this "JPEG_date_time_" prefix and
	        // ".jpg", placed in the public Pictures directory. It throws IOException when the file
	        // cannot be created.
	        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	        String imageFileName = "JPEG_" + timeStamp + "_";
	        File storageDir = Environment.getExternalStoragePublicDirectory   (Environment.DIRECTORY_PICTURES);
	        File imageFile = File.createTempFile(
	            imageFileName,  /* prefix */
	            ".jpg",         /* suffix */
	            storageDir      /* directory */
	        );
	        return imageFile;
        }
        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams){
            // The older pending callback is answered with null before being replaced, so WebView
            // is not left waiting on it.
            if(mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera is offered only when some app can handle image capture and a target file
            // could be created. Otherwise takePictureIntent becomes null and only the document
            // picker remains.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e("CommonWebView", "Unable to create Image File", ex);

                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The "file:" prefix lets onActivityResult parse this path directly as a file
                    // URI.
                    mCameraPhotoPath = "file:"
                            + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                } else {
                    takePictureIntent = null;
                }
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");
            String[] mimetypes = {
                    "image/*",
                    "application/msword",
                    "application/pdf",
                    "text/plain",
                    "application/vnd.ms-excel",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" 
                };
            	contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

            Intent[] intentArray;
            if(takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            // The chooser wraps the document picker and adds the camera as an extra initial
            // option. Returning true tells WebView the callback will be answered.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Document Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage m) {
        	// Errors are always logged. Warnings and other levels are logged only under
        	// Constants.LOG_D. Returning true marks the message as handled.
        	if (Constants.LOG_D || m.messageLevel() == ConsoleMessage.MessageLevel.ERROR){
        		String msg = ("JSConsoleMessage : " + m.lineNumber() + ": " + m.message() + " - " + m.sourceId());
    			if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR){
    				Log.e("CommonWebView", msg );
    			}else if (m.messageLevel() == ConsoleMessage.MessageLevel.WARNING){
    				Log.w("CommonWebView", msg );
    			} else if (Constants.LOG_D){
    				Log.d("CommonWebView", msg);
    			}
        	}
        	return true;
        }
        
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result){
        	Log.i("CommonWebView", "JS alert message: " + message + ", url: " + url);
	
        	// Returning false lets WebView show its default dialog. Returning true after confirm()
        	// closes the alert silently.
        	Context ctxt = view.getContext();
        	ctxt = (ctxt instanceof Activity)?(Activity) ctxt:null;
    		// suppress the alert unless debug logging is on and the activity is still running.
    		boolean suppress = (ctxt != null && !((Activity)ctxt).isFinishing() && Constants.LOG_D)?false: true;
    		if (suppress) result.confirm();
    		return suppress;
    	}
        
        @Override
        public void onReceivedTitle(WebView view, String sTitle) {
        	super.onReceivedTitle(view, sTitle);
        	if (Constants.LOG_D) Log.d("CommonWebView", "Received title: " + sTitle + ", url:" + view.getUrl());
        	// The page title replaces the activity title only when that title is blank, and only
        	// while the fragment is attached and the activity is not finishing.
        	if (sTitle != null && sTitle.length() > 0) {
        		if (isAdded() && !isDetached() && !getActivity().isFinishing())
        		{
        			String currentTitle = getActivity().getTitle().toString();
        			if (currentTitle == null || currentTitle.trim().length() == 0) getActivity().setTitle(sTitle);	
        		}
        	}
		}
    }

	private String getUri() 
	{
		return getUri(this.getActivity().getIntent());
	}

	/**
	 * Prefers the "httpurl" extra. Otherwise it takes the data URI's query and, when "URL="
	 * appears in any case, keeps everything after the first match, so "a=1&url=X" becomes "X". A
	 * result that fails isValidUrl becomes null.
	 */
	private String getUri(Intent intent)
	{
		String query = intent.getStringExtra("httpurl"); 
		if (query == null) 
		{
			Uri data = intent.getData();
			query = (data != null) ? data.getQuery() : null;
			if (query != null && query.toUpperCase().indexOf("URL=") >= 0) 
				query = query.substring(query.toUpperCase().indexOf("URL=") + "URL=".length());
		}
		if(!URLUtil.isValidUrl(query)) query = null;
		return query;
	}

	private void syncAndLoad(){
		// Stops when offline or when the URL is invalid. In either case an alert or a finish may
		// already have happened.
		if (!checkNetworkStatus(this.getActivity(), true) || !validUri()) return;
		if (Constants.LOG_D) Log.d("CommonWebView", "CommonWebFragment : syncAndLoad.");
		
		String ssoCookie = ssoProvider.getSSOCookie();
		
		// Logged in with a cookie: sync and load. Logged in without a cookie: hide the page and
		// sign in. Logged out: sign in first only when pre-sign-in is required, otherwise load as
		// a guest.
		if (isLoggedIn()) 
		{
			if (ssoCookie != null)
			{
				syncCookies(ssoCookie);
				loadUri();
			}else{
				commonWebView.setVisibility(View.GONE);
				signIn();
			}
		}
		else 
		{
			if (isPreSignInRequired())
			{
				commonWebView.setVisibility(View.GONE);
				signIn();
			}else
				loadUri();
		}
			
	}
	
	@Override
	public boolean isLoggedIn(){
		// The provider receives the ssopresignin2 query value, which is null when the parameter is
		// absent.
		final String preSignInValue = getPreSignInValue();
		boolean isSsoLoggedIn =  ssoProvider.isLoggedIn(preSignInValue);
		return isSsoLoggedIn;
	}
	private void syncCookies(String ssoCookie) {
		String userId = ssoProvider.getSSOUserId();

		CommonWebView.setSSOUserId(this.getActivity(), userId, currentUri);
		final CookieManager cMgr = CookieManager.getInstance();
		cMgr.setAcceptCookie(true);
		// Setting the cookie domain with a leading dot makes it sent to every subdomain. The copy
		// for currentUri is added only under Constants.LOG_D.
		final String ssoVZCookie = ssoCookie + "; Domain=.carrier.example; Path=/";
		cMgr.setCookie("http://www.carrier.example", ssoVZCookie);
		if(Constants.LOG_D)
		{
			String ssoCurrentDomain = ssoCookie + "; Path=/";
			cMgr.setCookie(currentUri, ssoCurrentDomain);
		}
		cMgr.setCookie("http://www.carrier.example", ssoProvider.getUserInfoCookie() + "; Domain=.carrier.example; Path=/");
		cMgr.setCookie("http://www.carrier.example", "islogin=yes; Domain=.carrier.example; Path=/");
		// Flushes the cookies to storage before the page is told sign-in succeeded. bridgeClient
		// must already exist, which initWebView ensures.
		CookieSyncManager.getInstance().sync();

		bridgeClient.getJSBridge().triggerJSEvent("_ssosigninsuccess", ssoProvider.getSSOUserId());
				
		if (Constants.LOG_D) Log.d("CommonWebView", "SSO cookie synced for user " + userId);

	}

	private void loadUri()
	{
		if (Constants.LOG_D) Log.d("CommonWebView", "CommonWebFragment : loading uri : " + currentUri);
		// When the URL is not yet loaded, it shows the overlay and loads. If loadUrl throws, the
		// web view and bridge are rebuilt and the load is tried once more. An already loaded page
		// only hides the overlay and resends its URL info to the page.
		if (!commonWebView.isLoadComplete(currentUri))
		{
			setProgressBarVisibility(true, true);
			try
			{
				commonWebView.loadUrl(currentUri);
			}
			catch(Exception ex)
			{
				initWebView();
				commonWebView.loadUrl(currentUri);
			}
			
		}else{
			setProgressBarVisibility(false, false);
			bridgeClient.getJSBridge().sendUriInfo();
		}
	}
	
	private boolean isPreSignInRequired(){
		// Matches "ssopresignin2" anywhere in the lowercased URL, not only as a parameter name.
		// The intent extra can also switch it on.
		boolean enabledInUrl = currentUri.toLowerCase(Locale.getDefault()).contains("ssopresignin2");
		boolean enabledInIntent = this.getActivity().getIntent().getBooleanExtra("ssopresignin2", false);
		return (enabledInIntent || enabledInUrl);
	}
	
	private String getPreSignInValue() {
		Uri uri = Uri.parse(currentUri);
		String strType = uri.getQueryParameter("ssopresignin2");
		return strType;
	}
	
	public void setProgressBarVisibility(boolean visibility, boolean hideWebview) {
		// A null message makes the overlay label show "Loading...".
		setProgressBarVisibility(visibility, hideWebview, null);
	}
	
	@Override
	public void setProgressBarVisibility(boolean visibility, boolean hideWebview, String progressMessage) {
		try {
			if (visibility) {
				mvProgressbar.setVisibility(View.VISIBLE);
				tvProgressBarLabel.setText( (progressMessage == null || progressMessage.length() <= 0) ? "Loading..." : progressMessage);
				commonWebView.setTouchable(false);				
			}else
			{
				commonWebView.setTouchable(true);
				mvProgressbar.setVisibility(View.GONE);
				commonWebView.requestFocus(View.FOCUS_DOWN);
			}
			if (hideWebview) {
				commonWebView.setVisibility(View.GONE);
			}else {
				commonWebView.setVisibility(View.VISIBLE);
			}
			if (Constants.LOG_D){ 
				Log.d("CommonWebView","Page Visibility Changes : " +
						"Progress:" + ((mvProgressbar.getVisibility() == View.VISIBLE) ? "Visible" : "NotVisible") +
						", WebView:" + ((commonWebView.getVisibility() == View.VISIBLE) ? "Visible" : "NotVisible"));
			}
		}catch(Exception ex){ }
	}
	
	@Override
	public String getCurrentUri() 
	{
		return currentUri;
	}
	
	@Override
	public void signIn() {
		
		// With a login and a non-empty cookie it only syncs cookies and does not load. Otherwise
		// it hands control to the provider's login with the pre-sign-in value.
		boolean isLoggedIn = isLoggedIn();
		
		String ssoCookie = ssoProvider.getSSOCookie();
		
		boolean hasValidCookie = (ssoCookie != null && ssoCookie.length() > 0);
		
		if (isLoggedIn && hasValidCookie ) {
			syncCookies(ssoCookie);
		}
		else
		{
			if (Constants.LOG_D) Log.d("CommonWebView", "CommonWebFragment : Requesting login for " + currentUri);

			final String preSignInValue = getPreSignInValue();
			ssoProvider.login(preSignInValue);
		}
	}
		
	@Override
	public boolean getNetworkStatus() 
	{
		// Passes isOnResume as false, so a newly seen drop shows a non-finishing alert plus the
		// banner instead of closing the host.
		return checkNetworkStatus(this.getActivity(), false);
	}

	@Override
	public void onError(String message, boolean finish) 
	{
		showMessage(message, finish);
	}

	@Override
	public Downloader getDownloader() {
		return downloader;
	}
	
	@Override
	public String getSsoUserId() {
		return ssoProvider.getSSOUserId();
	}
	
	public boolean onBackPressed(){
		// Returns false when there is no URL, so the activity can run its default back behaviour.
		if (currentUri == null)
			return false;

		boolean handled = false;

		// When the page has loaded and can go back, back navigation goes to the page through the
		// JS bridge. Otherwise it falls back to WebView history, and it returns false when neither
		// applies.
		if (commonWebView.isLoadComplete(currentUri)
				&& commonWebView.getWebViewCanGoBack()) {
			bridgeClient.getJSBridge().goBack();
			handled = true;
		} else if (commonWebView.canGoBack()) {
			commonWebView.goBack();
			handled = true;
		}

		return handled;
	}

	public boolean onHomePressed(){
		// Home is handled exactly like back.
		return onBackPressed();
	}
	
	
	/**
	 * The dialog currently showing. showMessage checks it so only one alert is shown at a time.
	 */
	private AlertDialog alert;
	private boolean checkNetworkStatus(Context context, boolean isOnResume){
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as connected.
		boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		if (Constants.LOG_D) Log.d("CommonWebView", "Network Connected : " + isConnected);
		
		// Acts only on a change. For example, going from connected to offline on resume before the
		// page loaded shows a finishing alert, while the same drop after loading shows a
		// dismissable alert and the banner. Reconnecting hides the banner and fires the event with
		// "true".
		if (prevNetworkStatus != isConnected) 
		{
			prevNetworkStatus = isConnected;
			if (bridgeClient != null) bridgeClient.getJSBridge().triggerJSEvent("_networkconnection", Boolean.toString(isConnected));
			tvNetworkAlert.setVisibility(View.GONE);
			
			if (!isConnected) 
			{
				//with isOnResume = true and if webview is not loaded, we would show alert and exit.
				if (isOnResume && (commonWebView == null || !commonWebView.isLoadComplete(currentUri)))  
				{
					showMessage("Sorry we are unable to continue with your request due to network error. " +
							"Please check your network connection and try again later.", true);
				}else
				{
					//show an alert and also the network connection message in the alert bar
					showMessage("Internet connection is not currently available, please check your network settings.", false);
					tvNetworkAlert.setVisibility(View.VISIBLE);
					tvNetworkAlert.setText("Internet connection is not currently available, please check your network settings.");
				}
			}
		
		}
		
		return isConnected;
	}
	
	void showMessage(String message, final boolean finish)
	{
		// Ignored when the activity is finishing, the fragment is detached or an alert is already
		// showing, so messages are dropped rather than queued.
		if (this.getActivity().isFinishing() || !isAdded() || (alert != null && alert.isShowing()))  //bail out if activity is finishing, fragment not attached or an alert is already showing
		{
			if (Constants.LOG_D) Log.d("CommonWebView", "ignoring showMessage, activity finishing or fragment not attached.");
			return;
		}
		
		if (finish) Log.e("CommonWebView", "Finishing webview for uri: " + currentUri + ", error:" + message);
		setProgressBarVisibility(false, false);
		
		// A finishing error hides the page behind the alert, and pressing Ok then finishes the
		// host.
		if (finish && commonWebView != null)
			commonWebView.setVisibility(View.GONE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		// Not cancelable, so only Ok closes it. Ok also clears alert so later messages can show.
		builder.setMessage(message).setCancelable(false);
		builder.setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				alert = null;
				dialog.dismiss();
				if (finish)
					finish();
			}
		});
		
		alert = builder.create();
		alert.show();
	}

	
	private BroadcastReceiver mNetworkStatusReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Passes true, so a drop seen here before the page has loaded ends the host just as on
			// resume.
			checkNetworkStatus(context, true);
			
		}  
	};
	
	/**
	 * Supplied to the constructor or implemented by the host activity. The String argument is the
	 * ssopresignin2 query value and may be null.
	 */
	public interface SSOProvider {
		void login(String validateUriOnCookie);
		String getSSOCookie();
		boolean isLoggedIn(String validateUriOnCookie);
		String getSSOUserId();
		String getUserInfoCookie();
	}
	
	/**
	 * Handed to BridgeClient. It is null when the fragment was recreated through the no-argument
	 * constructor.
	 */
	public interface PageLoadStatusReceiver {
		void onPageStarted();
		void onPageReady();
		void onPageFinished();
	}
	
}
