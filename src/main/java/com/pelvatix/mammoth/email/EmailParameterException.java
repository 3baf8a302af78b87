/*
 * A checked exception that the request factory throws when a file can't be attached or a form body
 * can't be encoded.
 */
package com.pelvatix.mammoth.email;

/**
 * Thrown when an error occurs in the content or preparation of parameters for remote method
 * invocation.
 */
public class EmailParameterException extends Exception {

	/**
	 * A fixed value keeps serialized instances compatible.
	 */
	private static final long serialVersionUID = -3579356653466120812L;
	public EmailParameterException() {
		super();
	}

	public EmailParameterException(String detailMessage) {
		super(detailMessage);
	}

	public EmailParameterException(Throwable throwable) {
		super(throwable);
	}

	public EmailParameterException(String detailMessage, Throwable throwable) {
		super (detailMessage, throwable);
	}
}
