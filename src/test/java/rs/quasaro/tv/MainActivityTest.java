/*
 * Exercises MainActivity on Robolectric. It covers the orientation chosen from the device
 * qualifiers, key events forwarded to JS as KeyEvent emissions, and which keys the activity
 * consumes by default, on a TV and after module calls. It also covers launcher relaunches,
 * configuration broadcasts and the navigation bar module. Emissions are read through
 * Start.emitted, and a key counts as consumed when dispatchKeyEvent returns true.
 */
package rs.quasaro.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.dalnerex.KuxLibraryModule;
import com.dalnerex.NavigationBarModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds a plain event with no repeat count or flags and returns dispatchKeyEvent's result,
     * where true means the activity kept the key from the framework.
     */
    private static boolean press(MainActivity activity, int action, int keyCode) {
        return activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    private static WritableMap lastKeyEvent() {
        List<Map.Entry<String, Object>> events = Start.emitted();
        // The newest emission must be a KeyEvent, so a check made right after a dispatch reads
        // that dispatch's event.
        Map.Entry<String, Object> last = events.get(events.size() - 1);
        assertEquals("KeyEvent", last.getKey());
        return (WritableMap) last.getValue();
    }

    @Test
    public void phoneStartsInPortraitWithBothModulesRegistered() {
        MainActivity activity = Start.launch().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // Under the default qualifiers the activity asks for portrait; sw600dp gives landscape and
        // television leaves it unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(Start.module("KuxAndroidLibrary") instanceof KuxLibraryModule);
        assertTrue(Start.module("NavigationBar") instanceof NavigationBarModule);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletStartsInLandscape() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, Start.launch().get().getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "television")
    public void tvKeepsItsOrientation() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, Start.launch().get().getRequestedOrientation());
    }

    @Test
    public void keyReachesJsWithCodeActionAndLongPress() {
        MainActivity activity = Start.launch().get();

        // The long constructor sets repeat count 1 and FLAG_LONG_PRESS, which isLongPress reads,
        // so the emitted map carries true.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        WritableMap down = lastKeyEvent();
        assertEquals(KeyEvent.KEYCODE_DPAD_DOWN, down.get("keyCode"));
        assertEquals(KeyEvent.ACTION_DOWN, down.get("keyAction"));
        assertEquals(true, down.get("isLongPress"));

        press(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(KeyEvent.ACTION_UP, lastKeyEvent().get("keyAction"));
        // The plain up event has no long-press flag, so false is sent.
        assertEquals(false, lastKeyEvent().get("isLongPress"));
    }

    @Test
    public void jsTakesArrowsOverAndGivesThemBack() {
        MainActivity activity = Start.launch().get();
        KuxLibraryModule library = Start.module("KuxAndroidLibrary");

        // By default the vertical arrows pass to the framework. Enabling the vertical mode hands
        // up and down to JS for both actions, while left stays with the framework.
        assertFalse(press(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        library.enableJsVerticalKeyEvent();
        assertTrue(press(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(press(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        assertFalse(press(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        library.disableJsVerticalKeyEvent();
        assertFalse(press(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));

        library.enableJsHorizontalKeyEvent();
        assertTrue(press(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertFalse(press(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        library.disableJsHorizontalKeyEvent();
        // Turning the horizontal mode off restores the default for left and right.
        assertFalse(press(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    @Test
    public void disabledNativeEventKeysAreKeptFromTheFramework() {
        MainActivity activity = Start.launch().get();
        KuxLibraryModule library = Start.module("KuxAndroidLibrary");

        // INFO stays consumed after the second call, so a call adds keys rather than replacing the
        // earlier ones.
        library.setDisabledNativeEventKeys(new ReadableArray(KeyEvent.KEYCODE_INFO, "guide"));
        library.setDisabledNativeEventKeys(new ReadableArray(KeyEvent.KEYCODE_GUIDE));
        int before = Start.emitted().size();
        assertTrue(press(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO));
        assertTrue(press(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE));
        assertTrue(press(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_GUIDE));
        // Consumed keys still reach JS: each of the three dispatches adds exactly one emission.
        assertEquals(before + 3, Start.emitted().size());

        library.resetDisabledNativeEventKeys();
        // After the reset both keys pass to the framework again.
        assertFalse(press(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO));
        assertFalse(press(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GUIDE));
    }

    @Test
    @Config(qualifiers = "television")
    public void tvConsumesDigitAndChannelKeysAndSendsThemOncePerAction() {
        MainActivity activity = Start.launch().get();

        // A digit, KEYCODE_11 and a channel key, each checked with its own starting count.
        int[] keys = {KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_11, KeyEvent.KEYCODE_CHANNEL_UP};
        for (int keyCode : keys) {
            int before = Start.emitted().size();
            assertTrue(press(activity, KeyEvent.ACTION_DOWN, keyCode));
            assertTrue(press(activity, KeyEvent.ACTION_UP, keyCode));
            // A down-up pair gives exactly two emissions, one per action, so no key is sent twice.
            assertEquals(before + 2, Start.emitted().size());
            assertEquals(keyCode, lastKeyEvent().get("keyCode"));
        }
    }

    @Test
    public void phonePassesDigitKeysOn() {
        // Without the television qualifier the same digit is passed on to the framework.
        assertFalse(press(Start.launch().get(), KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
    }

    @Test
    public void relaunchFromTheLauncherReachesJsAsMenuKeyUp() {
        ActivityController<MainActivity> controller = Start.launch();
        int before = Start.emitted().size();

        // A relaunch intent without the LAUNCHER category emits nothing.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(before, Start.emitted().size());

        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // With the category, exactly one event is sent, a MENU key up, so JS sees the relaunch as
        // that key.
        assertEquals(before + 1, Start.emitted().size());
        assertEquals(KeyEvent.KEYCODE_MENU, lastKeyEvent().get("keyCode"));
        assertEquals(KeyEvent.ACTION_UP, lastKeyEvent().get("keyAction"));
    }

    @Test
    public void configurationChangeIsBroadcast() {
        ActivityController<MainActivity> controller = Start.launch();
        // A copy of the current configuration with only the orientation changed to landscape.
        Configuration config = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;

        controller.configurationChange(config);

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertEquals("onConfigurationChanged", broadcast.getAction());
        // The configuration travels as the newConfig extra, and its orientation arrives intact.
        Configuration sent = broadcast.getParcelableExtra("newConfig");
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, sent.orientation);
    }

    @Test
    public void navigationBarHidesAndShows() {
        MainActivity activity = Start.launch().get();
        NavigationBarModule navigationBar = Start.module("NavigationBar");
        // Counts resolve calls, and any reject fails the test with its code.
        int[] resolved = {0};
        Promise promise = new Promise() {
            @Override
            public void resolve(Object value) { resolved[0]++; }

            @Override
            public void reject(String code, Throwable throwable) { throw new AssertionError(code); }
        };
        View decorView = activity.getWindow().getDecorView();

        navigationBar.setNavigationVisibility(false, promise);
        // The flags are read only after the work posted to the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        // The hidden state is checked as this exact flag value.
        assertEquals(4866, decorView.getSystemUiVisibility());

        navigationBar.setNavigationVisibility(true, promise);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, decorView.getSystemUiVisibility());
        // Each of the two calls resolves the promise once.
        assertEquals(2, resolved[0]);
    }
}
