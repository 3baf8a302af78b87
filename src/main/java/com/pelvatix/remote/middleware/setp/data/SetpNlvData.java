/*
 * Encodes one entry as a name byte, a two-byte big-endian length and the value bytes; a null value
 * yields null.
 */
package com.pelvatix.remote.middleware.setp.data;

public class SetpNlvData {

	public byte name;
	public short length;
	public byte[] value;

	public byte[] getDataAsByteArray() {
		byte[] toRet = null;
		/// return null as we did not make any byte array.
		if(value == null)   
			return null;
		toRet = new byte[value.length + 3];

		int index = 0;
		toRet[index++] = name;
		// The header uses the length field, not value.length; a length of 0x0123 writes 0x01 and
		// then 0x23.
		short temp = (short) (length & 0xFF00);
		temp = (short) (temp>>8);
		toRet[index++] = (byte) temp;
		temp = (short) (length & 0x00FF);
		toRet[index++] = (byte) temp;
		for (int i = 0; i < value.length; i++) {
			toRet[index++] = value[i];
		}
		return toRet;

	}

}
