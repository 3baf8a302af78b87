/*
 * Carries an optional message and an optional cause for failures of this kind, passing both up to
 * SolvableException.
 */
package com.pelvatix.remote.exception;

import com.pelvatix.jibe.SolvableException;

public class STBListUnavailableException extends SolvableException {
	/**
	 * This value is one above the one in STBConnectException.
	 */
	private static final long serialVersionUID = 5473702433460945140L;

	public STBListUnavailableException() {
	}

	public STBListUnavailableException(String detailMessage) {
		super(detailMessage);
	}

	public STBListUnavailableException(Throwable throwable) {
		super(throwable);
	}

	public STBListUnavailableException(Throwable throwable, String detailMessage) {
		super(detailMessage, throwable);
	}

}
