/*
 * Reads Android system properties in two ways. read runs the getprop executable with one key and
 * takes the first line of its output; the four fixed-key getters use it. getSystemProperty calls
 * the hidden android.os.SystemProperties.get through reflection. On failure both log the error and
 * return an empty string instead of throwing.
 */
package com.dalnerex.library.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

@SuppressWarnings({"static-access", "WeakerAccess", "unused"})
public class SystemProperties {

    private static final String TAG = "SystemProperties";

    private static final String RO_OEM_KEY_1 = "ro.oem.key1";
    private static final String SERIAL_NUM = "ro.product.stb.serialnum";
    private static final String SERIAL_NO = "ro.product.serialno";
    private static final String RO_MAC = "ro.mac";
    private static final String GETPROP_EXECUTABLE_PATH = "/system/bin/getprop";


    public static String readRoOemKey1() { return read(RO_OEM_KEY_1); }
    public static String getSerialNum() { return read(SERIAL_NUM); }
    public static String getSerialNo() { return read(SERIAL_NO); }
    public static String getRoMac() { return read(RO_MAC); }

    public static String getSystemProperty(String key) {
        String value = "";
        try {
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method get = systemPropertiesClass.getMethod("get", String.class, String.class);
            // The static get is called with "unknown" as its default, so an unset key returns
            // "unknown", while a reflection failure leaves the value as "". The receiver argument
            // is ignored for a static method.
            value = (String) get.invoke(systemPropertiesClass, key, "unknown");
        } catch (Exception e) {
            Log.e(TAG, "Failed to getSystemProperty " + key, e);
        }
        return value;
    }

    private static String read(String key) {
        String result = "";
        BufferedReader bufferedReader = null;
        Process process = null;
        try {
            ProcessBuilder builder = new ProcessBuilder();
            // Standard error is merged into standard output, so if getprop writes an error
            // message, its first line is returned as the value.
            process = builder.command(GETPROP_EXECUTABLE_PATH, key).redirectErrorStream(true)
                    .start();
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Only the first line is kept. When there is no output, readLine gives null, which
            // becomes "".
            result = bufferedReader.readLine();
            if (result == null) {
                result = "";
            }
            Log.i(TAG, "read System Property: " + key + "=" + result);
        } catch (Exception ex) {
            Log.e(TAG, "Failed to read System Property " + key, ex);
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e) {
                // ignored, the value has already been read
            }
            if (process != null) {
                process.destroy();
            }
        }
        return result;
    }
}
