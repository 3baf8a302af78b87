/*
 * Task unit that checks the web mail session: it sends a GET to the auth URL with the
 * SSO-protected client, parses the reply as a ResponseError, and on code 0 stores a success flag
 * in the default shared preferences. shouldDoWork skips the work while that flag is set and the
 * last run lies within CACHE_EMAIL_WEBAUTH_INTERVAL; otherwise it clears the flag first. A
 * positive server code reaches the caller as EmailAppException, and any other failure becomes
 * EmailSystemException 1282.
 */
package com.pelvatix.email.jibe;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvatix.android.analytics.Track;
import com.pelvatix.email.EmailConstants;
import com.pelvatix.email.exception.EmailAppException;
import com.pelvatix.email.exception.EmailSystemException;
import com.pelvatix.email.gson.ResponseError;
import com.pelvatix.email.util.EmailServices;
import com.pelvatix.email.util.UrlBuilder;
import com.pelvatix.jibe.units.BaseTaskUnit;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class EmailAuthenticationUnit extends BaseTaskUnit {
	
	private static final String CLASSTAG = EmailAuthenticationUnit.class.getSimpleName();

	@Override
	public synchronized void doWork(Context context, Uri taskUri, Bundle parameters)
			throws Exception {
		try {
			authenticate(context);
		} 
		catch(EmailAppException ex){
			// App exceptions are rethrown unchanged so their server code and message reach the
			// caller instead of the generic 1282.
			throw ex;
		}
		catch(Exception ex){
			ex.printStackTrace();
			throw new EmailSystemException(EmailConstants.ERROR_GENERAL_EXCP);
		}
		
	}
	
	/**
	 * Same key that EmailSessionTimedOutUnit and EmailSignOutUnit remove, which forces a new check
	 * on the next run.
	 */
	private void setWebmailAuthenticationStatus(Context context, boolean status) {
		SharedPreferences m_prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		m_prefs.edit()
				.putBoolean(
						"webmailauthpreferencekey", status)
				.commit();
	}

	private boolean getWebmailAuthenticationStatus(Context context) {
		SharedPreferences m_prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return m_prefs.getBoolean(
				"webmailauthpreferencekey", false);
	}

	private void authenticate(Context context) throws EmailAppException, Exception 
	{

		Gson gson = new GsonBuilder().create();

		String authUrl = UrlBuilder.getWebMailAuthUrl();
		
		Log.d(CLASSTAG, "----> authenticate, authUrl " + authUrl);

		DefaultHttpClient client = EmailServices.getSsoProtectedHttpClient(context);

		HttpUriRequest req = new HttpGet(authUrl);

		HttpResponse res = client.execute(req);

		InputStream iStream = res.getEntity().getContent();

		// An empty body makes Gson return null, so reading rObj.code throws, and doWork reports it
		// as 1282.
		ResponseError rObj;
		try {
			rObj = gson
					.fromJson(new InputStreamReader(iStream), ResponseError.class);
		} finally {
			iStream.close();
		}

		// With no code field nothing happens: no exception and no success flag, so the next
		// shouldDoWork runs the check again.
		if (rObj.code != null) {
			String errCode = rObj.code;
			// A non-numeric code throws NumberFormatException here, which doWork maps to 1282.
			int code = Integer.parseInt(errCode);
			String message = rObj.msg;
			
			Track.event("EMAIL", "Email_Func", "Native_Email_Authentication", "errorCode: " + rObj.code + ": " + rObj.msg);

			// Only code 0 sets the flag; a negative code neither sets it nor throws.
			if (code == 0) {
				Log.d(CLASSTAG,
								"Web mail Authentication success with errorcode: "
										+ code + " and msg: " + message);
				setWebmailAuthenticationStatus(context, true);
			}
			// Example: code "1004" with msg "x" throws EmailAppException(1004, "x"), and
			// getErrorMsg then shows "x" because the message is not empty.
			if (code > 0) {
				Log.d(CLASSTAG,
								"Web mail Authentication failed with errorcode: "
										+ code + " and msg: " + message);
				throw new EmailAppException(code, message);
			}
		}
	}
	
	@Override
	public boolean shouldDoWork(Context context, Uri taskUri,
			Bundle parameters, Long millisSinceLastRun) throws Exception {
		
		// Both conditions are needed to skip: a recent run that failed left no flag, so it runs
		// again. When the check does run, the flag is removed first, so it is true afterwards only
		// if this run succeeds.
		if ((millisSinceLastRun <= EmailConstants.CACHE_EMAIL_WEBAUTH_INTERVAL)
				&& getWebmailAuthenticationStatus(context)) {

			return false;

		} else {
			
			Log.d(CLASSTAG, "SharedPreferences remove EMAIL_PREFKEY_WEBMAILAUTH");
			SharedPreferences m_prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			
			m_prefs.edit().remove("webmailauthpreferencekey").commit();		
			
		}
		
		return true;
	}
}
