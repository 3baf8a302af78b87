/*
 * Checked exception wrapping another exception as its cause, kept as its own type so callers can
 * catch it apart from TwitterServiceException.
 */
package com.pelvatix.twitter.exception;

/**
 * This Exception class is used for defining {@link TwitterServiceRateLimitException} exception.
 */
@SuppressWarnings("serial")
public class TwitterServiceRateLimitException extends Exception {


    /**
     * Constructor
     *
     * @param e Exception object as super class
     */
    public TwitterServiceRateLimitException(Exception e) {
        // The wrapped exception stays reachable through getCause, and its toString text becomes
        // the message.
        super(e);
        logExceptionEvent();
    }

    /**
     * Hook for logging the exception events; currently does nothing.
     */
    private void logExceptionEvent() {
    }
}
