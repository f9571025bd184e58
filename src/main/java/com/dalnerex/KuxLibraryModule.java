/*
 * Exposes device facts and app controls to React Native JavaScript. Most query methods report
 * through the success callback, send null when a value is empty, and pass an exception's message
 * to the error callback. Values come from system properties, the eth0 network interface, its sysfs
 * address file, and helper classes for heartbeat data and installed apps. Other methods start
 * activities, restart the process, or forward key-event settings to the current activity, which
 * must be a MainActivity for those calls to work.
 */
package com.dalnerex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.dalnerex.library.apps.impl.InstalledMobileAppsImpl;
import com.dalnerex.library.heartbeat.HeartbeatDataHelper;
import com.dalnerex.library.utils.OpenAppUtil;
import com.dalnerex.library.utils.SystemProperties;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import rs.quasaro.tv.MainActivity;

public class KuxLibraryModule extends ReactContextBaseJavaModule {
    private static final String TAG = "KuxAndroidLibrary";

    /**
     * The application context handed to the helper calls below; set once in the constructor.
     */
    private ReactApplicationContext context;

    public KuxLibraryModule(ReactApplicationContext context) {
        super(context);
        this.context = context;
    }

    private ReactApplicationContext getContext() {
        return context;
    }

    @ReactMethod
    public void getLowFrequencyHeartbeatData(
            Callback errorCallback, Callback successCallback
    ) {
        // Only successCallback is used here; the helper's result is sent as its string form.
        successCallback.invoke(
                HeartbeatDataHelper.getLowFrequencyHeartbeat(getContext()).toString()
        );
    }

    @ReactMethod
    public void getHighFrequencyHeartbeatData(
        Callback errorCallback, Callback successCallback
    ) {
        successCallback.invoke(
            HeartbeatDataHelper.getHighFrequencyHeartbeat(getContext()).toString()
        );
    }

