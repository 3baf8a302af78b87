/*
 * Maps SSO error codes to user-facing messages loaded from a JSON asset into a SparseArray,
 * falling back to a generic string resource when a code is unknown. A lazily created singleton
 * holds the table. The static helpers look up a message, wrap it in SsoAuthenticationException, or
 * build an AlertDialog whose buttons depend on the code. The custom codes are 4001 to 4005, and
 * 1024, 1025, 1027 and 1033 get their own dialog actions.
 */
package com.pelvatix.sso;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.pelvatix.util.PackageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Provides static user-friendly messages for a common set of SSO error codes. Parses from Assets.
 *
 */
class SsoErrorLookup {

	public String genericError;

	static final int ERROR_CODE_CUSTOM_SSO_ERROR_CPNI = 4002;
	static final int ERROR_CODE_CUSTOM_NO_CREDENTIALS =  4001;
	static final int ERROR_CODE_CUSTOM_UNEXPECTED_SERVER_RESPONSE = 4003;
	static final int ERROR_CODE_CUSTOM_REQUIRES_CAPTCHA = 4004;
	static final int ERROR_CODE_CUSTOM_WEBVIEW_AUTH_COOKIES_NOT_FOUND = 4005;
	
	private static final int ERROR_CODE_ACCOUNT_LOCKED = 1024;
	private static final int ERROR_CODE_ACCOUNT_LOCKED_2 = 1027;
	private static final int ERROR_CODE_WIRELESS_USER = 1025;
	private static final int ERROR_CODE_TEMPORARY_PASSWORD = 1033;
	
	private static SsoErrorLookup instance; 

	/**
	 * Built on the first call and kept for the process, so the generic message comes from the
	 * first Context passed in.
	 */
	private static synchronized SsoErrorLookup getInstance(Context context) {
		if (instance != null) {
			return instance;
		} else {
			instance = new SsoErrorLookup(context);
			return instance;
		}
	}

	private SparseArray<ErrorItem> registry = new SparseArray<ErrorItem>();

