/*
 * Binds one public field to an XML name. parse builds the field's value with the nested XmlParser
 * for the field's type, starting at the current start tag. setValue stores that value by
 * reflection. Subclasses change setValue for primitives and collections.
 */
package com.pelvatix.linea.xml;

import java.io.IOException;
import java.lang.reflect.Field;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class Target<T> {

    protected Field  field;
    protected Class<?> targetType;
    protected XmlParser<T> parser;

    public Target(Field field, Class<?> targetType, XmlParser<T> parser) {
        this.field = field;
        this.targetType = targetType;
        this.parser = parser;
    }

    public void setValue(Object parent, Object value) throws IllegalArgumentException, IllegalAccessException,
            InstantiationException, NoSuchFieldException {
        // Stores the value as it is, so for attributes a non-primitive field gets the raw String.
        field.set(parent, value);
    }

    public T parse(XmlPullParser xpp) throws IllegalArgumentException, InstantiationException, IllegalAccessException,
            XmlPullParserException, IOException, NoSuchFieldException {
        return parser.parse(xpp);
    }
}