    @ReactMethod
    public void getSerialNumber(Callback errorCallback, Callback successCallback) {
        try {
            String serialno = SystemProperties.getSerialNo();

            // An empty serial is sent to JavaScript as null rather than as an empty string; any
            // exception goes to errorCallback with its message.
            if (serialno.length() > 0) {
                successCallback.invoke(serialno);
            } else {
                successCallback.invoke(null);
            }
        } catch (Exception e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public void getMacAddressLan(Callback errorCallback, Callback successCallback) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            String macAddress = null;

            for (NetworkInterface intf : interfaces) {
                // Only the interface named eth0, compared case-insensitively, is used; all others
                // are skipped.
                if (!intf.getName().equalsIgnoreCase("eth0")) {
                    continue;
                }

                byte[] mac = intf.getHardwareAddress();
                // With no hardware address the scan stops, and macAddress keeps whatever it held
                // before this interface.
                if (mac == null) {
                    break;
                }

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Each byte becomes two uppercase hex digits and a colon; %X on a byte treats
                    // it as unsigned, so -1 prints as FF. For bytes 0x00, 0x1A, 0x2B the buffer
                    // reads 00:1A:2B: until the trailing colon is removed below.
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                macAddress = buf.toString();
            }

            // Sends null when there is no eth0 interface.
            successCallback.invoke(macAddress);
        } catch (Exception e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public void getEthMac(Callback errorCallback, Callback successCallback) {
        BufferedReader bufferedReader = null;

        try {
            // Reads the first line of the kernel's address file for eth0 and lowercases it; a
            // missing file, or an empty one where readLine returns null, ends in an exception
            // whose message goes to errorCallback.
            bufferedReader = new BufferedReader(new FileReader("/sys/class/net/eth0/address"));
            successCallback.invoke(bufferedReader.readLine().toLowerCase());
        } catch (Exception e) {
            errorCallback.invoke(e.getMessage());
        } finally {
            // Closing in finally releases the reader on both the success and the error path; a
            // failure to close is only printed.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @ReactMethod
    public void getRoMac(Callback errorCallback, Callback successCallback) {
        try {
            String macAddress = SystemProperties.getRoMac();

            // Same rule as the serial number: an empty value is sent as null.
            if (macAddress.length() > 0) {
                successCallback.invoke(macAddress);
            } else {
                successCallback.invoke(null);
            }
        } catch (Exception e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public void getMacFromSystemProperties(Callback errorCallback, Callback successCallback) {
        try {
            String macAddress = SystemProperties.getSystemProperty("ro.mac");

            // Both an empty value and the literal text unknown are reported as null.
            if (macAddress.length() > 0 && !macAddress.equals("unknown")) {
                successCallback.invoke(macAddress);
            } else {
                successCallback.invoke(null);
            }
        } catch (Exception e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public void getIpAddressLan(Callback errorCallback, Callback successCallback) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            String ipAddress = null;

            // Get the first non-empty IPv4 address of eth0
            loop: for (NetworkInterface eth0: interfaces) {
                if (!eth0.getName().equalsIgnoreCase("eth0")) {
                    continue;
                }

                List<InetAddress> inetAddresses = Collections.list(eth0.getInetAddresses());

                for (InetAddress inetAddress : inetAddresses) {
                    // IPv6 addresses are skipped.
                    if (inetAddress instanceof Inet4Address) {
                        String hostAddress = inetAddress.getHostAddress();
                        if (hostAddress.length() > 0) {
                            ipAddress = hostAddress;

                            // The labeled break leaves both loops at once, so no later address or
                            // interface is examined.
                            break loop;
                        }
                    }
                }
            }

            // No eth0, no IPv4 address, or only empty ones all end here as null.
            if (ipAddress == null || ipAddress.length() <= 0) {
                successCallback.invoke(null);
            } else {
                successCallback.invoke(ipAddress);
            }
        } catch (Exception e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public void getInstalledApps(Callback errorCallback, Callback successCallback) {
        try {
            // Passes the helper's JSON result through unchanged, using the stored application
            // context.
            successCallback.invoke(
                    InstalledMobileAppsImpl.instance().getInstalledMobileAppsJson(context));
        } catch (Exception e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    @ReactMethod
    public void openApp(String packageName, String activity) {
        try {
            // The current activity is the launch source; failures are only logged under TAG,
            // because this method has no callback to report them.
            OpenAppUtil.openApp(getContext().getCurrentActivity(), packageName, activity);
        } catch (Exception e) {
            Log.e(TAG, "Failed to open the app: " + packageName, e);
        }
    }

    @ReactMethod
    public void openAppDeepLink(String packageName, String activity, String uri) {
        // Same launch as openApp with a URI added; exceptions are not caught here.
        OpenAppUtil.openApp(getContext().getCurrentActivity(), packageName, activity, uri);
    }

    @ReactMethod
    public void hardAppRestart() {
        Context context = getContext();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = launchIntent.getComponent();
        // makeRestartActivityTask builds an intent that clears the existing task and starts this
        // package's launch component as its new root.
        Intent restartIntent = Intent.makeRestartActivityTask(componentName);
        context.startActivity(restartIntent);
        // The process ends with status 0 right after the restart activity is requested, so nothing
        // from the current JavaScript runtime survives.
        Runtime.getRuntime().exit(0);
    }

    /**
     * Emits a named event with a parameter map to JavaScript listeners through the device event
     * emitter.
     */
    private void sendEvent(ReactContext reactContext,
                           String eventName,
                           WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    /**
     * Like the five key-event methods below it, this casts the current activity to MainActivity
     * and forwards the call, so it throws if no activity is attached or the activity is another
     * class.
     */
    @ReactMethod
    public void enableJsVerticalKeyEvent() {
        ((MainActivity) getCurrentActivity()).enableJsVerticalKeyEvent();
    }

    @ReactMethod
    public void disableJsVerticalKeyEvent() {
        ((MainActivity) getCurrentActivity()).disableJsVerticalKeyEvent();
    }

    @ReactMethod
    public void enableJsHorizontalKeyEvent() {
        ((MainActivity) getCurrentActivity()).enableJsHorizontalKeyEvent();
    }

    @ReactMethod
    public void disableJsHorizontalKeyEvent() {
        ((MainActivity) getCurrentActivity()).disableJsHorizontalKeyEvent();
    }

    /**
     * The key codes array is handed to the activity as received.
     */
    @ReactMethod
    public void setDisabledNativeEventKeys(ReadableArray keyCodes) {
        ((MainActivity) getCurrentActivity()).setDisabledNativeEventKeys(keyCodes);
    }

    @ReactMethod
    public void resetDisabledNativeEventKeys() {
        ((MainActivity) getCurrentActivity()).resetDisabledNativeEventKeys();
    }

    @Override
    public String getName() {
        // JavaScript looks this module up by this name, which matches TAG.
        return "KuxAndroidLibrary";
    }
}
