/*
 * Static entry point for SSO sign-in. login hands a fresh in-memory token store to a retriever,
 * copies the resulting cookies into the WebView cookie manager, saves the credentials to the
 * account store and notifies a registered listener. State lives in static fields: lazily created
 * account-store and retriever singletons, and the current token store, which logout sets to null.
 * Login state is derived rather than stored: an account must exist, and either the token is
 * unexpired or remember-me is set. Most entry points are synchronized on the class, so login,
 * refresh, logout and the status checks do not interleave.
 */
package com.pelvatix.sso;

import android.content.Context;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.pelvatix.android.analytics.Track;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * Public facing API for applications using SSO2
 */
public class SsoClient {

	/**
	 * Created once from the first Context passed in and reused for the life of the process.
	 */
	private static volatile AccountStore accountStore = null;
	private static AuthTokenRetriever authTokenRetriever = null;	
	/**
	 * Replaced by a new store on every login attempt and set to null by logout; null means there
	 * is no token.
	 */
	private static AuthTokenStore authTokenStore = null;

	private static final int LOGIN_EVENT = 1;
	private static final int LOGOUT_EVENT = 2;

	public interface OnSSOStateChangeListener {
		public void onLoggedOut();
		public void onLoggedIn();
	}

	/**
	 * Representation of an Auth Token issued by an Auth server.
	 * 
	 *  This interface allows applications that are still using the WebView as a mode of
	 *  consuming the warp content to add our cookie(s), into the WebView cookie manager.
	 * 
	 *
	 */
	public interface AuthToken {
		/**
		 * Cookie corresponding to the main SSO session token.
		 * 
		 * @return the cookie or null, if not present in the auth token
		 */
		public Cookie getSSOCookie(); 
		
		/**
		 * Cookie corresponding to the auth token for access to the webmail service
		 * 
		 * @return the cookie or null, if not present in the auth token
		 */
		public Cookie getWebMailCookie();
		
		
		/**
		 * returns the cookies needed to consume content that requires SSO auth, from the warp servers
		 * using a HttpClient request.
		 * 
		 * @return - null if this token is invalid and cannot be used to retrieve warp content, otherwise a valid cookie store
		 */
		public CookieStore getCookieStore();
		
	}
	
	/**
	 * Double-checked lazy initialisation: the second null test inside the lock keeps two racing
	 * callers from each creating a store.
	 */
	private static AccountStore getAccountStore(Context context) {
		if (accountStore == null) {
			synchronized (SsoClient.class) {
				if (accountStore == null) {
					accountStore = new AndroidAccountStore(context, SsoConfiguration.AUTH_DOMAIN);
				}
			}
		}
		
		return accountStore;
	}
	
	private static AuthTokenRetriever getAuthTokenRetriever(Context context) {
		if (authTokenRetriever == null) {
			synchronized (SsoClient.class) {
				if (authTokenRetriever == null) {
					// TOKEN_RETREIVER is set to TWO_STEP_WITH_RENEW in SsoConfiguration, so the
					// renewing retriever is the one built.
					if (SsoConfiguration.TOKEN_RETREIVER == SsoConfiguration.TOKEN_RETRIEVER_TYPES.TWO_STEP) {
						authTokenRetriever = new SsoTwoStepTokenRetriever(context);
					} else if (SsoConfiguration.TOKEN_RETREIVER == SsoConfiguration.TOKEN_RETRIEVER_TYPES.TWO_STEP_WITH_RENEW) {
						authTokenRetriever = new SsoTwoStepRenewingTokenRetriever(context);
					} else {
						// default to ONE_STEP
						authTokenRetriever = new SsoOneStepTokenRetriever(context);
					}
				}
			}
		}
		
		return authTokenRetriever;
	}
	
	private static AuthTokenStore getNewTokenStore() {
		return new SsoAuthTokenMemoryStore();
	}

	public static String getUserId(Context context) {
		return getAccountStore(context).getUserId();
	}

	static String getPassword(Context context) {
		return getAccountStore(context).getPassword();
	}
	
	static boolean accountExists(Context context) {
		return getAccountStore(context).accountExists();
	}
	
	/** @deprecated 
	 * not used; returns the time of the last UI login, or null if none is stored.
	 *  */
	@Deprecated
	private static Date getLogInDate(Context context) {
		long lastUILogin = getAccountStore(context).getLogInTime();
		return (lastUILogin > 0 ? new Date(lastUILogin) : null);
	}
	
	static boolean getRememberMe(Context context) {
		return getAccountStore(context).getRememberMe();
	}
	
