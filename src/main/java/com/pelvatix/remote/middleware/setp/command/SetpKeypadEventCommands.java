package com.pelvatix.remote.middleware.setp.command;

/**
 * The Interface KeypadEventCommands.
 */
public interface SetpKeypadEventCommands {
	
	/** The KEYPAD_CONTROL_START. */
	public byte KEYPAD_CONTROL_START = 0x01;
	
	/** The KEYPAD_CONTROL_STOP. */
	public byte KEYPAD_CONTROL_STOP = 0x02;
	
}
