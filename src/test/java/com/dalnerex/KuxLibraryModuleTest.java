/*
 * Drives KuxLibraryModule on a launched MainActivity and checks its results through Robolectric
 * shadows. Fake launcher activities and usage stats feed the installed-apps JSON, heartbeat keys
 * are parsed back, started intents are read from the activity or the application, and process exit
 * is turned into an exception. Callbacks append their argument arrays to lists, and onlySuccess
 * requires no errors and exactly one success.
 */
package com.dalnerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.facebook.react.bridge.Callback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import rs.quasaro.tv.MainActivity;
import rs.quasaro.tv.Start;

/** The KuxAndroidLibrary jobs: heartbeats, installed apps, opening apps and the hard restart. */
@RunWith(RobolectricTestRunner.class)
public class KuxLibraryModuleTest {
    private final List<Object[]> successes = new ArrayList<>();
    private final List<Object[]> errors = new ArrayList<>();
    private final Callback onError = errors::add;
    private final Callback onSuccess = successes::add;
    private Application application;
    private MainActivity activity;
    private KuxLibraryModule library;

    @Before
    public void launch() {
        application = RuntimeEnvironment.getApplication();
        // Launching first puts the module into the React context and provides the activity whose
        // shadow records what openApp starts.
        activity = Start.launch().get();
        library = Start.module("KuxAndroidLibrary");
    }

    private String onlySuccess() {
        assertEquals(0, errors.size());
        assertEquals(1, successes.size());
        // Unlike the identity test's helper, this one leaves the entry in place, so a second call
        // in the same test needs successes cleared first.
        return (String) successes.get(0)[0];
    }

    private void installLaunchable(String packageName, String activityName, String label) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = packageName;
        info.name = activityName;
        // loadLabel returns nonLocalizedLabel, and that becomes the app's name in the JSON.
        info.nonLocalizedLabel = label;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
        packageManager.addOrUpdateActivity(info);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Without the MAIN/LAUNCHER filter, queryIntentActivities would not return the activity,
        // and the app would be missing from the JSON.
        packageManager.addIntentFilterForActivity(new ComponentName(packageName, activityName), launcher);
    }

    @Test
    public void installedAppsCarryTheirLastTimeOfUse() throws Exception {
        installLaunchable("com.example.player", "com.example.player.Main", "Player");
        installLaunchable("com.example.radio", "com.example.radio.Home", "Radio");
        // A time one minute ago, with the stats window opening one minute before that. Only the
        // player gets stats, so radio checks the fallback to 0.
        long lastUsed = System.currentTimeMillis() - 60_000;
        ShadowUsageStatsManager usageStats = shadowOf((UsageStatsManager) application.getSystemService(Context.USAGE_STATS_SERVICE));
        usageStats.addUsageStats(UsageStatsManager.INTERVAL_MONTHLY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.player").setFirstTimeStamp(lastUsed - 60_000)
                .setLastTimeStamp(lastUsed).setLastTimeUsed(lastUsed).build());

        library.getInstalledApps(onError, onSuccess);

        JSONArray apps = new JSONArray(onlySuccess());
        JSONObject player = null;
        JSONObject radio = null;
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            // Apps are found by package name, so the check does not depend on result order or on
            // other entries in the array.
            if (app.getString("packageName").equals("com.example.player")) player = app;
            if (app.getString("packageName").equals("com.example.radio")) radio = app;
        }
        assertEquals("com.example.player.Main", player.getString("activity"));
        assertEquals("Player", player.getString("name"));
        // The single setLastTimeUsed value must come back unchanged.
        assertEquals(lastUsed, player.getLong("lastTimeOfUse"));
        assertEquals("Radio", radio.getString("name"));
        assertEquals(0, radio.getLong("lastTimeOfUse"));
    }

    @Test
    public void heartbeatsCarryTheirKeys() throws Exception {
        library.getLowFrequencyHeartbeatData(onError, onSuccess);
        JSONObject low = new JSONObject(onlySuccess());
        // These three are exact values of this setup. The remaining keys are only checked for
        // presence, since their values depend on the environment.
        assertEquals("STB-0042-7781", low.getString("serialNumber"));
        assertEquals("OEMKEY-5F3A91", low.getString("oemKey"));
        assertEquals("2.17.2", low.getString("appVersion"));
        for (String key : new String[] {"model", "manufacturer", "osVersion", "appVersionCode"}) {
            assertTrue(key, low.has(key));
        }

        // Needed because onlySuccess reads the entry but does not remove it, so the low-frequency
        // result would still be counted.
        successes.clear();
        library.getHighFrequencyHeartbeatData(onError, onSuccess);
        JSONObject high = new JSONObject(onlySuccess());
        for (String key : new String[] {"timestamp", "uptime", "availableMemory", "totalMemory"}) {
            assertTrue(key, high.has(key));
        }
    }

    @Test
    public void openAppStartsTheComponentAsANewTask() {
        library.openApp("com.example.player", "com.example.player.Main");
        // The intent is recorded on the activity, so openApp starts the app through the current
        // activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.player", "com.example.player.Main"), started.getComponent());
        // NEW_TASK must be set, and other flags may be set too. openApp attaches no data URI.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(started.getData());

        library.openAppDeepLink("com.example.player", "com.example.player.Main", "player://channel/7");
        // The deep-link variant starts the same kind of intent, with the link parsed into its
        // data.
        assertEquals(Uri.parse("player://channel/7"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void openAppOfAMissingAppIsOnlyLoggedButTheDeepLinkThrows() {
        // Makes the shadow application throw ActivityNotFoundException when a started intent
        // resolves to no activity.
        shadowOf(application).checkActivities(true);

        // Must return normally even though the app is missing; any exception here fails the test.
        library.openApp("com.example.missing", "com.example.missing.Main");
        try {
            library.openAppDeepLink("com.example.missing", "com.example.missing.Main", "missing://x");
            fail("the deep link's failure reaches the bridge");
        } catch (ActivityNotFoundException expected) {
            // as the module's comment says, openAppDeepLink has no catch
        }
    }

    @Test
    public void hardAppRestartStartsTheLaunchActivityInAClearedTaskThenExits() {
        // checkPermission has an empty body, so every other check passes and only checkExit
        // throws. This turns the module's exit into a SecurityException that carries the exit
        // status.
        SecurityManager exitTrap = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {}

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(exitTrap);
        try {
            library.hardAppRestart();
            fail("the process was not ended");
        } catch (SecurityException expected) {
            // Status 0 is the expected exit status.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Cleared in finally so that later tests and the runner can exit normally.
            System.setSecurityManager(null);
        }

        // The intent is started on the application rather than the activity, and it targets the
        // launch activity MainActivity.
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        int restartFlags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The mask checks that both flags are set and ignores any others, so flags with an extra
        // bit still pass.
        assertEquals(restartFlags, started.getFlags() & restartFlags);
    }
}
