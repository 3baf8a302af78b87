/*
 * Reads XML into objects by reflection over their public fields. A parser holds the expected
 * element name and a TargetMap for its type. parse first searches forward for that element and
 * creates the instance. It then gives each attribute, and each child element, to the Target of the
 * same name. A child's Target runs its own nested parser and stores the result, so nesting follows
 * the field types. Leaf elements return their trimmed text. The static parse and parseList set up
 * a pull parser that is not namespace aware, and they wrap every failure in XmlParserException.
 */
package com.pelvatix.linea.xml;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParser<T> {

    private Class<?>   type;
    private String     qname;
    private TargetMap  targets;

    /**
     * Creates a parser using the XmlName Annotation
     * 
     * @param type - The type to be parsed
     */
    XmlParser(Class<T> type) {
        // Example: a class Capture with no XmlName is matched by the element "Capture".
        this(type, type.getAnnotation(XmlName.class) == null ? type.getSimpleName() : type.getAnnotation(XmlName.class)
                .value());
    }

    /**
     * Creates a parser using the specified name
     * 
     * @param type - the type to be parsed
     * @param qname - the name expected for the root element
     */
    XmlParser(Class<T> type, String qname) {
        this.type = type;
        this.qname = qname;
        this.targets = new TargetMap(type);
    }

    /**
     * Creates a new parser for the type specified and returns an instance of that type
     */
    public static <T> T parse(InputStream stream, String encoding, Class<T> type) throws XmlParserException {
        XmlPullParser xpp;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Names are matched literally, so any prefix is part of the name.
            factory.setNamespaceAware(false);

            xpp = factory.newPullParser();
            xpp.setInput(stream, encoding);
            XmlParser<T> parser = new XmlParser<T>(type);
            return parser.parse(xpp);
        }
        catch (Exception ex) {
            throw new XmlParserException(ex);
        }
    }

    /**
     * Parses a list of root elements and their children of the specified type
     */
    public static <T> List<T> parseList(InputStream stream, String encoding, Class<T> type) throws XmlParserException {
        XmlPullParser xpp;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(false);

            xpp = factory.newPullParser();
            xpp.setInput(stream, encoding);
            XmlParser<T> parser = new XmlParser<T>(type);
            ArrayList<T> items = new ArrayList<T>();
            // Example: with qname "item", the input items containing two empty item elements
            // yields two items; the third search reaches END_DOCUMENT and returns null, which ends
            // the loop.
            T item = parser.parse(xpp);
            while (item != null) {
                items.add(item);
                // Steps past the end tag of the item just parsed, so the next search starts after
                // it.
                xpp.next();
                item = parser.parse(xpp);
            }
            return items;
        }
        catch (Exception ex) {
            throw new XmlParserException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    T parse(XmlPullParser xpp) throws InstantiationException, IllegalAccessException, XmlPullParserException,
            IOException, IllegalArgumentException, NoSuchFieldException {
        // Stays null for a primitive type until text is found below.
        Object result = null;

        // Matches any event with this name, including nested ones, so wrapper elements are passed
        // over. Reaching END_DOCUMENT returns null.
        while (!qname.equals(xpp.getName())) {
            if (xpp.getEventType() == XmlPullParser.END_DOCUMENT) {
                return (T) result;
            }
            xpp.next();
        }

        if (!type.isPrimitive()) {
            // Needs an accessible no-argument constructor.
            result = type.newInstance();
        }
        
        // process any attributes
        for (int i = 0; i < xpp.getAttributeCount(); i++) {
            // Attributes and child elements share one name map, so a field can bind to either.
            // Attribute values reach setValue as raw strings.
            Target<?> target = targets.get(xpp.getAttributeName(i));
            if (target != null) {
                target.setValue(result, xpp.getAttributeValue(i));
            }
        }

        // Seeded with a value that cannot stop the loop, so the first step always runs.
        int eventType = XmlPullParser.START_TAG;

        while (!(eventType == XmlPullParser.END_TAG && xpp.getName().equals(qname))) {
            xpp.next();
            eventType = xpp.getEventType();
            switch (eventType) {
                case XmlPullParser.END_TAG:
                    // Only this element's end tag returns; end tags with other names are passed
                    // over.
                    if (xpp.getName().equals(qname)) {
                        return (T) result;
                    }
                    break;
                case XmlPullParser.START_TAG:
                    Target<?> target = targets.get(xpp.getName());
                    if (target == null) {
                        String tmpName = xpp.getName();
                        // A child with no target is not built; the parser moves past its start
                        // tag.
                        while (xpp.getEventType() != XmlPullParser.END_TAG && tmpName.equals(xpp.getName())) {
                            xpp.next();
                        }
                    } else {
                        // The nested parser starts on this child's start tag and returns at its
                        // end tag; setValue then stores, converts or appends the value.
                        Object value = target.parse(xpp);
                        target.setValue(result, value);
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Non-blank text replaces a null or String result. This is how a String or
                    // primitive leaf yields its value: for example, the text " 5 " in a count
                    // element becomes "5", which PrimitiveTarget then converts to 5.
                    String text = xpp.getText().trim();
                    if (!TextUtils.isEmpty(text) && (result == null || result instanceof String)) {
                        result = text;
                    }
                    break;
            }
        }

        throw new RuntimeException("End of " + qname + " was not found!");
    }
}
