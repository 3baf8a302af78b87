/*
 * Stores a Wifi's Security object in a string column by writing it as JSON with Gson and parsing
 * it back on read; null passes through unchanged both ways.
 */
package com.pelvatix.bhr4.models;

import com.google.gson.Gson;
import com.pelvatix.activeandroid.serializer.TypeSerializer;

public class WifiSecuritySerializer extends TypeSerializer {

    Gson gson = new Gson();

    @Override
    public Class<?> getDeserializedType() {
        return Security.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @Override
    public String serialize(Object data) {
        return data == null ? null : gson.toJson((Security)data);
    }

    @Override
    public Security deserialize(Object data) {
        return data == null ? null : gson.fromJson((String)data, Security.class);
    }
}
