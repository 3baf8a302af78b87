/*
 * Holds one login's two SSO cookies, built from raw session ids, plus the environment name and a
 * renew token, all in memory. setTokens gives both cookies one shared expiry 25 minutes after the
 * call. isValid and getCookieStore judge the token only by those expiries, so it is usable from a
 * setTokens call until that deadline. The renew token is set on its own and setTokens leaves it
 * untouched.
 */
package com.pelvatix.sso;

import java.util.Date;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Simple cookie store implementation to keep the received auth tokens in memory for later reuse. 
 *
 */
class SsoAuthTokenMemoryStore implements SsoClient.AuthTokenStore {

	/**
	 * Null until setTokens runs; isValid treats a null cookie as invalid.
	 */
	Cookie dotcom;
	Cookie webmail;
	String environment;
	String renewToken;
	
	
	@Override
	public void setTokens(String env, String dotcomsid, String webmailsid) {
		this.environment = env;
		// Computed once so both cookies expire at the same instant; a call at time T expires both
		// at T plus 1,500,000 ms.
		Date expireDate = new Date(System.currentTimeMillis() + SsoConfiguration.COOKIE_EXPIRATION_MILLISEC);
		BasicClientCookie bccDotCom = new BasicClientCookie(SsoConfiguration.SSO_COOKIE, dotcomsid); 
		bccDotCom.setDomain(SsoConfiguration.COOKIE_DOMAIN);
		bccDotCom.setPath(SsoConfiguration.COOKIE_PATH);
		bccDotCom.setExpiryDate(expireDate);
		bccDotCom.setSecure(true);
		
		BasicClientCookie bccWebMail = new BasicClientCookie(SsoConfiguration.WEB_MAIL_SSO_COOKIE, webmailsid); 
		bccWebMail.setDomain(SsoConfiguration.COOKIE_DOMAIN);
		bccWebMail.setPath(SsoConfiguration.COOKIE_PATH);
		bccWebMail.setExpiryDate(expireDate);
		bccWebMail.setSecure(true);
		
		this.dotcom = bccDotCom;
		this.webmail = bccWebMail;
	}

	@Override
	public boolean isValid() {
		// Both cookies must exist and neither expiry may have passed; an expiry equal to the
		// current millisecond still counts as valid.
		return (dotcom != null && webmail != null && 
				(dotcom.getExpiryDate().getTime() >= System.currentTimeMillis()) && 
				(webmail.getExpiryDate().getTime() >= System.currentTimeMillis()));
		
	}

	@Override
	public String getEnvironment() {
		return environment;
	}

	@Override
	public String getRenewToken() {
		return renewToken;
	}
	
	@Override
	public void setRenewToken(String token) {
		this.renewToken = token;
	}

	@Override
	public Cookie getSSOCookie() {
		return this.dotcom;
	}

	@Override
	public Cookie getWebMailCookie() {
		return this.webmail;
	}

	@Override
	public CookieStore getCookieStore() {
		// A new store holding both cookies is built on every call, and null is returned instead
		// when isValid fails, as the AuthToken contract states.
		BasicCookieStore cookieStore = null;
		if (isValid()) {
			cookieStore = new BasicCookieStore();
			cookieStore.addCookie(dotcom);
			cookieStore.addCookie(webmail);
		}
		return cookieStore;
	}

}
