/* Stand-in for React Native (the engine that runs the app's JS), which cannot run on the JVM: see README. */
package com.facebook.react.modules.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceEventManagerModule {

    /** Hands each event to the JS side; here that side keeps them, in order, for the start and the tests. */
    public static class RCTDeviceEventEmitter {
        private final List<Map.Entry<String, Object>> emitted = new ArrayList<>();

        public void emit(String eventName, Object data) {
            emitted.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
        }

        public List<Map.Entry<String, Object>> getEmitted() {
            return emitted;
        }
    }
}