	private static String getRenewToken(Context context) {
		return getAccountStore(context).getRenewToken();
	}
	
	public static boolean isLoggedIn (Context context) {
		// Passing -1 turns off the recent-UI-login check in the private overload.
		return isLoggedIn(context, -1);
	}
	
	/**
	 * checks if the user is currently logged in and if last UI login to SSO falls into CPNI time limits.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isLoggedInForCPNI (Context context) {
		// On top of being logged in, requires a UI login less than 14 days ago.
		return isLoggedIn(context, 14);
	}
	
	/**
	 * 
	 * Determines if the user is logged with a valid authtoken available. Checks if there is a current
	 * authtoken available, otherwise checks if token can be renewed.
	 * 
	 * SsoClient.login must be called with appropriate username/password before calling this method.
	 * 
	 * 
	 * @param context
	 * 
	 */
	private static synchronized boolean isLoggedIn (Context context, int lastUILogInExceedsDays) {
		boolean validCookie = false,
				canRenew = false,
				refreshable = false,
				rememberMe = false;
		
		// Without a stored account the result is false, whatever the token or remember-me state.
		refreshable = getAccountStore(context).accountExists();
		if (refreshable) {
			validCookie = hasValidToken(context);
			rememberMe = getRememberMe(context);
			// Example: with an account, an expired token and remember-me set, the result is true
			// because a refresh can log in again; with an expired token and remember-me clear, it
			// is false.
			canRenew = refreshable && (validCookie || rememberMe);
		}
		
		// Applies only for a non-negative day count. With 14 days and a last UI login 20 days ago,
		// an otherwise logged-in user yields false.
		if (canRenew && lastUILogInExceedsDays > -1)
			canRenew = hasLoggedInWithInDays(context, lastUILogInExceedsDays);
		
		return canRenew;
	}
	
	
	static synchronized boolean hasLoggedInWithInDays (Context context, int days) {
		boolean passedTest = false;
		
		boolean refreshable = getAccountStore(context).accountExists();
		if (refreshable) {
			// All arithmetic is done in long; for 14 days msDays is 86,400,000 × 14 =
			// 1,209,600,000 ms.
			long msLastLogin = getAccountStore(context).getLogInTime(),
				 msDays = 1000L * 60L * 60L * 24L * (long)days, // ms * sec in min * min in hour * hours in day * requested days
				 msCurrent = Calendar.getInstance().getTimeInMillis();
			
			// A stored login time of 0 or less means no login was recorded and fails. The bound is
			// strict, so a login exactly msDays old also fails.
			passedTest = (msLastLogin > 0L && (msCurrent - msLastLogin) < msDays);
		}		
		
		return passedTest;
	}
	
	
	/**
	 * Determines if there is a current non-expired auth token available. Use this method to
	 * decide if the token needs to be refreshed.
	 * 
	 * @param context
	 * @return
	 */
	static synchronized boolean hasValidToken(Context context) {
		boolean storedAuth = false;
		boolean refreshable = getAccountStore(context).accountExists();
		if (refreshable) {
			// The token store must also exist; it is null before any login and after logout.
			storedAuth = (authTokenStore != null && authTokenStore.isValid());
		}
		return storedAuth;
	}
	
	/**
	 * Get the current authtoken.
	 * 
	 * @param context
	 * @return the auth token or null, if there is no valid authtoken.
	 */
	public static synchronized AuthToken getToken(Context context) {
		// Returns the live token store, so a caller still holds the old object after a later login
		// replaces the field.
		return (!hasValidToken(context) ? null : authTokenStore); 
	}
	
	// copies the auth cookies into the app's WebView cookie manager
	private static void saveToAppCookieManager (Context context) {
		AuthToken token = getToken(context);
		if (token != null) {
			// The sync manager instance is created before CookieManager.getInstance is used.
			CookieSyncManager.createInstance(context); 
			CookieManager cMgr = CookieManager.getInstance();
			cMgr.setAcceptCookie(true);
			Cookie ssoCookie = token.getSSOCookie();
			// Each cookie is written as "name=value" followed by COOKIE_SET_DEFINITION, which adds
			// domain, path, a max-age of 1500 seconds and Secure. getToken returned a valid store,
			// so both cookies are non-null here.
			cMgr.setCookie(SsoConfiguration.COOKIE_SET_URL, ssoCookie.getName() + "=" + ssoCookie.getValue() + SsoConfiguration.COOKIE_SET_DEFINITION);
			Cookie wmCookie = token.getWebMailCookie();
			cMgr.setCookie(SsoConfiguration.COOKIE_SET_URL, wmCookie.getName() + "=" + wmCookie.getValue() + SsoConfiguration.COOKIE_SET_DEFINITION);
		}
	}
	
