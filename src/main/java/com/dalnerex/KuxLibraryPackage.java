/*
 * Hands React Native a new KuxLibraryModule and a new NavigationBarModule, both built on the one
 * React context passed in, each time the host asks for native modules; MainApplication's host
 * lists this package.
 */
package com.dalnerex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * Registers "KuxAndroidLibrary" and "NavigationBar" with React Native.
 */
public class KuxLibraryPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new KuxLibraryModule(reactContext),
                new NavigationBarModule(reactContext));
    }
}
