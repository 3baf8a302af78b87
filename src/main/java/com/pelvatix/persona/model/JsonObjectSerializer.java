/*
 * ORM type serializer that stores Gson JsonObject fields, such as TileInfo.data, as JSON text in a
 * String column and parses them back on load. Each parse's duration in milliseconds is logged, and
 * null maps to null both ways.
 */
package com.pelvatix.persona.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvatix.activeandroid.serializer.TypeSerializer;
import com.pelvatix.activeandroid.util.Log;

public final class JsonObjectSerializer extends TypeSerializer {

    @Override
    public Class<?> getDeserializedType() {
        return JsonObject.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @Override
	public String serialize(Object data) {
        return data == null ? null : ((JsonObject) data).toString();
    }

    @Override
	public JsonObject deserialize(Object data) {
        JsonObject object  = null;
        if(data != null) {
            long start = System.currentTimeMillis();
        	 // The stored text must be a JSON object; an array or primitive makes getAsJsonObject
        	 // throw IllegalStateException.
        	 object = new JsonParser().parse((String) data).getAsJsonObject();
        	 Log.i("ORM", "Json object deserialize : " + (System.currentTimeMillis() - start));
        }
        return object;
    }
}
