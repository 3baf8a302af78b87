/*
 * Maps an FDVCResponse reply: status code, status message, and the voicemail audio text from bin.
 */
package com.pelvatix.fios.voice.parsers;

import com.pelvatix.linea.xml.XmlName;

@XmlName("FDVCResponse")
public class Audio {

	@XmlName("statuscode")
	public long statusCode;

	@XmlName("statusmessage")
	public String statusMessage;

	@XmlName("bin")
	public String VoiceMailData;

}
