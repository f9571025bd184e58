/*
 * Turns usage statistics from UsageStatsManager into LastTimeOfUseData entries and finds the
 * latest use time for a package in such a list. lastTimeOfUseList queries the service and maps
 * each returned entry in order. getLastTimeOfUseByPackageName then searches the resulting list, or
 * any list the caller passes. The two public methods share no state.
 */
package com.dalnerex.library.apps.lasttimeofuse;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LastTimeOfUseManager {
    public static List<LastTimeOfUseData> lastTimeOfUseList(final Context context) {
        final List<UsageStats> usageStatsList = getUsageStats(context);
        return getUsageStatsMapToLastTimeOfUseData(usageStatsList);
    }

    /**
     * Returns 0 when the list is null or holds no entry for the package. If several entries share
     * one package, the latest of their times is returned.
     */
    public static long getLastTimeOfUseByPackageName(final List<LastTimeOfUseData> appLastTimeOfUseList, final String packageName) {
        // The time given here is irrelevant, because indexOf goes through equals, which compares
        // only package names. The call returns the position of the first entry for the package.
        final int index = appLastTimeOfUseList == null
                ? -1
                : appLastTimeOfUseList.indexOf(new LastTimeOfUseData(packageName, 0));

        long lastTimeOfUse = 0;
        if (index != -1) {
            // The scan starts at the first match, since no earlier entry can share its package.
            // For example, entries with times 5 and 9 for one package yield 9.
            for (final LastTimeOfUseData data : appLastTimeOfUseList.subList(index, appLastTimeOfUseList.size())) {
                if (data.equals(appLastTimeOfUseList.get(index))) {
                    lastTimeOfUse = Math.max(lastTimeOfUse, data.getLastUseTime());
                }
            }
        }

        return lastTimeOfUse;
    }

    /**
     * Queries monthly usage stats for the past year from UsageStatsManager.
     */
    private static List<UsageStats> getUsageStats(final Context context) {
        final UsageStatsManager usageStatsManager =
                (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        List<UsageStats> queryUsage = new ArrayList<>();

        // If the service is unavailable, the empty list stays in place, so mapping produces no
        // entries.
        if (usageStatsManager != null) {
            queryUsage = usageStatsManager.queryUsageStats(
                    UsageStatsManager.INTERVAL_MONTHLY
                    , getYearAgoInMillis()
                    , System.currentTimeMillis()
            );
        }
        return queryUsage;
    }

    private static List<LastTimeOfUseData> getUsageStatsMapToLastTimeOfUseData(final List<UsageStats> queryUsage) {
        final List<LastTimeOfUseData> usagePackageStats = new ArrayList<>();
        if (!queryUsage.isEmpty()) {
            for (final UsageStats usageStats : queryUsage) {
                usagePackageStats.add(UsageStatusToTimeOfUseDataMapper.map(usageStats));
            }
        }
        return usagePackageStats;
    }

    private static long getYearAgoInMillis() {
        final Calendar calendar = Calendar.getInstance();
        // Subtracts one calendar year from the current time in the default time zone, which sets
        // the start of the query window.
        calendar.add(Calendar.YEAR, -1);
        return calendar.getTimeInMillis();
    }
}
