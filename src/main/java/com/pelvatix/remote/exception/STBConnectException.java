/*
 * Carries an optional message and an optional cause for failures of this kind, passing both up to
 * SolvableException.
 */
package com.pelvatix.remote.exception;

import com.pelvatix.jibe.SolvableException;

public class STBConnectException extends SolvableException {
	private static final long serialVersionUID = 5473702433460945139L;

	public STBConnectException() {
	}

	public STBConnectException(String detailMessage) {
		super(detailMessage);
	}

	public STBConnectException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Takes the cause first but hands the message first to the superclass constructor.
	 */
	public STBConnectException(Throwable throwable, String detailMessage) {
		super(detailMessage, throwable);
	}

}
