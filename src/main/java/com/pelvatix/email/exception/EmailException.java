/*
 * Base checked exception for the email feature: an integer code plus fixed English fallback texts
 * that subclasses start from and then replace.
 */
package com.pelvatix.email.exception;

import android.content.Context;

public class EmailException extends Exception {

    private static final long serialVersionUID = 1L;
    protected int errorCode;
    protected String errorMessage;
    protected String shortErrorMsessage;

    public EmailException() {
        // Code used when none is given, as by the task units that wrap any failure in a plain
        // EmailException.
        this.errorCode = 4369;
    }

    public EmailException(int ErrorCode) {
        this.errorCode = ErrorCode;
    }

    public String getErrorMsg(Context context) {

        // The context is unused here; subclasses call this first to get a fallback before mapping
        // their codes.
        this.errorMessage = "An Internal Error Occurred. Please try again later.";
        return errorMessage;
    }
    
    public String getShortErrorMsg(Context context) {
        
    	this.shortErrorMsessage = "Your emails cannot be retrieved. Tap for details.";
        return shortErrorMsessage;
    }
}
