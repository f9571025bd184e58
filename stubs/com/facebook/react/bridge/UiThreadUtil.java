/* Stand-in for React Native (the engine that runs the app's JS), which cannot run on the JVM: see README. */
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public class UiThreadUtil {
    private static Handler uiThreadHandler;

    /** Posts the work to the main thread's queue. */
    public static void runOnUiThread(Runnable runnable) {
        if (uiThreadHandler == null) {
            uiThreadHandler = new Handler(Looper.getMainLooper());
        }
        uiThreadHandler.post(runnable);
    }
}
