/*
 * Byte codes 1 to 3 naming the SETP call events: incoming call, missed call and call waiting.
 */
package com.pelvatix.remote.middleware.setp.command;

public interface SetpCallEventCommands {

	/**
	 * Name:CALLEVENT_INCOMINGCALL 1 Data Type: NLV
	 */
	byte CALLEVENT_INCOMINGCALL = 0x01;

	/**
	 * Name:CALLEVENT_MISSEDCALL 2 Data Type: NLV
	 */
	byte CALLEVENT_MISSEDCALL = 0x02;

	/**
	 * Name:CALLEVENT_CALLWAITING 3 Data Type: NLV
	 */
	byte CALLEVENT_CALLWAITING = 0x03;

}