	private SsoErrorLookup(Context context) {
		// Read first so getErrorMessage has a fallback even when the asset cannot be loaded.
		genericError = context.getString(R.string.sso_sign_in_fail_generic_error);
		if (registry.size() < 1) {
			Gson gson = new Gson();
			InputStream is = null;
			try {
				// On IOException the stack trace is printed and the registry stays empty, so every
				// lookup returns the generic message.
				is = context.getAssets().open(SsoConfiguration.SSO_ERROR_CODE_JSON_FILE);
				ErrorItem[] items = gson.fromJson(new InputStreamReader(is), ErrorItem[].class);
				// Keyed by code; a code listed twice keeps the later entry.
				if (items.length > 0)
					for (int i = 0; i < items.length; i++)
						registry.put(items[i].code, items[i]);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}


	/**
	 * Shape of one element of the JSON array; Gson fills the fields by name.
	 */
	static class ErrorItem {
		public int code;
		public String tag, mode, message, alternate;
	}

	public static String getErrorMessage(Context context, int errorCode) {
		// Unknown codes, including -1, return the generic message.
		String msg = getInstance(context).genericError;
		ErrorItem item = getInstance(context).registry.get(errorCode);
		if (item != null) {
			// The wireless-user code shows the item's alternate text instead of its message.
			if (errorCode == ERROR_CODE_WIRELESS_USER) {
				msg = item.alternate;
			} else {
				msg = item.message;
			}
		}
		return msg;
	}

	public static String getGenericError(Context context) {
		return getInstance(context).genericError;
	}
	
	// convenience factories for exceptions carrying the looked-up message
	
	public static SsoAuthenticationException getException(Context context, int errorCode) {
		return new SsoAuthenticationException(errorCode, getErrorMessage(context, errorCode), null);
	}

	/**
	 * msg is appended straight after the looked-up text with no separator; an empty msg gives the
	 * plain message.
	 */
	public static SsoAuthenticationException getException(Context context, int errorCode, String msg) {
		return new SsoAuthenticationException(errorCode, getErrorMessage(context, errorCode) + msg, null);
	}
	
	public static SsoAuthenticationException getException(Context context, int errorCode, String msg, Uri redirectUri) {
		return new SsoAuthenticationException(errorCode, getErrorMessage(context, errorCode) + msg, redirectUri);
	}
	
	
	public static AlertDialog getErrorDialog (final Activity context, final SsoAuthenticationException authError) {
		// A null exception is treated as code -1, which gives the generic message and a single OK
		// button.
		int authErrorCode = authError != null ? authError.errorCode : -1;
		String errorMsg = SsoErrorLookup.getErrorMessage(context, authErrorCode);
		
		AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(context);
		alertDlgBuilder.setMessage(errorMsg);
		
		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}			
		};
		
		// Both locked-account codes offer an UNLOCK button that opens the in-app web view at the
		// exception's redirect URI.
		if (authErrorCode == ERROR_CODE_ACCOUNT_LOCKED || authErrorCode == ERROR_CODE_ACCOUNT_LOCKED_2) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					SsoMetrics.track("SSO_LOGIN_ACCOUNT_LOCKED", "BUTTON_CLICKED");
					Intent intent = getWebViewIntent(authError.redirectUri.toString());
					context.startActivity(intent);
					dialog.dismiss();					
				}
			};			
			alertDlgBuilder.setPositiveButton("UNLOCK", listener);
			alertDlgBuilder.setNegativeButton("CANCEL", cancelListener);
		} else if (authErrorCode == ERROR_CODE_WIRELESS_USER) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String wirelessLaunchUri = context.getString(R.string.wireless_app_url);
					// Builds an intent whose action is the host part of the wireless_app_url
					// resource; if no activity handles it, a market search for the configured
					// package name is launched instead.
					Intent wirelessLaunchIntent = new Intent(Uri.parse(wirelessLaunchUri).getHost()); // Build intent from host string
					if(PackageUtil.isIntentAvailable(context, wirelessLaunchIntent)) {
						SsoMetrics.track("SSO_WIRELESS", "Wireless Click");
					} else {
						String packageName = context.getString(R.string.wireless_app_package_name);
						wirelessLaunchIntent = PackageUtil.getMarketSearchIntent(packageName);
						SsoMetrics.track("SSO_WIRELESS", "Wireless Click - Market");
					}
					context.startActivity(wirelessLaunchIntent);					
				}
			};			
			alertDlgBuilder.setPositiveButton("OPEN WIRELESS APP", listener);
			alertDlgBuilder.setNegativeButton("CANCEL", cancelListener);
		} else if (authErrorCode == ERROR_CODE_TEMPORARY_PASSWORD) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int whichButton) {
					SsoMetrics.track("SSO_LOGIN_TEMPORARY_PASSWORD", "BUTTON_CLICKED");
					// Opens the in-app web view at the exception's redirect URI, as the unlock
					// path does.
					Intent intent = getWebViewIntent(authError.redirectUri.toString());
					context.startActivity(intent);
				}
			};			
			alertDlgBuilder.setPositiveButton("OK", listener);
			alertDlgBuilder.setNegativeButton("CANCEL", cancelListener);
		} else {
			// Any other code gets one OK button that only dismisses the dialog.
			alertDlgBuilder.setPositiveButton("OK", cancelListener);
		}

		return alertDlgBuilder.create();
	}
	
	private static Intent getWebViewIntent(String redirectUrl) {
		// Targets WEBVIEW_INTENT_URI with ACTION_VIEW, passing the URL in the "httpurl" extra and
		// false in "nav_root".
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SsoConfiguration.WEBVIEW_INTENT_URI));
		intent.putExtra("nav_root", false);
		intent.putExtra("httpurl", redirectUrl);
		return intent;
	}

	
	
}
