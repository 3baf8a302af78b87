/*
 * One error entry, holding a numeric code and the long and short messages shown for it.
 */
package com.pelvatix.fios.voice.exceptions.parsers;

import com.pelvatix.linea.xml.XmlName;

public class Error {
	@XmlName("ErrorCode")
	public long errorCode;
	
	@XmlName("DisplayError")
	public String displayError;
	
	@XmlName("DisplayErrorShort")
	public String displayErrorShort;

}
