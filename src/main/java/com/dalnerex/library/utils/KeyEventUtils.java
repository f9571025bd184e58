/*
 * Sorts Android key codes into four groups (vertical d-pad, horizontal d-pad, digits and channel
 * keys) through one shared instance that is created on first use. The constructor fills each group
 * once with boxed Integer codes. Each query takes an int key code, which autoboxes to Integer, so
 * contains compares codes by value.
 */
package com.dalnerex.library.utils;

import android.os.Build;
import android.view.KeyEvent;

import java.io.Serializable;
import java.util.ArrayList;

public class KeyEventUtils {
    private static KeyEventUtils instance;
    /**
     * On API 24 (N) and above this holds the four diagonal d-pad codes, then the horizontal and
     * vertical lists themselves as elements, so an int code never matches those two entries.
     */
    private final ArrayList<Serializable> keyList = new ArrayList();
    private final ArrayList<Serializable> verticalKeyList = new ArrayList<>();
    private final ArrayList<Serializable> horizontalKeyList = new ArrayList<>();
    private final ArrayList<Serializable> digitKeyList = new ArrayList<>();
    private final ArrayList<Serializable> channelKeyList = new ArrayList<>();

    private KeyEventUtils() {
        verticalKeyList.add(KeyEvent.KEYCODE_DPAD_UP);
        verticalKeyList.add(KeyEvent.KEYCODE_DPAD_DOWN);

        horizontalKeyList.add(KeyEvent.KEYCODE_DPAD_LEFT);
        horizontalKeyList.add(KeyEvent.KEYCODE_DPAD_RIGHT);

        // Diagonal d-pad codes exist only from API level 24, so older devices get just the two
        // nested lists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            keyList.add(KeyEvent.KEYCODE_DPAD_DOWN_RIGHT);
            keyList.add(KeyEvent.KEYCODE_DPAD_DOWN_LEFT);
            keyList.add(KeyEvent.KEYCODE_DPAD_UP_LEFT);
            keyList.add(KeyEvent.KEYCODE_DPAD_UP_RIGHT);
        }

        initDigitKeyList();

        channelKeyList.add(KeyEvent.KEYCODE_CHANNEL_UP);
        channelKeyList.add(KeyEvent.KEYCODE_CHANNEL_DOWN);

        keyList.add(horizontalKeyList);
        keyList.add(verticalKeyList);
    }

    private void initDigitKeyList() {
        digitKeyList.add(KeyEvent.KEYCODE_0);
        digitKeyList.add(KeyEvent.KEYCODE_1);
        digitKeyList.add(KeyEvent.KEYCODE_2);
        digitKeyList.add(KeyEvent.KEYCODE_3);
        digitKeyList.add(KeyEvent.KEYCODE_4);
        digitKeyList.add(KeyEvent.KEYCODE_5);
        digitKeyList.add(KeyEvent.KEYCODE_6);
        digitKeyList.add(KeyEvent.KEYCODE_7);
        digitKeyList.add(KeyEvent.KEYCODE_8);
        digitKeyList.add(KeyEvent.KEYCODE_9);
        // KEYCODE_11 and KEYCODE_12 count as digits along with 0 through 9, giving twelve entries.
        digitKeyList.add(KeyEvent.KEYCODE_11);
        digitKeyList.add(KeyEvent.KEYCODE_12);
    }

    public static KeyEventUtils getInstance() {
        // The first call builds the instance and fills every list; later calls return the same
        // object.
        if (instance == null) instance = new KeyEventUtils();
        return instance;
    }

    public boolean isHandleSuper(int keyCode) {
        // True for the four single-direction d-pad codes and BACK; for example DPAD_LEFT and BACK
        // give true, while a diagonal code or ENTER gives false.
        return horizontalKeyList.contains(keyCode) || verticalKeyList.contains(keyCode) || keyCode == KeyEvent.KEYCODE_BACK;
    }

    /**
     * The result is a boxed Boolean that unboxes in conditions; the other three queries work the
     * same way.
     */
    public Boolean isVerticalKeyType(int keyType) {
        return verticalKeyList.contains(keyType);
    }

    public Boolean isHorizontalKeyType(int keyType) {
        return horizontalKeyList.contains(keyType);
    }

    public Boolean isDigitKeyType(int keyType) { return digitKeyList.contains(keyType); }

    public Boolean isChannelKeyType(int keyType) { return channelKeyList.contains(keyType); }
}
