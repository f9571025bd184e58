/* Stand-in for React Native (the engine that runs the app's JS), which cannot run on the JVM: see README. */
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

/** An array as it comes from JS: numbers, strings, booleans, maps, arrays and nulls. */
public class ReadableArray {
    private final Object[] values;

    public ReadableArray(Object... values) {
        this.values = values;
    }

    public int size() {
        return values.length;
    }

    public ReadableType getType(int index) {
        Object value = values[index];
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Number) {
            return ReadableType.Number;
        } else if (value instanceof Map) {
            return ReadableType.Map;
        } else if (value instanceof List || value instanceof ReadableArray) {
            return ReadableType.Array;
        }
        return ReadableType.String;
    }

    public int getInt(int index) {
        return ((Number) values[index]).intValue();
    }
}
