/*
 * Integer codes for SETP failure conditions: lost socket, failed heartbeat and a transfer
 * cancelled by the user. None of them carries data.
 */
package com.pelvatix.remote.middleware.setp.command;

/**
 * These codes are int rather than byte, and their values 1 to 3 also occur among the command
 * codes, so only context tells the two sets apart.
 */
public interface SetpErrorCommands {

	/**
	 * Name:SETP_SOCKET_CONN_LOST
	 * Data Type: NULL
	 * Description: Socket is closed/connection lost
	 */
	public static final int SETP_SOCKET_CONN_LOST = 1;

	/**
	 * Name:SETP_HEARTBEAT_FAILED
	 * Data Type: NULL
	 * Description: HeartBeat is Failed
	 */
	public static final int SETP_HEARTBEAT_FAILED = 2;

	/**
	 * Name:SETP_CANCEL_TRANSFER
	 * Data Type: NULL
	 * Description: Transfer is cancelled by user
	 */
	public static final int SETP_CANCEL_TRANSFER = 3;

}
