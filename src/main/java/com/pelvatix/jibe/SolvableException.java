/*
 * An unchecked exception that task units throw when the user can fix the failure; Task hands it to
 * SolverManager, which shows its title and text in a notification or opens the solver screen
 * directly. The getters fall back to the class name and the message when no title or text was
 * given.
 */
package com.pelvatix.jibe;

import android.text.TextUtils;

public class SolvableException extends RuntimeException {

	private static final long serialVersionUID = 4907322990613466126L;

	/**
	 * title and text are set only by the three-argument constructor.
	 */
	private String title;
	private String text;

	/**
	 * Constructs a new {@code Exception} that includes the current stack trace.
	 */
	public SolvableException() {
	}

	/**
	 * Constructs a new {@code Exception} with the current stack trace and the
	 * specified detail message.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 */
	public SolvableException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Constructs a new {@code Exception} with the current stack trace, the
	 * specified detail message and the specified cause.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 * @param throwable
	 *            the cause of this exception.
	 */
	public SolvableException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * Constructs a new {@code Exception} with the current stack trace and the
	 * specified cause.
	 * 
	 * @param exception
	 *            the cause of this exception.
	 */
	public SolvableException(Throwable exception) {
		super(exception);
	}
	
	public SolvableException(String contentTitle, String contentText, Throwable exception) {
		// The title doubles as the message, so an empty contentText makes getContentText return
		// the title.
		super(contentTitle, exception);
		this.title = contentTitle;
		this.text = contentText;
	}
	
	/**
	 * Title of the solveable exception shown in Notification, defaults to the exception class name
	 * if not provided.
	 * @return
	 */
	public String getContentTitle() {
		// Uses the runtime class name, so a subclass shows its own name.
		return !(TextUtils.isEmpty(title)) ? title : SolvableException.this.getClass().getName();
	}
	
	/**
	 * Text of the solveable exception shown in Notification, defaults to the exception message 
	 * if not provided.
	 * @return
	 */
	public String getContentText() {
		return !(TextUtils.isEmpty(text)) ? text : this.getMessage();
	}
	
}
