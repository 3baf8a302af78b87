package com.pelvatix.fios.voice.util;

/**
 * VMDecodeException is used to throw exception with base64 decode
 * 
 */
public class VMDecodeException extends Exception {
	private static final long serialVersionUID = 10L;
	public String errorMessage;
	public long errorCode;

	public VMDecodeException() {
	}

	/**
	 * The code is kept as given and is not range-checked; it usually carries one of the
	 * VMDECODE_STATUS values.
	 */
	public VMDecodeException(long code, String message) {
		this.errorCode = code;
		this.errorMessage = message;
	}
}
