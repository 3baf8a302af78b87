/*
 * Adds a payload array to the header; parsing a byte array fills only the header.
 */
package com.pelvatix.remote.middleware.setp.packet;

public class SetpDataPacket extends SetpCommandPacket {
	public byte[] payload;
	public SetpDataPacket(){
		super();
		payload = null;
	}

	public SetpDataPacket(byte[] data) {
		super(data);
	}
}
