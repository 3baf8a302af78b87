/*
 * Holds constants that implementing classes use without qualification. GEDP_COMMAND_HEADERSIZE is
 * both the length of every built packet and the minimum length that can be parsed.
 */
package com.pelvatix.remote.middleware.gedp;

public interface IGedpGlobal 
{
	static final String GEDP_PROTOCOL_NAME ="General Event Delivery Protocol";
	static final byte GEDP_PROTOCOL_ID = 'G';
	static final byte GEDP_PROTOCOL_VERSION = 1;
	static final byte GEDP_DEFAULT_BYTE = 0;
	static final int GEDP_DATA_SIZE = 12;
	static final int GEDP_COMMAND_HEADERSIZE = 20;
	static final int GEDP_RESERVED_LENGTH = 2;
	static final int SETP_TCP_PORT = 4533;
	static final int SETP_UDP_PORT = 4533;
	
}
