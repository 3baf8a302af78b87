/*
 * Checked wrapper for any failure in the static XmlParser entry points.
 */
package com.pelvatix.linea.xml;

public class XmlParserException extends Exception {

	private static final long serialVersionUID = -3462080580026143747L;
	
	public XmlParserException(Exception ex) {
		super(ex);
	}

}
