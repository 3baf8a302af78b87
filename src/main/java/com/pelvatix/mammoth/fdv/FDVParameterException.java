/*
 * Checked exception that FDVRequestFactory throws when a request body cannot be turned into an
 * HTTP entity; each constructor passes its message and cause straight to Exception.
 */
package com.pelvatix.mammoth.fdv;

public class FDVParameterException extends Exception {

	private static final long serialVersionUID = 5370975885486106084L;

	public FDVParameterException() {
	}

	public FDVParameterException(String detailMessage) {
		super(detailMessage);
	}

	public FDVParameterException(Throwable throwable) {
		super(throwable);
	}

	public FDVParameterException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
