/*
 * Builds the fixed payload of an SETP authentication request as four name/length/value entries and
 * flattens them into bytes. The constructor fills every entry with constants plus a 32-byte digest
 * field. getDataAsByteArray then joins each entry's own byte form in array order.
 */
package com.pelvatix.remote.middleware.setp.data;

import java.nio.ByteBuffer;

/**
 * The Class AuthenticateRequestData.
 */
public class SetpAuthenticateRequestData implements SetpNlvDataCommands{
	
	/** The data. */
	private SetpNlvData nlvData[] = null;
	byte[] digest = null;
	/**
	 * Instantiates a new authenticate request data.
	 */
	public SetpAuthenticateRequestData(byte[] digest, boolean isReq) {
		// There are exactly four entries, and getDataAsByteArray relies on this when it sizes its
		// buffer from indexes 0 to 3.
		nlvData = new SetpNlvData[4];
		
		for(int i = 0;i <nlvData.length;i++) {
			nlvData[i] = new SetpNlvData();
		}
		
			nlvData[0].name = 4;
			nlvData[0].length = 1;
			nlvData[0].value = new byte[nlvData[0].length];
			nlvData[0].value[0] = 0x01;
			
			nlvData[1].name = 5;
			nlvData[1].length = 1;
			nlvData[1].value = new byte[nlvData[1].length];
			nlvData[1].value[0] = 0x00;
			
			// Entry 6 holds two big-endian shorts, 0 then 19, which gives the value bytes 00 00 00
			// 13.
			nlvData[2].name = 6;
			nlvData[2].length = 4;
			nlvData[2].value = new byte[nlvData[2].length];
			byte[] temp = new byte[2];
			ByteBuffer shortBuf  = ByteBuffer.wrap(temp);
			shortBuf.putShort((short) 0);
			nlvData[2].value[0] = temp[0];
			nlvData[2].value[1] = temp[1];
			
			shortBuf  = ByteBuffer.wrap(temp);
			shortBuf.putShort((short) 19);
			nlvData[2].value[2] = temp[0];
			nlvData[2].value[3] = temp[1];
			
			nlvData[3].name = 7;
			nlvData[3].length = 32;
			nlvData[3].value = new byte[nlvData[3].length];
			
			// The value stays 32 bytes whatever the digest length. A shorter or null digest leaves
			// trailing zeros, and a longer one throws ArrayIndexOutOfBoundsException.
			if(digest != null){
				
				for(int j =0;j <digest.length;j++){
					nlvData[3].value[j] = digest[j];
				}
			}
	
	}
	public byte[] getDataAsByteArray() {
		byte[] retData = null;
		int index = 0;
		int i = 0;
		if(nlvData != null) {
			// The 12 adds three header bytes for each entry to the value lengths: 12 + 1 + 1 + 4 +
			// 32 = 50 bytes.
			retData = new byte[12+nlvData[0].length+nlvData[1].length+nlvData[2].length+nlvData[3].length];
			byte[] ss = new byte[nlvData[i].length];
			for(i = 0;i < nlvData.length;i++) {
				byte[] tempData =  nlvData[i].getDataAsByteArray();
				for(int j = 0;j < tempData.length;j++) {
					retData[index] = tempData[j];
					index++;
				}
			}
		}
		
		return retData;
	}	
}
