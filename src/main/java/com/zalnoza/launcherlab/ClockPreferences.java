/*
 * Persists the phone's time zone id and offset in seconds across restarts and feeds them back into
 * the shared LauncherClock.
 */
package com.zalnoza.launcherlab;

import android.content.Context;
import android.content.SharedPreferences;

final class ClockPreferences {
    static void load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("clock_zone", Context.MODE_PRIVATE);
        // restoreZone rejects the empty default, so on first run the zone stays unset.
        LauncherClock.INSTANCE.restoreZone(
            preferences.getString("zone", ""), preferences.getInt("offset", 0));
    }

    static void save(Context context, String zone, int offsetSeconds) {
        SharedPreferences preferences = context.getSharedPreferences("clock_zone", Context.MODE_PRIVATE);
        // Skips the write when both values already match.
        if (zone.equals(preferences.getString("zone", "")) &&
            offsetSeconds == preferences.getInt("offset", 0)) return;
        preferences.edit().putString("zone", zone).putInt("offset", offsetSeconds).apply();
    }
}
