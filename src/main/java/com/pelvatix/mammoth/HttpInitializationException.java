/*
 * An IOException subtype thrown when request interceptors cannot be attached because the app
 * profile or session has not been configured.
 */
package com.pelvatix.mammoth;

import java.io.IOException;

public final class HttpInitializationException extends IOException {
	private static final long serialVersionUID = 1L;

	public HttpInitializationException(final String message) {
		super(message);
	}
	
	public HttpInitializationException(final Throwable throwable) {
		super(throwable);
	}
	
	public HttpInitializationException(final String message, final Throwable throwable) {
		super(message, throwable);
	}

}
