package com.zalnoza.launcherlab;

/**
 * Converts vehicle speed samples into an advancing road phase. All time values are
 * caller-supplied.
 */
final class RoadMotion {
    /**
     * Hysteresis: motion starts at 3 km/h or more and stops at 1.5 or less. Speeds in between keep
     * the current state.
     */
    private static final double START_KMH = 3.0;
    private static final double STOP_KMH = 1.5;
    // Time constant of the first-order approach of the visual speed to the sampled speed.
    private static final double TAU_SECONDS = 0.4;
    private static final double MAX_VISUAL_KMH = 120.0;

    private boolean moving;
    private double currentKmh;
    private double targetKmh;
    private double phase;
    private long sampleAt = -1L;
    private long frameAt = -1L;

    void sample(Float speedKmh, long realtimeMillis) {
        sampleAt = realtimeMillis;
        if(speedKmh == null || Float.isNaN(speedKmh) || Float.isInfinite(speedKmh)
                || speedKmh < 0f || speedKmh > 300f || speedKmh <= STOP_KMH) {
            // Missing, invalid, zero, or implausible speed is never evidence of motion.
            stop();
            return;
        }
        if(!moving && speedKmh < START_KMH) return;
        moving = true;
        targetKmh = Math.min(speedKmh, MAX_VISUAL_KMH);
    }

    /** Returns true only while a recent valid sample still indicates vehicle movement. */
    boolean isMoving(long realtimeMillis) {
        // Motion stops if no sample has arrived for 5 s or if the clock is behind the last sample.
        if(sampleAt < 0 || realtimeMillis < sampleAt || realtimeMillis - sampleAt >= 5_000)
            stop();
        return moving;
    }

    void advance(long realtimeMillis) {
        if(!isMoving(realtimeMillis)) { frameAt = -1; return; }
        // The first frame after a start or pause only records its time, so there is no jump.
        if(frameAt < 0) { frameAt = realtimeMillis; return; }
        // Frame deltas are capped at 100 ms.
        double elapsedSeconds = Math.max(0, Math.min(100, realtimeMillis - frameAt)) / 1_000.0;
        frameAt = realtimeMillis;
        double decay = Math.exp(-elapsedSeconds / TAU_SECONDS);
        // This adds the exact integral of the exponential approach over the interval, divided by
        // 96. At a steady 96 km/h, 0.1 s advances the phase by 0.1, so one cycle takes one second.
        phase = (phase + (targetKmh * elapsedSeconds + (currentKmh - targetKmh) * TAU_SECONDS
                * (1.0 - decay)) / 96.0) % 1.0;
        currentKmh = targetKmh + (currentKmh - targetKmh) * decay;
    }

    double phase() { return phase; }
    /**
     * The next advance() restarts timing without applying the paused interval.
     */
    void pause() { frameAt = -1; }
    private void stop() { moving = false; currentKmh = 0; targetKmh = 0; frameAt = -1; }
}
