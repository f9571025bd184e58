/*
 * Pairs a package name with its last-use time in milliseconds. Equality and hashing use only the
 * package name, so entries for one package with different times are equal, and a name-only probe
 * finds an entry through list lookups.
 */
package com.dalnerex.library.apps.lasttimeofuse;

import java.util.Objects;

public final class LastTimeOfUseData {
    private final String packageName;
    private final long   lastUseTime;

    public LastTimeOfUseData(String packageName, long lastUseTime) {
        this.packageName = packageName;
        this.lastUseTime = lastUseTime;
    }

    public long getLastUseTime() {
        return lastUseTime;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final LastTimeOfUseData data = (LastTimeOfUseData) o;
        return Objects.equals(packageName, data.packageName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName);
    }
}
