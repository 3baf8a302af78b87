/*
 * Maps the call-log reply: status code and message, the CallsTN value, and the Call elements as a
 * list, with each Call's calledTN paired to CallsTN.
 */
package com.pelvatix.fios.voice.parsers;

import com.pelvatix.fios.voice.models.Call;
import com.pelvatix.linea.ForeignKey;
import com.pelvatix.linea.xml.XmlList;
import com.pelvatix.linea.xml.XmlName;

import java.util.List;

public class CallDetailsResp {

	@XmlName("StatusCode")
	public long statusCode;

	@XmlName("Message")
	public String statusMessage;

	@XmlName("CallsTN")
	public String CallsTN;

	@XmlList(qname = "Call", type = Call.class)
	@ForeignKey(keyFieldName = "CallsTN", foreignFieldName = "calledTN")
	public List<Call> calls;

}
