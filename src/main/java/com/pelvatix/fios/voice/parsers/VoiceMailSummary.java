/*
 * Maps an FDVCResponse reply holding status fields and a single TN element.
 */
package com.pelvatix.fios.voice.parsers;

import com.pelvatix.linea.xml.XmlName;

@XmlName("FDVCResponse")
public class VoiceMailSummary{
	@XmlName("statuscode")
	public long statusCode;

	@XmlName("statusmessage")
	public String statusMessage;

	public TN TN;
}
