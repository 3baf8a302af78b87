/*
 * Maps an FDVCResponse reply carrying a status code, a status message and the ICBTN entries found
 * under an ICBTNs element.
 */
package com.pelvatix.fios.voice.parsers;

import com.pelvatix.fios.voice.models.ICBTN;
import com.pelvatix.linea.xml.XmlList;
import com.pelvatix.linea.xml.XmlName;

import java.util.List;

@XmlName("FDVCResponse")
public class GetBlockedTNList {
	@XmlName("statuscode")
	public long statusCode;

	@XmlName("statusmessage")
	public String statusMessage;
	
	@XmlList(qname = "ICBTN", type = ICBTN.class)
	@XmlName("ICBTNs")
	public List<ICBTN> icbTNs;
	
}
