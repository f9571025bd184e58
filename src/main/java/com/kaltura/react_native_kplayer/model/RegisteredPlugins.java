package com.kaltura.react_native_kplayer.model;

import com.google.gson.JsonObject;

// contains the registered plugins
public class RegisteredPlugins {
    /**
     * Each entry is an untyped JsonObject, so its field names are not checked here.
     */
    public JsonObject ima; // Client-side ads
    public JsonObject youbora; // Youbora plugin
    public JsonObject kava; // Kaltura Analytics
    public JsonObject ottAnalytics; // OTT Analytics
    public JsonObject zenmetor;
    public JsonObject imadai;
}
