/*
 * Base class for the launcher's Robolectric tests, with a started MirrorSessionService and a
 * running MainActivity. Helpers advance the main looper's virtual time, find views by text or
 * content description, click them, and read the latest dialog or the next started activity. The
 * launch intent comes from the package manager, so relaunch runs the real entry path each time.
 */
package com.zalnoza.launcherlab;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnoza.launcherlab.stubs.LauncherStart;
import com.zalnoza.launcherlab.stubs.UsbPhone;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the launcher as LauncherStart does, with GPS permission granted and a fresh clock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbPhone.Connection.class, LauncherStart.ShownSurface.class})
public abstract class Launched {
    Application app;
    MirrorSessionService service;
    MainActivity activity;
    ActivityController<MainActivity> controller;

    @Before public void launch() {
        LauncherClock clock = LauncherClock.INSTANCE;
        // LauncherClock.INSTANCE is a singleton that outlives each test, so its times, zone and
        // offset are cleared before launching.
        clock.gpsUtc = clock.phoneUtc = 0L; clock.zone = ""; clock.offsetSeconds = 0;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = LauncherStart.serve();
        activity = relaunch();
    }

    // Stops the session only if it is still running when the test ends.
    @After public void stop() { if (service.active()) service.stopSession(); }

    MainActivity relaunch() {
        // Each call starts a fresh activity and replaces controller, so later pause and resume
        // calls act on the newest instance.
        controller = LauncherStart.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        return controller.get();
    }

    // Advances the paused main looper's clock by the given time, running every task due by then.
    static void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times, each time advancing 100 ms of looper time and sleeping 20 ms of
        // real time for other threads. It fails if the condition is still false after that.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) { idle(100); Thread.sleep(20); }
        assertTrue(condition.getAsBoolean());
    }

    View find(String text) { return find(activity.getWindow().getDecorView(), text); }

    // Depth-first search that returns the first view whose content description or text equals the
    // given string, or null if none does.
    static View find(View view, String text) {
        if (text.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    void click(String text) { find(text).performClick(); idle(10); }

    /** Opens the settings from the gear and picks an item. */
    void settings(int item) {
        // The settings gear is found by its content description.
        click("Configuración");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(10);
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    // Returns and removes the next recorded activity start, so repeated calls see later starts and
    // return null once none remain.
    Intent started() { return shadowOf(app).getNextStartedActivity(); }
}
