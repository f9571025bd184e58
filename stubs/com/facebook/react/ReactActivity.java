/* Stand-in for React Native (the engine that runs the app's JS), which cannot run on the JVM: see README. */
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/** Makes the ReactContext on create; the activity is its current activity while resumed. */
public abstract class ReactActivity extends Activity {

    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getReactNativeHost().getReactInstanceManager().createReactContextInBackground();
        Log.i("ReactActivity", "Running application " + getMainComponentName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactNativeHost().getReactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getReactNativeHost().getReactInstanceManager().onHostPause();
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) getApplication()).getReactNativeHost();
    }
}
