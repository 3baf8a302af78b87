package com.pelvatix.twitter.jibe;

import com.pelvatix.jibe.SolvableException;

/**
 * This Class is used for defining the TwitterAuthException.
 */
public class TwitterAuthException extends SolvableException {
}
