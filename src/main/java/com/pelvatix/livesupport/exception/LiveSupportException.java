/*
 * A checked exception that carries another exception as its cause.
 */
package com.pelvatix.livesupport.exception;

public class LiveSupportException extends Exception {

	public LiveSupportException(Exception e) {
		super(e);
		logExceptionEvent();
	}
	
	private void logExceptionEvent() {
	}
	
}
