/*
 * Maps one number's voicemail summary: the number, its count and new-voicemail totals, and its
 * Message list, with each Message's calledTN paired to number.
 */
package com.pelvatix.fios.voice.parsers;

import com.pelvatix.fios.voice.models.Message;
import com.pelvatix.linea.ForeignKey;
import com.pelvatix.linea.xml.XmlList;
import com.pelvatix.linea.xml.XmlName;

import java.util.List;

public class TN {
	@XmlName("number")
	public String number;
	@XmlName("count")
	public int voicemailCount;
	@XmlName("newvoicemail")
	public int newVoiceMails;

	@XmlList(qname = "Message", type = Message.class)
	@ForeignKey(keyFieldName = "number", foreignFieldName = "calledTN")
	public List<Message> messages;
}
