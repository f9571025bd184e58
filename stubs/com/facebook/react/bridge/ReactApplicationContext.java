/* Stand-in for React Native (the engine that runs the app's JS), which cannot run on the JVM: see README. */
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context);
    }
}
