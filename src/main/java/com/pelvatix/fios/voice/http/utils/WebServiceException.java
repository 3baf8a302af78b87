/*
 * Checked exception carrying a numeric error code and message as public fields. The no-argument
 * form leaves them at 0 and null.
 */
package com.pelvatix.fios.voice.http.utils;

public class WebServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public long errorCode;
	
	public String errorMessage;
	
	public WebServiceException() {
	}
	
	public WebServiceException(long errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

}
