/*
 * Target for primitive fields that converts the raw text with a TypeConverter and sets it on the
 * field.
 */
package com.pelvatix.linea.xml;

import java.lang.reflect.Field;

class PrimitiveTarget<T> extends Target<T> {
	TypeConverter tc;

	public PrimitiveTarget(Field field, Class targetType, XmlParser parser) {
		super (field, targetType, parser);
		
		// An XmlTypeConverter class is created through its no-argument constructor; otherwise the
		// converter comes from Converters by type, which throws for types it does not have.
		if (field.isAnnotationPresent(XmlTypeConverter.class)) {
			try {
				tc = (TypeConverter) field.getAnnotation(XmlTypeConverter.class).value()
					.newInstance();
			}
			catch (Exception ex) {
				ex.printStackTrace();
				throw new RuntimeException ("New type converter could not be created for " + field.getName(), ex);
			}
		} else {
			tc = Converters.get(targetType);
		}
	}
	
	@Override
	public void setValue(Object parent, Object value) throws IllegalArgumentException, IllegalAccessException, InstantiationException,
			NoSuchFieldException {
		
		// The value is the text of an attribute, or of an element as returned by its nested
		// parser.
		Object converted = tc.convert((String)value);
		field.set(parent, converted);
	}
}
