/*
 * Hosts the React Native root component and decides, for each key press and release, whether it
 * goes to JavaScript, to native handling, or to both. On TV devices, digit and channel keys are
 * caught in dispatchKeyEvent and sent only to JavaScript. Other keys reach onKeyDown and onKeyUp.
 * There, the vertical and horizontal flags and a list of key codes set from outside pick keys that
 * go to JavaScript and are reported as consumed, even though the Activity's default handling still
 * runs. Launcher or home intents that reach the running activity become a synthetic menu key
 * release for JavaScript.
 */
package rs.quasaro.tv;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;
import com.dalnerex.library.utils.KeyEventUtils;

import java.util.ArrayList;
import java.util.Set;

public class MainActivity extends ReactActivity {
    /**
     * When either flag is false, up/down or left/right keys take the
     * sendKeyDownEvent/sendKeyUpEvent path and are always reported consumed; both start true, so
     * by default those keys take the normal path.
     */
    private boolean enableVerticalJSEvents = true;
    private boolean enableHorizontalJSEvents = true;
    /**
     * Set once in onCreate from the UI mode; it gates the TV-only routing of digit and channel
     * keys.
     */
    private boolean isTV = false;
    /**
     * Key codes that take the same always-consumed path as the flagged d-pad keys;
     * setDisabledNativeEventKeys fills it.
     */
    private ArrayList<Integer> disabledNativeEventKeys = new ArrayList();
    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "rntv";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean tablet = getResources().getBoolean(R.bool.isTablet);

        // UI_MODE_TYPE_MASK keeps only the device-type bits of uiMode, so night-mode bits cannot
        // affect the television test.
        isTV = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;

        // Tablets are forced to landscape and other non-TV devices to portrait; TVs keep the
        // orientation the system gives.
        if (tablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else if (!isTV) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Passing null instead of savedInstanceState means saved instance state is never restored
        // when the activity is recreated.
        super.onCreate(null);
    }

    public void enableJsVerticalKeyEvent() {
        // Sets the flag to false, which sends up/down keys down the always-consumed path;
        // disableJsVerticalKeyEvent sets it back to true.
        this.enableVerticalJSEvents  = false;
    }
    public void disableJsVerticalKeyEvent() {
        this.enableVerticalJSEvents  = true;
    }

    public void enableJsHorizontalKeyEvent() {
        // Same as the vertical pair, but for left/right keys.
        this.enableHorizontalJSEvents  = false;
    }
    public void disableJsHorizontalKeyEvent() {
        this.enableHorizontalJSEvents  = true;
    }

    /**
     * Swaps in a new empty list; call this before setDisabledNativeEventKeys to replace the set
     * rather than add to it.
     */
    public void resetDisabledNativeEventKeys() { this.disabledNativeEventKeys  = new ArrayList(); }

    public void setDisabledNativeEventKeys(ReadableArray disabledNativeEventKeys) {
        // Appends to the current list, so repeated calls accumulate and duplicates are kept;
        // entries that are not numbers are skipped.
        for (int i = 0; i < disabledNativeEventKeys.size(); i++) {

            if (disabledNativeEventKeys.getType(i) == ReadableType.Number) {
                int keyCode = disabledNativeEventKeys.getInt(i);
                this.disabledNativeEventKeys.add(keyCode);
            }
        }
    }

    /**
     * The return value of super.onKeyUp is ignored and the key is always reported as consumed.
     * onKeyUp has already sent a key-up that is not cancelled to JS, so only a cancelled one is sent here.
     */
    private boolean sendKeyUpEvent(int keyCode, KeyEvent event) {
        if ((event.getFlags() & KeyEvent.FLAG_CANCELED) == KeyEvent.FLAG_CANCELED) {
            EventsManager.dispatchKeyEvent(
                    getReactNativeHost().getReactInstanceManager().getCurrentReactContext(),
                    event);
        }
        // super.onKeyUp still runs, so the Activity's default key-up handling takes place; only
        // its result is discarded.
        super.onKeyUp(keyCode, event);
        return true;
    }

