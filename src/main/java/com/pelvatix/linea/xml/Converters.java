/*
 * Registry that maps primitive field types and String to their text converters. It is filled once
 * in a static block.
 */
package com.pelvatix.linea.xml;

import java.util.HashMap;

class Converters {
	private static HashMap<Class<?>, TypeConverter> converters = new HashMap<Class<?>, TypeConverter>();
	
	static {
		// Keys are primitive classes such as int.class, so boxed types like Integer are not found.
		converters.put(Integer.TYPE, new IntegerConverter());
		converters.put(Boolean.TYPE, new BooleanConverter());
		converters.put(Long.TYPE, new LongConverter());
		converters.put(String.class, new StringConverter());
		converters.put(Float.TYPE, new FloatConverter());
	}
	
	public static TypeConverter get(Class<?> targetType) {
		TypeConverter tc = converters.get(targetType);
		if (tc == null) {
			// Example: a public double field with no XmlTypeConverter fails here, because no
			// double entry is registered.
			throw new RuntimeException("No TypeConverter was found for " + targetType.getName());
		}
		return tc;
	}
}
