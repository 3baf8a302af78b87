/*
 * Checked exception that wraps another exception as its cause and runs a logging hook that
 * currently does nothing.
 */
package com.pelvatix.twitter.exception;

/**
 * This Exception class is used for defining {@link TwitterServiceException} exception.
 */
@SuppressWarnings("serial")
public class TwitterServiceException extends Exception {

    /**
     * Constructor
     *
     * @param e Exception object as super class
     */
    public TwitterServiceException(Exception e) {
        // Passing e to super keeps it as the cause, and the message becomes the cause's toString
        // text.
        super(e);
        logExceptionEvent();
    }

    /**
     * Hook for logging the exception events; currently does nothing.
     */
    private void logExceptionEvent() {
    }
}
