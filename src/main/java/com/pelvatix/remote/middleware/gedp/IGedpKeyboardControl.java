/*
 * Defines two key state codes that GedpPacket inherits by implementing this interface.
 */
package com.pelvatix.remote.middleware.gedp;

public interface IGedpKeyboardControl 
{
	static final byte GEDP_KEY_PRESSED = 1;
	static final byte GEDP_KEY_RELEASED = 2;
}
