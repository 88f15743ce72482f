// Stand-in for Firebase Realtime Database (README): the value stored at a path, or null.
package com.google.firebase.database;

import com.google.gson.JsonElement;

public class DataSnapshot {

    private final JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value;
    }

    public Object getValue() {
        return getValue(Object.class);
    }

    /**
     * A new object of the given class with the stored values, or null when nothing is stored.
     */
    public <T> T getValue(Class<T> valueType) {
        return value == null ? null : FirebaseDatabase.GSON.fromJson(value, valueType);
    }
}
