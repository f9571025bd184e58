/*
 * Copies a UsageStats entry's package name and last-used time into a new LastTimeOfUseData.
 */
package com.dalnerex.library.apps.lasttimeofuse;

import android.app.usage.UsageStats;

public final class UsageStatusToTimeOfUseDataMapper {
    public static LastTimeOfUseData map(final UsageStats usageStats) {
        return new LastTimeOfUseData(usageStats.getPackageName(), usageStats.getLastTimeUsed());
    }
}
