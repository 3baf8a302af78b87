/*
 * Runs a SAX handler over an XML stream. The parser is namespace-aware, so handlers such as
 * STBListParser receive element and attribute local names.
 */
package com.pelvatix.remote.helper;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParserUtil {

	/**
	 * Parses the whole stream with the given handler; {@code validating} asks the parser to
	 * validate the document against its DTD.
	 */
	public static void parseXmlSax(InputStream stream, DefaultHandler handler, boolean validating)
			throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setValidating(validating);
		factory.newSAXParser().parse(stream, handler);
	}
}
