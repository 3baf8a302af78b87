/*
 * Host fix: android.util.Xml.parse runs on the platform's native Expat parser, which Robolectric
 * doesn't carry; here the JDK's namespace-aware SAX parser does the same work.
 */
package com.pelvatix.host;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Stands in for the three public android.util.Xml.parse forms; each one wraps its input in an
 * InputSource and ends in the private parse at the bottom, which builds a new SAX reader on every
 * call.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws IOException, SAXException {
        // Xml.Encoding constants spell charsets with underscores (UTF_8, ISO_8859_1) while Java
        // charset names use hyphens, so UTF_8 becomes "UTF-8" before the stream reader is made.
        parse(new InputSource(new InputStreamReader(in, encoding.name().replace('_', '-'))), handler);
    }

    @Implementation
    protected static void parse(Reader in, ContentHandler handler) throws IOException, SAXException {
        parse(new InputSource(in), handler);
    }

    @Implementation
    protected static void parse(String xml, ContentHandler handler) throws SAXException {
        // This form declares only SAXException, so an IOException from reading the in-memory
        // string is wrapped in an AssertionError instead.
        try {
            parse(new InputSource(new StringReader(xml)), handler);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void parse(InputSource source, ContentHandler handler) throws IOException, SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With namespace awareness on, the handler's startElement gets namespace URIs and
            // local names, as the platform parser gives them.
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(handler);
            reader.parse(source);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            // A factory that cannot build a parser surfaces as a SAXException, which every public
            // form already declares.
            throw new SAXException(e);
        }
    }
}
