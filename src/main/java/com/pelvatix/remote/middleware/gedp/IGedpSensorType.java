/*
 * Marker interface with no members, so GedpCommandPacket can hold any payload type, such as
 * GedpKeyboardPacket.
 */
package com.pelvatix.remote.middleware.gedp;

public interface IGedpSensorType {

}
