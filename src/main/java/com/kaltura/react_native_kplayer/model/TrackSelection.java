/*
 * Plain holder for preferred text and audio languages and their track selection modes.
 */
package com.kaltura.react_native_kplayer.model;

import com.kaltura.playkit.PKTrackConfig;

public class TrackSelection {
    public String textLanguage;

    public String audioLanguage;

    public PKTrackConfig.Mode textMode;

    public PKTrackConfig.Mode audioMode;

}