    private boolean sendKeyDownEvent(int keyCode, KeyEvent event) {
        // Every key-down that reaches this path is sent to JavaScript once, before default
        // handling runs.
        EventsManager.dispatchKeyEvent(
                getReactNativeHost().getReactInstanceManager().getCurrentReactContext(),
                event);
        super.onKeyDown(keyCode, event);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Every key release that is not cancelled goes to JavaScript before any routing, so the
        // branches below deal with native handling and cancelled releases.
        if ((event.getFlags() & KeyEvent.FLAG_CANCELED) != KeyEvent.FLAG_CANCELED) {
            EventsManager.dispatchKeyEvent(
                    getReactNativeHost().getReactInstanceManager().getCurrentReactContext(),
                    event);
        }

        // Branch order sets priority: the vertical flag, then the horizontal flag, then the
        // disabled list, then TV digit/channel keys. The first three have the same outcome.
        if(!this.enableVerticalJSEvents && KeyEventUtils.getInstance().isVerticalKeyType(event.getKeyCode())) {
            return sendKeyUpEvent(keyCode, event);
        } else if (!this.enableHorizontalJSEvents && KeyEventUtils.getInstance().isHorizontalKeyType(event.getKeyCode())) {
            return sendKeyUpEvent(keyCode, event);
        } else if (disabledNativeEventKeys.size() > 0 && disabledNativeEventKeys.contains(keyCode)) {
            return sendKeyUpEvent(keyCode, event);
        } else if (isTV && (KeyEventUtils.getInstance().isDigitKeyType(event.getKeyCode()) || KeyEventUtils.getInstance().isChannelKeyType(event.getKeyCode()))) {
            EventsManager.dispatchKeyEvent(
                    getReactNativeHost().getReactInstanceManager().getCurrentReactContext(),
                    event);
            return true;
        } else {
            // Keys outside every group get the Activity's default key-up handling, and its result
            // is returned.
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Runs before the view hierarchy and the key callbacks. On a TV, pressing digit 5 sends
        // two JavaScript events, keyAction 0 on press and 1 on release, and neither reaches
        // focused views or onKeyDown/onKeyUp.
        if(isTV && (KeyEventUtils.getInstance().isDigitKeyType(event.getKeyCode()) || KeyEventUtils.getInstance().isChannelKeyType(event.getKeyCode()))) {
            EventsManager.dispatchKeyEvent(
                    getReactNativeHost().getReactInstanceManager().getCurrentReactContext(),
                    event);
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        if (!this.enableVerticalJSEvents && KeyEventUtils.getInstance().isVerticalKeyType(event.getKeyCode())) {
            return sendKeyDownEvent(keyCode, event);
        } else if (!this.enableHorizontalJSEvents && KeyEventUtils.getInstance().isHorizontalKeyType(event.getKeyCode())) {
            return sendKeyDownEvent(keyCode, event);
        } else if (disabledNativeEventKeys.size() > 0 && disabledNativeEventKeys.contains(keyCode)) {
            return sendKeyDownEvent(keyCode, event);
        } else if(isTV && (KeyEventUtils.getInstance().isDigitKeyType(event.getKeyCode()) || KeyEventUtils.getInstance().isChannelKeyType(event.getKeyCode()))) {
            EventsManager.dispatchKeyEvent(
                getReactNativeHost().getReactInstanceManager().getCurrentReactContext(),
                event);
            return true;
        } else {
            // Default key-downs also go to JavaScript, then native handling decides the return
            // value.
            EventsManager.dispatchKeyEvent(
                getReactNativeHost().getReactInstanceManager().getCurrentReactContext(),
                event);
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Broadcasts the Configuration as a Parcelable extra under "newConfig", with action
        // "onConfigurationChanged", to any receiver registered for that action.
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", config);
        this.sendBroadcast(intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getCategories returns null when the intent has no categories, hence the null check
        // before contains.
        Set<String> categories = intent.getCategories();

        if (Intent.ACTION_MAIN.equals(intent.getAction()) &&
                categories != null &&
                (categories.contains(Intent.CATEGORY_LAUNCHER) || categories.contains(Intent.CATEGORY_HOME) )) {
            // The launcher or home intent reaches JavaScript as a menu key release with
            // isLongPress false; no native key handling takes place.
            EventsManager.dispatchKeyEvent(
                    getReactNativeHost().getReactInstanceManager().getCurrentReactContext(),
                    new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        }
    }

}
