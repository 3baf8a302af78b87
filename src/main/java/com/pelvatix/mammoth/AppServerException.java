package com.pelvatix.mammoth;

import java.io.IOException;

/**
 * Carries the numeric error code the server put in a response header, along with the message.
 */
public class AppServerException extends IOException {
	/** default version id */
	private static final long serialVersionUID = 1L;
	/** Brief error code that's part of the message */
	private int code;

	/**
	 * Construct with message and code
	 * 
	 * @param code
	 * 	Code indicating the error
	 * @param message
	 *  Message of the error 
	 */
	public AppServerException(int code, String message) {
		super(message);
		this.code = code;
	}
	
	public final int getErrorCode() {
		return code;
	}
	
}
