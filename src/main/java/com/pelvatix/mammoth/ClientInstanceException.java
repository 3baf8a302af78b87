package com.pelvatix.mammoth;

/**
 * Exception thrown when the restclient isn't ready for instantiation.
 * These exceptions are usually thrown by restclients that are uninitialized or never get
 * instantiated at all.
 */
public class ClientInstanceException extends Exception {
    /**
     * Fixed serialization id, kept stable so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 8109181597643200122L;

    public ClientInstanceException(Throwable e) {
        super(e);
    }

    public ClientInstanceException(String msg) {
        super(msg);
    }

    public ClientInstanceException(String msg, Throwable e) {
        super(msg, e);
    }
}
