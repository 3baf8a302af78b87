package com.pelvatix.bhr4.common;

/**
 * The Class Bhr4Exception.
 * General class for app exceptions.
 */
public class Bhr4Exception extends Exception {

    /**
     * The error code.
     */
    private int errorCode;

    /**
     * Instantiates a new Bhr4Exception.
     *
     * @param errorMessage The error message
     * @param errorCode    The error code
     */
    public Bhr4Exception(String errorMessage, int errorCode) {
        super(errorMessage);
        // errorCode stays 0 when the single-argument constructor is used.
        this.errorCode = errorCode;
    }

    /**
     * Instantiates a new Bhr4Exception.
     *
     * @param errorMessage The error message
     */
    public Bhr4Exception(String errorMessage) {
        super(errorMessage);
    }
}
