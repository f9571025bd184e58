/*
 * Checks the lookup of a last time of use by package name: a null list and an absent package both
 * give 0, radio gives its one value 100, and from the two player entries, 300 then 900, the lookup
 * returns 900.
 */
package com.dalnerex.library.apps.lasttimeofuse;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class LastTimeOfUseManagerTest {

    @Test
    public void lookupByPackageName() {
        List<LastTimeOfUseData> list = Arrays.asList(
                new LastTimeOfUseData("com.example.player", 300),
                new LastTimeOfUseData("com.example.radio", 100),
                new LastTimeOfUseData("com.example.player", 900));

        assertEquals(0, LastTimeOfUseManager.getLastTimeOfUseByPackageName(null, "com.example.player"));
        assertEquals(0, LastTimeOfUseManager.getLastTimeOfUseByPackageName(list, "com.example.missing"));
        assertEquals(100, LastTimeOfUseManager.getLastTimeOfUseByPackageName(list, "com.example.radio"));
        assertEquals(900, LastTimeOfUseManager.getLastTimeOfUseByPackageName(list, "com.example.player"));
    }
}
