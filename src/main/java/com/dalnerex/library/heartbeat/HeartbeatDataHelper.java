/*
 * Builds two JSON snapshots of the device. One holds the serial number, OEM key, build model,
 * maker, OS release and the app's version name and code; the other holds the clock, the time since
 * boot and memory figures. Each builder catches a JSONException, logs it and still returns the
 * object with whatever keys were put before the failure, so callers get a non-null object in every
 * case.
 */
package com.dalnerex.library.heartbeat;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.dalnerex.library.utils.SystemProperties;

import org.json.JSONException;
import org.json.JSONObject;

import rs.quasaro.tv.BuildConfig;

/**
 * Device data for the heartbeats: the low-frequency one what rarely changes, the high-frequency
 * one the state now.
 */
public final class HeartbeatDataHelper {
    private static final String TAG = "HeartbeatDataHelper";

    private HeartbeatDataHelper() {}

    public static JSONObject getLowFrequencyHeartbeat(Context context) {
        final JSONObject heartbeat = new JSONObject();
        try {
            heartbeat.put("serialNumber", SystemProperties.getSerialNum());
            heartbeat.put("oemKey", SystemProperties.readRoOemKey1());
            heartbeat.put("model", Build.MODEL);
            heartbeat.put("manufacturer", Build.MANUFACTURER);
            heartbeat.put("osVersion", Build.VERSION.RELEASE);
            heartbeat.put("appVersion", BuildConfig.VERSION_NAME);
            heartbeat.put("appVersionCode", BuildConfig.VERSION_CODE);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to build the low frequency heartbeat", e);
        }
        return heartbeat;
    }

    public static JSONObject getHighFrequencyHeartbeat(Context context) {
        final JSONObject heartbeat = new JSONObject();
        final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // If getSystemService returns null, getMemoryInfo is skipped and availMem and totalMem
        // keep their zero defaults, so the heartbeat reports 0 for both.
        final ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            activityManager.getMemoryInfo(memoryInfo);
        }
        try {
            // Wall-clock milliseconds since the epoch. Uptime counts milliseconds since boot, deep
            // sleep included, so the two values differ and can't replace each other.
            heartbeat.put("timestamp", System.currentTimeMillis());
            heartbeat.put("uptime", SystemClock.elapsedRealtime());
            heartbeat.put("availableMemory", memoryInfo.availMem);
            heartbeat.put("totalMemory", memoryInfo.totalMem);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to build the high frequency heartbeat", e);
        }
        return heartbeat;
    }
}
