/*
 * Wraps a service call's status code, status message and typed result. A status code of zero means
 * success.
 */
package com.pelvatix.fios.voice.http.utils;

/**
 * Model that encapsulates the web service response fields along with a
 * ReturnValue which stores the return value object of web service
 *
 * @param <ReturnValue>
 */
public class WebSvcResponse<ReturnValue> {

	public int statuscode;
	
	public ReturnValue result;
	
	public String statusmessage;
	
	public WebSvcResponse() {
		// A fresh response has code 0 and an empty message, so isSuccess is true while result is
		// still null.
		this.statuscode = 0;
		this.statusmessage = "";
		this.result = null;
	}
	
	public WebSvcResponse(int statuscode, String statusmessage,
			ReturnValue returnValue) {
		this.statuscode = statuscode;
		this.statusmessage = statusmessage;
		this.result = returnValue;
	}
	
	/**
	 * Changes only the status; result keeps its current value.
	 */
	public void setStatus(int statuscode, String statusmessage) {
		this.statuscode = statuscode;
		this.statusmessage = statusmessage;
	}
	
	public boolean isSuccess() {
		return statuscode == 0;
	}
}
