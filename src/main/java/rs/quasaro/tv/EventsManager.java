/*
 * Forwards Android key events to the JavaScript side of a React Native app as "KeyEvent" device
 * events that carry the key code, the action and whether the press is long.
 */
package rs.quasaro.tv;

import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class EventsManager {
    private static final String TAG = "EventsManager";

    private static void sendEvent(ReactContext reactContext,
                                  String eventName,
                                  @Nullable WritableMap params) {
        // With no current React context the event is dropped, and only a warning is logged.
        if (reactContext != null) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        } else {
            Log.w(TAG, "Event not emitted to javascript, sendEvent reactContext is null.");
        }
    }

    public static void dispatchKeyEvent(ReactContext reactContext, KeyEvent key) {
        WritableMap params = Arguments.createMap();
        // JavaScript receives a map of keyCode, keyAction and isLongPress; keyAction is
        // KeyEvent.ACTION_DOWN (0) for a press and ACTION_UP (1) for a release.
        params.putInt("keyCode", key.getKeyCode());
        params.putInt("keyAction", key.getAction());
        params.putBoolean("isLongPress", key.isLongPress());
        sendEvent(reactContext, "KeyEvent", params);
    }
}
