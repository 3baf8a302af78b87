package com.pelvatix.util.collections;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Provides functional interface for xml reading
 *
 */
public class XPathConverter {

    /**
     * The factory is shared; each call makes its own XPath.
     */
    final private static XPathFactory factory = XPathFactory.newInstance();

    /**
     * Obtains the xpath object to everything located by the given xpath statement using
     * the element type definition for which the given function wraps
     *
     * @param src
     * @param func
     * @param <T>
     * @param <X>
     * @return
     */
    public static <T, X extends Function<Element, T>> Iterable<T> asIterable(InputSource src, String xpathNodeStatement, X func)
    throws XPathExpressionException {
        ArrayList<T> result = new ArrayList<T>();

        XPath xpath;
        synchronized (factory) {
            xpath = factory.newXPath();
        }

        // The expression must select a node set; otherwise evaluation throws
        // XPathExpressionException.
        NodeList nodes = (NodeList) xpath.evaluate(xpathNodeStatement, src, XPathConstants.NODESET);

        for ( int i = 0; i < nodes.getLength(); ++i ) {
            // Every selected node must be an Element; attribute or text nodes throw
            // ClassCastException.
            Element el = (Element) nodes.item(i);
            result.add(func.apply(el));
        }

        return result;
    }

    /**
     * Obtains the xpath object to everything located by the given xpath statement using
     * the element type definition for which the given function wraps
     *
     * @param src
     * @param func
     * @param <T>
     * @param <X>
     * @return
     */
    public static <T, X extends Function<Element, T>> List<T> asList(InputSource src, String xpathNodeStatement, X func)
    throws XPathExpressionException {
        ArrayList<T> result = new ArrayList<T>();

        XPath xpath;
        synchronized (factory) {
            xpath = factory.newXPath();
        }

        // The source is parsed on each call, so an InputSource backed by a stream can be used only
        // once.
        NodeList nodes = (NodeList) xpath.evaluate(xpathNodeStatement, src, XPathConstants.NODESET);

        for ( int i = 0; i < nodes.getLength(); ++i ) {
            Element el = (Element) nodes.item(i);
            result.add(func.apply(el));
        }

        return result;
    }

}
