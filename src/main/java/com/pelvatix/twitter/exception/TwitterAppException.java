/*
 * Checked exception holding a plain message for app-level failures, such as the empty search query
 * that GetTwitterSearchUnit rejects.
 */
package com.pelvatix.twitter.exception;

/**
 * This Exception class is used for defining {@link TwitterAppException} exception.
 */
@SuppressWarnings("serial")
public class TwitterAppException extends Exception {


    /**
     * Constructor
     *
     * @param message to show in the exception
     */
    public TwitterAppException(String message) {
        super(message);
        // Runs after super so the hook can already read the message.
        logExceptionEvent();
    }

    /**
     * Hook for logging the exception events; currently does nothing.
     */
    private void logExceptionEvent() {
    }

}