	/**
	 * Log in from the UI with the given credentials.
	 * 
	 * @throws SsoAuthenticationException
	 * @throws SsoInternalException
	 */
	static synchronized void login (Context context, String username, String password, boolean rememberMe)
			throws SsoAuthenticationException, SsoInternalException {
		// A UI login: no renew token, flagged as a user UI login, and the configured retriever.
		login(context, username, password, rememberMe, null, true, null);
	}
	
	/**
	 * This method takes an app listener interested in SSO state change 
	 * events (logging in & out at the client level), stores it weakly and calls it back
	 * after successful login and logout.
	 * 
	 * @param listener the state change listener to handle additional processing
	 * of the state change. this is a weak reference because the client code is free to use the latest state
	 * of the app and its context.
	 */
	public static void setOnStateChangeListener(OnSSOStateChangeListener listener) {
	    // The Handler binds to the calling thread's Looper, so listener callbacks later run on the
	    // thread that registered.
	    listenerHandler = new Handler();

		// Held weakly, so once the listener is garbage-collected it simply receives no more
		// events.
		stateChangeListener = new WeakReference<OnSSOStateChangeListener>(listener);
	}

	private static Handler  listenerHandler;
	private static WeakReference<OnSSOStateChangeListener> stateChangeListener;
	private static void notifyStateChangeListener(final int event) {
		// Resolved on the caller's thread; if the listener has been collected, nothing is posted.
		final OnSSOStateChangeListener listener = stateChangeListener == null ? null : stateChangeListener.get();

		if(listener != null) {
			listenerHandler.post(new Runnable() {
				public void run() {
					// Exceptions thrown by the listener are caught and printed, so they never
					// escape the posted Runnable.
					try {
						if(event == LOGIN_EVENT)
							listener.onLoggedIn();
						else if(event == LOGOUT_EVENT)
							listener.onLoggedOut();
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	}
	
	// internal only to allow testing and ui enforcement of call order from applications
	// or a retry login if needed by the sso client (ie perform login with a renew token)
	private static synchronized void login (Context context, String username, String password, boolean rememberMe,
			String renewToken, boolean userUILogin, AuthTokenRetriever retriever)
			throws SsoAuthenticationException, SsoInternalException {
		try {
			SsoMetrics.login(username);
			// A fresh store replaces the previous token before the request, so a failed attempt
			// leaves an empty, invalid store instead of the old token.
			authTokenStore = getNewTokenStore();
			// Null selects the configured singleton retriever; loginUsingCookieManager passes its
			// own WebView-based one instead.
			if (retriever == null) {
				retriever = getAuthTokenRetriever(context);
			}
			// The retriever receives the new store to fill; if it throws, none of the steps below
			// run.
			retriever.retrieveTokens(authTokenStore, username, password, renewToken);
			saveToAppCookieManager(context);
			// The renew token read back from the store is saved with the credentials, and
			// refreshTokensIfRequired later passes it into a new login.
			getAccountStore(context).saveAccount(username, password, rememberMe, authTokenStore.getRenewToken(), userUILogin);
			notifyStateChangeListener(LOGIN_EVENT);
		} catch (SsoAuthenticationException sauthex) {
			// captcha and unexpected server responses keep the saved account; any other failure logs out
			if (!(sauthex.errorCode == SsoErrorLookup.ERROR_CODE_CUSTOM_REQUIRES_CAPTCHA || sauthex.errorCode == SsoErrorLookup.ERROR_CODE_CUSTOM_UNEXPECTED_SERVER_RESPONSE)) 
				logout(context);
			// Rethrown in every case so callers still see the failure. SsoInternalException is not
			// caught here, so it never triggers a logout.
			throw sauthex;
		}
	}
	
	
	/**
	 * Returns false with no request while the token is unexpired. Otherwise it logs in again with
	 * the stored user id, password and renew token, flagged as not a UI login, and returns true.
	 */
	static synchronized boolean refreshTokensIfRequired(Context context) throws SsoAuthenticationException, SsoInternalException {
		boolean refreshed = false;
		if (!hasValidToken(context)) {
			// Without remember-me there are no reusable credentials, so error 4001 is thrown with
			// the looked-up message and an empty suffix.
			if (!getRememberMe(context)) {
				throw SsoErrorLookup.getException(context, SsoErrorLookup.ERROR_CODE_CUSTOM_NO_CREDENTIALS, "");
			}
			
			SsoMetrics.login(getUserId(context));
			
			login(context, getUserId(context), getPassword(context), getRememberMe(context), getRenewToken(context), false, null);
			refreshed = true;
		}
		return refreshed;
	}
	
	
	static void loginUsingCookieManager(Context context, String username, String password, boolean rememberMe)
			throws SsoInternalException, SsoAuthenticationException {
		// Same flow as a UI login, but the tokens come from SsoWebViewTokenRetriever instead of
		// the configured retriever.
		login(context, username, password, rememberMe, null, true, new SsoWebViewTokenRetriever(context));
	}
	
	/**
	 * Shed credentials and auth cookies. The in-memory token and the stored account are removed.
	 */
	static synchronized void logout (Context context) {
		// clear auth tokens
		authTokenStore = null;
		
		// clear account credentials
		if (getAccountStore(context).accountExists()) {
			// Removal is attempted only when an account exists; a removal failure is tracked and
			// logged rather than thrown, so logout itself never fails.
			try {
				getAccountStore(context).removeAccounts();
			} catch (SsoInternalException e) {
				SsoMetrics.track("SSO_LOGOUT_FAILURE", e.getMessage());
				Track.error("Sso log out error.", e);
				e.printStackTrace();
			}
			SsoMetrics.track("SSO_LOGOUT_SUCCESS");
			// Listeners hear about a logout only when an account existed; a logout with no stored
			// account notifies nothing.
			notifyStateChangeListener(LOGOUT_EVENT);
		}	
	}
	
	/**
	 * Dump internal state of sso to text suitable to a log file for future analysis.
	 * 
	 * @param c
	 * @return a string
	 */
	static String dumpState(Context c) {
		// Any exception while collecting state is appended to the text instead of thrown, so the
		// dump always returns a string.
		StringBuilder sb = new StringBuilder(400);
		try {
			sb.append("SsoClient State [")
			  .append("Environment:")
			  .append(SsoConfiguration.ENVIRONMENT)
			  .append(", ")
			  .append("isLoggedIn:")
			  .append(SsoClient.isLoggedIn(c))
			  .append(", ")
			  .append("isLoggedInForCPNI:")
			  .append(SsoClient.isLoggedInForCPNI(c))
			  .append(", ")
			  .append("hasValidToken:")
			  .append(SsoClient.hasValidToken(c))
			  .append(", ")
			  .append("getRememberMe:")
			  .append(SsoClient.getRememberMe(c))
			  .append("]");
			 
			sb.append("\n");
			
			// Reports only whether the SSO cookie exists, never its value.
			if (authTokenStore != null) {
				sb.append("AuthToken State [")
				  .append("Environment:")
				  .append(authTokenStore.getEnvironment())
				  .append(", ")
				  .append("isValid:")
				  .append(authTokenStore.isValid())
				  .append(", ")
				  .append("SsoCookie")
				  .append(":")
				  .append(authTokenStore.getSSOCookie() != null ? "not_null" : "null")
				  .append("]");
			}
			
			sb.append("\n");
			
			sb.append(AndroidAccountStore.dumpState(c));
			
		} catch (Exception ex) {
			sb.append(". ssoclient dumpstate failed:" + ex.toString());
		}
		return sb.toString();
	}
	
	
	/**
	 * Persistent credential store; getAccountStore always builds AndroidAccountStore, bound to
	 * SsoConfiguration.AUTH_DOMAIN.
	 */
	interface AccountStore {
		long getLogInTime();
		boolean accountExists();
		void saveAccount(String userid, String password, boolean rememberme, String renewToken, boolean userUILogin) throws SsoInternalException;
		String getUserId() throws SecurityException;
		String getPassword();
		boolean getRememberMe();
		String getRenewToken();
		void removeAccounts() throws SsoInternalException;
		
	}
	
	/**
	 * Token strategy: it receives the fresh store, the credentials and an optional renew token,
	 * and reports failure with SsoAuthenticationException.
	 */
	interface AuthTokenRetriever {
		void retrieveTokens (AuthTokenStore authTokenStore, String userid, String password, String renewToken) throws SsoAuthenticationException;
	}
	
	/**
	 * Writable side of an AuthToken; getNewTokenStore returns SsoAuthTokenMemoryStore as its
	 * implementation.
	 */
	interface AuthTokenStore extends AuthToken {
		 void setTokens(String environment, String dotcomsid, String webmailsid);
		 boolean isValid();
		 String getEnvironment();
		 String getRenewToken();
		 void setRenewToken(String token);
	}
}
