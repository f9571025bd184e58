/* Stand-in for React Native (the engine that runs the app's JS), which cannot run on the JVM: see README. */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, Throwable throwable);
}
