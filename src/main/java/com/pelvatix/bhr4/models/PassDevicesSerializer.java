/*
 * Stores a pass's device list (Pass.devices, the MAC addresses the pass admits or blocks) in a
 * string column by writing the String[] as JSON with Gson and parsing it back on read, so
 * LimboManager can leave out the devices a stored pass already covers; null passes through
 * unchanged both ways.
 */
package com.pelvatix.bhr4.models;

import com.google.gson.Gson;
import com.pelvatix.activeandroid.serializer.TypeSerializer;

public class PassDevicesSerializer extends TypeSerializer {

    Gson gson = new Gson();

    @Override
    public Class<?> getDeserializedType() {
        return String[].class;
    }

    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @Override
    public String serialize(Object data) {
        return data == null ? null : gson.toJson((String[]) data);
    }

    @Override
    public String[] deserialize(Object data) {
        return data == null ? null : gson.fromJson((String) data, String[].class);
    }
}
