/*
 * Decides whether a new fix should replace the current best one by comparing their time, accuracy
 * and provider.
 */
package com.belbeza.lucid.mobile.app.location;

import android.location.Location;

public final class LocationUtils {

    /**
     * In milliseconds, the unit of Location.getTime, which gives 120000.
     */
    private static final long TWO_MINUTES = 2 * 60 * 1000;

    private LocationUtils() {}

    /**
     * True when location should replace currentBest: no current fix, over two minutes newer, more
     * accurate, newer and not less accurate, or newer from the same provider and at most 200 m
     * less accurate.
     */
    public static boolean isLocationBetter(Location location, Location currentBest) {
        if (currentBest == null) {
            return true;
        }
        long timeDelta = location.getTime() - currentBest.getTime();
        if (timeDelta > TWO_MINUTES) {
            return true;
        } else if (timeDelta < -TWO_MINUTES) {
            return false;
        }
        boolean newer = timeDelta > 0;
        // Accuracy is a radius, so lower is better, and a negative delta means the new fix is more
        // accurate.
        float accuracyDelta = location.getAccuracy() - currentBest.getAccuracy();
        boolean sameProvider = location.getProvider() == null
                ? currentBest.getProvider() == null : location.getProvider().equals(currentBest.getProvider());
        // For example, take a fix 30 s newer from the same provider, 50 m against 20 m. The delta
        // is 30, which is at most 200, so the result is true. The same fix from another provider
        // gives false.
        return accuracyDelta < 0 || (newer && accuracyDelta <= 0)
                || (newer && accuracyDelta <= 200 && sameProvider);
    }
}
