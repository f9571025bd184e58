/*
 * main passes its arguments to start through the keys system property and runs this class with
 * JUnitCore, so the Robolectric runner sets up the Android environment before start reads them.
 * launch, reactContext, module and emitted reach the React context through the application's host,
 * and both start and the tests use them.
 */
package rs.quasaro.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

/**
 * The app's start on Robolectric, the Android host here (README): Android makes MainApplication
 * from the manifest and launches MainActivity; the remote keys named on the command line are then
 * pressed, down and up, and every event that reached JS is printed. Run by the README's start
 * command, not by the test run; the tests use its launch and lookups too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // A system property carries the names because the runner, not main, creates the test
        // instance. The names are joined with spaces here and split again in start.
        System.setProperty("keys", String.join(" ", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with status 1 when any test fails; the traces have already gone to stderr.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Launches MainActivity from the launcher: created, started and resumed. */
    public static ActivityController<MainActivity> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        // Creating the activity is what starts the React context, so module and emitted work only
        // after a launch.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    public static ReactContext reactContext() {
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
    }

    @SuppressWarnings("unchecked")
    public static <T extends NativeModule> T module(String name) {
        // The cast is unchecked, so a wrong T fails with ClassCastException where the caller
        // assigns the result.
        return (T) reactContext().getNativeModule(name);
    }

    /** The events that reached JS, in order. */
    public static List<Map.Entry<String, Object>> emitted() {
        // Tests compare its size before and after an action to count new emissions.
        return reactContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).getEmitted();
    }

    @Test
    public void start() {
        // An optional qualifiers property, e.g. television, is applied before the launch, so
        // orientation and key handling follow that device.
        String qualifiers = System.getProperty("qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        MainActivity activity = launch().get();
        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("modules: " + module("KuxAndroidLibrary").getClass().getName()
                + ", " + module("NavigationBar").getClass().getName());
        int orientation = activity.getRequestedOrientation();
        System.out.println("requested orientation: "
                + (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape"
                : orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait" : "unspecified (" + orientation + ")"));

        int printed = 0;
        // Splits on spaces or commas. Trimming first avoids a leading empty name, and the single
        // empty string produced when no keys are given is skipped below.
        for (String name : System.getProperty("keys", "").trim().split("[\\s,]+")) {
            if (name.isEmpty()) {
                continue;
            }
            // Names are case-insensitive: dpad_up becomes KEYCODE_DPAD_UP.
            int keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase());
            // Names that keyCodeFromString does not know give KEYCODE_UNKNOWN, and they are
            // reported and skipped.
            if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
                System.out.println("unknown key: " + name);
                continue;
            }
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                boolean consumed = activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
                // Runs the posted main-looper work so that the events it emits are there before
                // printing.
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println(name + (action == KeyEvent.ACTION_DOWN ? " down" : " up")
                        + (consumed ? ", consumed" : ", passed on"));
                List<Map.Entry<String, Object>> events = emitted();
                // printed carries over between dispatches, so each emission is printed once, under
                // the action after which it first appeared.
                for (; printed < events.size(); printed++) {
                    System.out.println("  to JS: " + events.get(printed).getKey() + " " + events.get(printed).getValue());
                }
            }
        }
    }
}
