package com.zalnoza.launcherlab;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.lang.ref.WeakReference;

/**
 * Optional "prime_bt" start: opens BT Música once per launcher start and, 2.5 s later, returns to
 * the launcher only if usage access confirms that BT Música is still in front.
 */
final class BootMusicPrimer {
    static final String MUSIC = "com.ts.bt.BtMusicActivity";
    // The launcher instance already primed, so later resumes do nothing.
    private static WeakReference<MainActivity> primed = new WeakReference<>(null);

    static boolean allowed(Context context) {
        AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    static void maybeStart(MainActivity activity) {
        if (primed.get() == activity
                || !activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("prime_bt", false)) return;
        primed = new WeakReference<>(activity);
        long opened = System.currentTimeMillis();
        activity.oem(MUSIC);
        activity.handler.postDelayed(() -> {
            // Without usage access the front app is unknown, so the launcher stays behind.
            if (allowed(activity) && musicInFront(activity, opened))
                activity.startActivity(new Intent(activity, MainActivity.class));
        }, 2500);
    }

    /**
     * The last activity moved to the foreground since the open is the one in front.
     */
    static boolean musicInFront(Context context, long since) {
        UsageStatsManager usage = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        UsageEvents events = usage.queryEvents(since, System.currentTimeMillis() + 1);
        UsageEvents.Event event = new UsageEvents.Event();
        String front = null;
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) front = event.getClassName();
        }
        return MUSIC.equals(front);
    }
}
