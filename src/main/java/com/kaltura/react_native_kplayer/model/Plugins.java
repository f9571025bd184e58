package com.kaltura.react_native_kplayer.model;

import com.kaltura.playkit.plugins.ott.PhoenixAnalyticsConfig;
import com.kaltura.playkit.plugins.youbora.pluginconfig.YouboraConfig;

// contains the configuration for initialization of several known plugins
public class Plugins {
    /**
     * These are typed config objects, unlike RegisteredPlugins, which keeps each plugin's settings
     * as raw JSON.
     */
    public WrapperIMAConfig ima; // Config for client-side ads (IMA)
    public YouboraConfig youbora; // Config for Youbora plugin
    public PhoenixAnalyticsConfig ottAnalytics; // Config for OTT Analytics plugin
}
