/*
 * Carries inbox failures from AppServerAgent.getInbox, with an optional status code for the caller
 * to inspect.
 */
package com.pelvatix.pushed.api;

/**
 * A checked exception signalling that inbox retrieval 
 * from the application server has failed.
 * 
 */
@SuppressWarnings("serial")
public class InboxFetchException extends Exception {

	//response header carrying the app server status code.
	static final String ERROR_CODE_HEADER = "x-verizon-errorcode";

	//response header carrying the app server status message.
	static final String ERROR_MESSAGE_HEADER = "x-verizon-errormessage";

	//simple code to determine whether app server status was ok or not.
	static final int APPSERVER_STATUS_OK = 0;
	
	/**
	 * Stays 0 when the message-only constructor is used, which reads the same as
	 * APPSERVER_STATUS_OK.
	 */
	private int appServerStatus;
	
	/**
	 * Package-private; getInbox passes either the HTTP status, e.g. 404, or the code header's
	 * value, so the stored code may come from either source.
	 */
	InboxFetchException(int appServerStatusCode, String message) {
		super(message);
		appServerStatus = appServerStatusCode;
	}
	
	/**
	 * Creates the exception with the given message.
	 * @param message
	 */
	public InboxFetchException(String message) {
		super(message);
	}
	
	/**
	 * If the actual message content itself is wrong, this method
	 * will attempt to extract an app server specific status code
	 * set by the application server. 
	 * 
	 * @return the app-server status code.  A value of <code>0</code> (zero)
	 * 		indicates success.
	 */
	public int getAppServerStatusCode(){
		return appServerStatus;
	}
}
