/*
 * Converts a Rule to and from its Gson JSON string so that a Rule value can be kept in a string
 * column. Null passes through unchanged in both directions.
 */
package com.pelvatix.bhr4.models;

import com.google.gson.Gson;
import com.pelvatix.activeandroid.serializer.TypeSerializer;

/*
 * Serializes Rule objects to JSON strings
 * for persistence
 */
public class RuleSerializer extends TypeSerializer {
	
	Gson gson = new Gson();
	
	@Override
	public Class<?> getDeserializedType() {
		return Rule.class;
	}

	@Override
	public Class<?> getSerializedType() {
		return String.class;
	}

	@Override
	public String serialize(Object data) {
		return data == null ? null : gson.toJson((Rule)data);
	}

	@Override
	public Rule deserialize(Object data) {
		return data == null ? null : gson.fromJson((String)data, Rule.class);
	}
}
