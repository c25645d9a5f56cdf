/*
 * Turns a GPS speed in m/s into km/h, or null when the fix is missing, 5 s old or more, worse than
 * 50 m, or out of range.
 */
package com.zalnoza.launcherlab;

final class GpsSpeedPolicy {
    static final long FRESH_MS = 5_000L;

    static Float kmh(boolean hasFix, boolean hasSpeed, float mps, boolean hasAccuracy,
                     float accuracyMeters, long ageMs) {
        if (!hasFix || !hasSpeed || !hasAccuracy || ageMs < 0L || ageMs >= FRESH_MS ||
            Float.isNaN(mps) || Float.isInfinite(mps) || mps < 0f || mps > 83.333336f ||
            Float.isNaN(accuracyMeters) || Float.isInfinite(accuracyMeters) ||
            accuracyMeters < 0f || accuracyMeters > 50f) return null;
        // 10 m/s gives 36 km/h; the 83.333336 m/s cap becomes 300 km/h.
        return mps * 3.6f;
    }
}
