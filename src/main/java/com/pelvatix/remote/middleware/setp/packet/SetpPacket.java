/*
 * Serializes a header followed by its payload.
 */
package com.pelvatix.remote.middleware.setp.packet;

public class SetpPacket extends SetpDataPacket {


	int port;
	String ip;

	public SetpPacket(){
		super();
	}
	public SetpPacket(byte[] inData){
		super(inData);
	}
	@Override
	public byte[] getDataAsByteArray() {
		byte[] toRet = null;
		// With payloadLen 10 the result is 80 bytes, the header and then the first 10 payload
		// bytes, so payload must hold at least payloadLen bytes.
		int totalLen = 70 + payloadLen;
		// A zero length returns the header alone, so payload may be null here.
		if(payloadLen == 0){
			toRet = super.getDataAsByteArray();
		}else{
			toRet = new byte[totalLen];
			byte[] cHdr = super.getDataAsByteArray();
			int i = 0;
			for(i=0;i<70;i++){
				toRet[i] = cHdr[i];
			}
			for(int j = 0;i<totalLen;i++, j++){
				toRet[i] = payload[j];
			}
		}
		return toRet;
	}
	void setIp(String ip) {
		
	}
	void setPort(int port) {
		
	}
	String getIp() {
		return null;
	}
	int getPort()  {
		return 0;
	}
	
}
