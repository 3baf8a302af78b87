/*
 * An IOException wrapping another exception; SsoUnit throws it when a silent token refresh fails.
 */
package com.pelvatix.sso;

import java.io.IOException;

public class SsoTokenUpdateIOException extends IOException {

	private static final long serialVersionUID = 1L;

	public SsoTokenUpdateIOException(Exception e) {
		super(e);
	}
}
