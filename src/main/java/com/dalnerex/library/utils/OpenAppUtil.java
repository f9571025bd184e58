/*
 * Launches a named activity of another package as a launcher-style main intent in a new task, with
 * an optional data URI. Both entry points build the intent through one shared helper.
 */
package com.dalnerex.library.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

public final class OpenAppUtil {

    private OpenAppUtil() {}

    public static void openApp(Activity activity, String packageName,
                               String activityName) {
        Intent intent = intentFrom(packageName, activityName);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    public static void openApp(Activity activity, String packageName,
                               String activityName, String data) {
        Intent intent = intentFrom(packageName, activityName);
        if (intent != null) {
            // The string is parsed into a Uri and set on the intent before launch, so the target
            // activity reads it with getData.
            intent.setData(Uri.parse(data));
            activity.startActivity(intent);
        }
    }

    private static Intent intentFrom(String packageName, String activityName) {
        // makeMainActivity sets ACTION_MAIN and CATEGORY_LAUNCHER on an explicit component, and
        // NEW_TASK starts the target in its own task. If no such activity exists, startActivity
        // throws ActivityNotFoundException, which neither caller catches.
        return Intent.makeMainActivity(new ComponentName(packageName, activityName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

}
