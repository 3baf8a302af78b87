/*
 * Subclass of SolvableException that adds no state of its own.
 */
package com.pelvatix.fios.voice.exceptions;

import com.pelvatix.jibe.SolvableException;

public class FDVLimitedAccessException extends SolvableException {

    private static final long serialVersionUID = 2148084893525790299L;

}
