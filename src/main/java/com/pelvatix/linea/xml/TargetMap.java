/*
 * Maps XML names to Targets, one for each public instance field of a type, inherited fields included.
 */
package com.pelvatix.linea.xml;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;

class TargetMap {
	private HashMap<String, Target<?>> targets = new HashMap<String, Target<?>>();
	
	public TargetMap(Class<?> type) {
		for (Field field : type.getFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			add(field);
		}
	}
	
	private void add(Field field) {
		XmlName nameanno = field.getAnnotation(XmlName.class);
		XmlList arrayanno = field.getAnnotation(XmlList.class);
		
		String qname;
		// Example: public int count maps to "count", and with @XmlName("cnt") it maps to "cnt".
		if (nameanno == null) {
			qname = field.getName();
		} else {
			qname = nameanno.value();
		}
		
		// The primitive check comes first, so XmlList only matters for fields that are not
		// primitive.
		if (field.getType().isPrimitive()) {
			XmlParser parser = new XmlParser<>(field.getType(), qname);
			targets.put(qname, new PrimitiveTarget<Object>(field, field.getType(), parser));
		} else if (arrayanno != null) {
			XmlParser parser = new XmlParser<>(arrayanno.type(), arrayanno.qname());
			// Keyed by the item element name from XmlList, not the field name; its parser builds
			// the item type.
			targets.put(arrayanno.qname(), new CollectionTarget<Object>(field, arrayanno.type(), parser));
		} else {
			XmlParser parser = new XmlParser<>(field.getType(), qname);
			// Each nested XmlParser builds its own TargetMap, so the whole tree of field types is
			// mapped here ahead of time. Two fields with the same name keep the later one.
			targets.put(qname, new Target<Object>(field, field.getType(), parser));
		}
	}
	
	public Target<?> get(String qname) {
		return targets.get(qname);
	}
}
