/* Stand-in for React Native (the engine that runs the app's JS), which cannot run on the JVM: see README. */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/** A map handed to JS, its keys in the order they were put. */
public class WritableMap extends LinkedHashMap<String, Object> {

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }
}
