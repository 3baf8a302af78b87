/*
 * Namespace-aware SAX parsing for the small XML feeds: subclasses get each start tag, and each end
 * tag with the text the element held.
 */
package com.pelvatix.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Subclasses implement the two callbacks; parse drives them once per element, in document order.
 */
public abstract class BaseParser {

    public abstract void onStartElement(String uri, String localName, String qName, Attributes attributes);

    public abstract void onEndElement(String uri, String localName, String qName, String value);

    public void parse(InputStream stream) throws IOException, SAXException, ParserConfigurationException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        // A new handler and text buffer are made for each parse call.
        factory.newSAXParser().parse(stream, new DefaultHandler() {
            // Collects one element's text; SAX may split it over several characters calls.
            private final StringBuilder text = new StringBuilder();

            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                // Text seen before a child's start tag is dropped: for <a>x<b>y</b>z</a>, b gets
                // "y" and a gets "z", not "xz".
                text.setLength(0);
                onStartElement(uri, localName, qName, attributes);
            }

            @Override
            public void characters(char[] ch, int start, int length) {
                text.append(ch, start, length);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                // Trimmed, so an element holding only whitespace or only child elements gets "".
                onEndElement(uri, localName, qName, text.toString().trim());
                // Clearing here keeps a child's text out of its parent's value.
                text.setLength(0);
            }
        });
    }
}
