/*
 * Carries a numeric SSO error code, a display message and a redirect URI string. The superclass
 * message is "code.message", so code 4001 with text "X" gives "4001.X".
 */
package com.pelvatix.sso;

import android.net.Uri;

import com.pelvatix.jibe.SolvableException;

/**
 * Authentication failure carrying an SSO error code, a user-facing message
 * and an optional redirect URI.
 */
public class SsoAuthenticationException extends SolvableException {

	private static final long serialVersionUID = 12L;

	private SsoAuthenticationException() {
	}
	
	/**
	 * Leaves errorMessage and redirectUri null; only the code is set.
	 */
	SsoAuthenticationException(int errCode) {
		super("" + errCode);
		this.errorCode = errCode;
	}

	SsoAuthenticationException(int errCode, String msg, Uri redirectUri) {
		super(errCode+"."+msg);
		this.errorCode = errCode;
		this.errorMessage = msg;
		// A null URI is stored as an empty string.
		this.redirectUri = (redirectUri != null ? redirectUri.toString() : "");
	}
	
	public int errorCode;
	public String errorMessage;
	public String redirectUri;
	
	public boolean isCpniError() {
		return errorCode == SsoErrorLookup.ERROR_CODE_CUSTOM_SSO_ERROR_CPNI;
	}

	public boolean isUnexpectedServerResponseError() {
		return errorCode == SsoErrorLookup.ERROR_CODE_CUSTOM_UNEXPECTED_SERVER_RESPONSE;
	}
}
