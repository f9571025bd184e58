/*
 * Holds player network options; both flags default to true, and the buffer duration starts at
 * zero.
 */
package com.kaltura.react_native_kplayer.model;

public class NetworkSettings {
    public boolean autoBuffer;
    public boolean automaticallyWaitsToMinimizeStalling;
    public int preferredForwardBufferDuration;

    public NetworkSettings() {
        autoBuffer = true;
        automaticallyWaitsToMinimizeStalling = true;
    }
}
