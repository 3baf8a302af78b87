/*
 * Binds the DefaultMessage element of parsed error XML to one string.
 */
package com.pelvatix.fios.voice.exceptions.parsers;

import com.pelvatix.linea.xml.XmlName;

public class AppDefaultError {

	@XmlName("DefaultMessage")
	public String defaultMessage;

}
