/*
 * Answers which apps the launcher can start. It asks the package manager for every activity that
 * handles MAIN with the LAUNCHER category, reads usage times once, and joins the two by package
 * name into a JSON string. A single lazily made instance serves every caller, and it holds no
 * other state.
 */
package com.dalnerex.library.apps.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.dalnerex.library.apps.lasttimeofuse.LastTimeOfUseData;
import com.dalnerex.library.apps.lasttimeofuse.LastTimeOfUseManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Lists the launchable apps, each with its launch activity, label and last time of use.
 */
public final class InstalledMobileAppsImpl {
    private static InstalledMobileAppsImpl instance;

    private InstalledMobileAppsImpl() {}

    /**
     * Makes the instance on the first call and returns that same object on every later call.
     */
    public static InstalledMobileAppsImpl instance() {
        if (instance == null) instance = new InstalledMobileAppsImpl();
        return instance;
    }

    /**
     * A JSON array with one object for each activity that answers MAIN/LAUNCHER; lastTimeOfUse is
     * 0 for a package that has no usage stats.
     */
    public String getInstalledMobileAppsJson(Context context) throws JSONException {
        final PackageManager packageManager = context.getPackageManager();
        final Intent launcherIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Flags 0 asks for no extra matching. The result has one entry per matching activity, so a
        // package with two launcher activities yields two objects with the same packageName.
        final List<ResolveInfo> launchables = packageManager.queryIntentActivities(launcherIntent, 0);
        // Read once before the loop and then searched for each package, instead of querying usage
        // stats once per app.
        final List<LastTimeOfUseData> lastTimeOfUseList = LastTimeOfUseManager.lastTimeOfUseList(context);

        final JSONArray apps = new JSONArray();
        for (final ResolveInfo resolveInfo : launchables) {
            final String packageName = resolveInfo.activityInfo.packageName;
            final JSONObject app = new JSONObject();
            app.put("packageName", packageName);
            app.put("activity", resolveInfo.activityInfo.name);
            // loadLabel gives a CharSequence, and String.valueOf turns it into a plain String for
            // the JSON.
            app.put("name", String.valueOf(resolveInfo.loadLabel(packageManager)));
            app.put("lastTimeOfUse", LastTimeOfUseManager.getLastTimeOfUseByPackageName(lastTimeOfUseList, packageName));
            apps.put(app);
        }
        return apps.toString();
    }
}
