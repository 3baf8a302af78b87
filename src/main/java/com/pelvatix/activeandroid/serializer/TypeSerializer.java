/*
 * Abstract base whose subclasses report two class types through the getters and implement
 * serialize and deserialize, each mapping one Object to another.
 */
package com.pelvatix.activeandroid.serializer;

public abstract class TypeSerializer {
	//////////////////////////////////////////////////////////////////////////////////////
	// ABSTRACT METHODS
	//////////////////////////////////////////////////////////////////////////////////////

	public abstract Class<?> getDeserializedType();

	public abstract Class<?> getSerializedType();

	public abstract Object serialize(final Object data);

	public abstract Object deserialize(final Object data);
}
