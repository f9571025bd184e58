/*
 * Lets JavaScript show or hide the system navigation bar of the current activity. The change runs
 * on the UI thread, and a promise settles once it is applied or skipped.
 */
package com.dalnerex;

import android.view.View;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.uimanager.IllegalViewOperationException;

public class NavigationBarModule extends ReactContextBaseJavaModule {
    public static final String REACT_CLASS = "NavigationBar";
    /**
     * Hides the navigation bar while keeping the layout stable; with immersive sticky, a swipe
     * shows the bar only briefly before it hides again.
     */
    private static final int UI_FLAG_HIDE_NAV_BAR = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public NavigationBarModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        // The name JavaScript uses to find this module.
        return REACT_CLASS;
    }

    @ReactMethod
    public void setNavigationVisibility(final boolean visible, final Promise promise) {
        try {
            // View changes must happen on the UI thread, so the work is posted there and the
            // promise settles inside the runnable.
            UiThreadUtil.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // With no activity attached, nothing changes, but the promise still resolves.
                        if (getCurrentActivity() != null) {
                            View decorView = getCurrentActivity().getWindow().getDecorView();
                            if (!visible) {
                                decorView.setSystemUiVisibility(UI_FLAG_HIDE_NAV_BAR);
                            } else {
                                // View.VISIBLE is 0, so this clears every system UI flag,
                                // including all four set by UI_FLAG_HIDE_NAV_BAR.
                                decorView.setSystemUiVisibility(View.VISIBLE);
                            }
                        }
                        promise.resolve(null);
                    }
                }
            );
        } catch (IllegalViewOperationException e) {
            // Rejects with the code error if posting the work throws this exception.
            promise.reject("error", e);
        }
    }
}
