/*
 * Byte codes shared by the message classes: entry names written as the first byte of each entry,
 * and values placed inside entries, such as the byte-order code.
 */
package com.pelvatix.remote.middleware.setp.data;

public interface SetpNlvDataCommands {

	byte  SETP_NLV_LITTLEENDIAN 			= 1;
	byte  SETP_NLV_BIGENDIAN	 			= 2;
	byte  SETP_NLV_DATA						= 3;
	byte  SETP_NLV_ALGORITHM 				= 4;

	byte  SETP_NLV_NONCEVALUE				= 5;
	/**
	 * Several constants share a number (1, 2, 8 and 36 each appear more than once), so a byte read
	 * back cannot by itself show which constant was meant.
	 */
	byte SETP_NLV_TCPWIFI 					= 1;
	byte SETP_NLV_SHA1 						= 1;
	byte SETP_NLV_NUMBEROFKEYS 				= 22;

	byte SETP_NLV_IPADDRESS 				= 8;
	byte SETP_NLV_IP 						= 8;

	byte  SETP_NLV_PORT		 				= 9;
	byte  SETP_NLV_NAME		 				= 1;
	byte  SETP_NLV_TYPE	 					= 2;

	byte  SETP_NLV_KEYLIMIT 				= 6;
	byte  SETP_NLV_KEY 						= 7;

	byte  SETP_NLV_TRANSPORTPREFERENCE 		= 10;
	byte  SETP_NLV_SESSIONSUPPORT			= 11;
	byte  SETP_NLV_TRANSPORTSUPPORT			= 12;
	byte  SETP_NLV_MEDIASUPPORT				= 13;
	byte  SETP_NLV_MAXIMUMFILELENGTH		= 14;
	byte  SETP_NLV_SESSIONINITTIME			= 15;
	byte  SETP_NLV_SESSIONVALIDITY			= 16;

	byte  SETP_NLV_MAXPAYLOADSUPPORT		= 17;
	byte  SETP_NLV_BINARYDATAMODEL			= 18;

	byte  SETP_NLV_ID						= 19;
	byte  SETP_NLV_FILESIZE					= 20;
	byte  SETP_NLV_DISPLAYNAME				= 1;
	byte  SETP_NLV_FILENAME					= 36;
	byte  SETP_NLV_PARAM					= 32;

	byte  SETP_NLV_FROM						= 24;
	byte  SETP_NLV_TO						= 25;
	byte  SETP_NLV_TIME						= 23;
	byte  SETP_NLV_PROVISIONASSETID			= 35;

	byte  SETP_NLV_PROVISIONID				= 36;

}
