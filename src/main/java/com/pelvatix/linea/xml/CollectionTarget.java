/*
 * Target for collection fields that adds each parsed child to the field's collection.
 */
package com.pelvatix.linea.xml;

import com.pelvatix.linea.ForeignKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

class CollectionTarget<T> extends Target<T> {
	public CollectionTarget(Field field, Class targetType, XmlParser parser) {
		super(field, targetType, parser);
	}

	@Override
	public void setValue(Object parent, Object value) throws IllegalArgumentException, IllegalAccessException, InstantiationException,
			NoSuchFieldException {
		Collection c = (Collection) field.get(parent);
		// A null collection field gets a new ArrayList before the first item is added.
		if (c == null) {
			c = new ArrayList();
			field.set(parent, c);
		}
		
		// Example: @ForeignKey(keyFieldName="id", foreignFieldName="captureID") copies parent.id
		// into child.captureID; both fields must be public because getField only finds public
		// ones.
		if (field.isAnnotationPresent(ForeignKey.class)) {
			ForeignKey fk = field.getAnnotation(ForeignKey.class);
			Field key = parent.getClass().getField(fk.keyFieldName());
			Field foreign = value.getClass().getField(fk.foreignFieldName());
			foreign.set(value, key.get(parent));
		}
		
		c.add(value);
	}

}
