/*
 * Groups three platform calls behind static helpers: building a notification for a channel,
 * creating a notification channel, and getting the activity's back-invoked dispatcher, which
 * MainActivity uses on API 33 and later.
 */
package com.zalnoza.launcherlab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.window.OnBackInvokedDispatcher;

final class PlatformApi {
    private PlatformApi() {}

    static Notification.Builder notificationBuilder(Context context, String channel) {
        return new Notification.Builder(context, channel);
    }

    static NotificationChannel notificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    static OnBackInvokedDispatcher backInvokedDispatcher(MainActivity activity) {
        return activity.getOnBackInvokedDispatcher();
    }
}
