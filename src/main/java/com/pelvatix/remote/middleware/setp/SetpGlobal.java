/*
 * Shared SETP protocol constants; SetpDevice gets them by implementing this interface.
 */
package com.pelvatix.remote.middleware.setp;

/*
 * This interface contains the global constants used by SETP
 */
public interface SetpGlobal
{
    byte SETP_PROTOCOL_ID = 86, SETP_PROTOCOL_VERSION = 2;
    byte SETP_PROTOCOL_SUBVERSION = 2;

    byte[] SETP_GTP_ID = {71, 84, 80};

    final static int SETP_COMMAND_HEADERSIZE = 70;
    final static int SETP_GTP_HEADERSIZE = 7;
    final static int SETP_RESERVED_LENGTH = 4;
    /**
     * Matches the six-byte address arrays that SetpDevice.getIpInBytes builds.
     */
    final static int SETP_ADDRESS_SIZE = 6;
    final static int SETP_ID_LENGTH = 32;

    byte SETP_TRANSPORT_WIFITCP = 1;
    byte SETP_TRANSPORT_WIFIUDP = 2;
}
