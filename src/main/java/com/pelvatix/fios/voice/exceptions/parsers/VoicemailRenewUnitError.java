/*
 * XML binding for one error section: a DefaultMessage fallback and an Errors list of Error entries
 * looked up by code.
 */
package com.pelvatix.fios.voice.exceptions.parsers;

import com.pelvatix.linea.xml.XmlList;
import com.pelvatix.linea.xml.XmlName;

import java.util.List;

public class VoicemailRenewUnitError {
	@XmlName("DefaultMessage")
	public String defaultMessage;

	@XmlName("Errors")
	@XmlList(qname = "Error", type = Error.class)
	public List<Error> errors;
}
