package com.zalnoza.launcherlab;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;

import com.zalnoza.launcherlab.stubs.MtkDecoder;
import com.zalnoza.launcherlab.stubs.UsbPhone;

import java.time.Instant;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class MirrorJobsTest extends Launched {
    /**
     * A fixed UTC instant so clock results are exact: 10:15 UTC in Asia/Tokyo (UTC+9, no daylight
     * saving) is 19:15 with an offset of 9 × 3600 = 32400 seconds.
     */
    static final long T = Instant.parse("2026-12-16T10:15:00Z").toEpochMilli();
    UsbPhone phone;

    @Before public void decoder() { MtkDecoder.install(); }

    void mirror(int width, int height) throws InterruptedException {
        phone = new UsbPhone(width, height, T, "Asia/Tokyo");
        phone.plug();
        click("Duplicar");
        until(() -> "Duplicación activa".contentEquals(activity.state.getText()));
        // While mirroring, the same button turns into the exit action.
        assertEquals("Salir USB", activity.ui.mirrorButton.getText().toString());
    }

    void ended(String state) throws InterruptedException {
        // Waits on both the service and the button text, so the check below only runs once the
        // activity has also left mirroring.
        until(() -> !service.active() && "Duplicar".contentEquals(activity.ui.mirrorButton.getText()));
        assertFalse(activity.mirroring);
        assertEquals(state, activity.state.getText().toString());
    }

    @Test public void landscapeMirrorGoesFullscreenWithTheDashboardToggle() throws Exception {
        mirror(1280, 720);
        assertEquals(View.GONE, activity.ui.header.getVisibility());
        assertEquals("Mostrar tablero", activity.boardToggle.getContentDescription().toString());
        activity.boardToggle.performClick();
        assertEquals(View.VISIBLE, activity.ui.header.getVisibility());
        assertEquals("Pantalla completa", activity.boardToggle.getContentDescription().toString());
        click("Salir USB");
        // A session the user ends leaves the status text empty, unlike an unplug.
        ended("");
    }

    @Test public void portraitMirrorIsLetterboxedBesideTheDashboard() throws Exception {
        mirror(720, 1280);
        until(() -> activity.mirrorSurface.getLayoutParams().height == activity.video.getHeight());
        // For a 720×1280 stream the surface width scales with the video height: a height of 1280
        // gives 1280 × 720 / 1280 = 720. The delta of 1 allows for integer rounding.
        assertEquals(activity.video.getHeight() * 720 / 1280, activity.mirrorSurface.getLayoutParams().width, 1);
        assertEquals(View.VISIBLE, activity.dashboard.getVisibility());
        assertEquals(View.GONE, activity.ui.navigationPreview.getVisibility());
    }

    @Test public void backNotificationAndUnplugEndTheSession() throws Exception {
        mirror(1280, 720);
        activity.onBackPressed();
        ended("");
        click("Duplicar");
        until(() -> "Duplicación activa".contentEquals(activity.state.getText()));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Detener", notification.actions[0].title.toString());
        // Stands in for tapping Detener by passing the action's saved intent straight to
        // onStartCommand.
        service.onStartCommand(shadowOf(notification.actions[0].actionIntent).getSavedIntent(), 0, 1);
        idle(10);
        ended("");
        click("Duplicar");
        until(() -> "Duplicación activa".contentEquals(activity.state.getText()));
        phone.unplug();
        ended("USB desconectado");
    }

    @Test public void phoneClockSetsTheHeaderAndIsConfirmed() throws Exception {
        mirror(1280, 720);
        // UsbPhone.stream() numbers its first clock packet seq 1. That number only shows up in
        // confirmed once the launcher writes back a receipt that the phone's Tracker accepts.
        until(() -> phone.confirmed.contains(1L));
        assertEquals("Teléfono USB · Asia/Tokyo", LauncherClock.INSTANCE.source());
        assertEquals("19:15", activity.ui.clock.getText().toString());
        assertEquals(9 * 3600, app.getSharedPreferences("clock_zone", Context.MODE_PRIVATE).getInt("offset", 0));
        assertEquals("Asia/Tokyo", app.getSharedPreferences("clock_zone", Context.MODE_PRIVATE).getString("zone", ""));
    }

    @Test public void plugInThroughUsbAttachStartsASession() throws Exception {
        UsbDevice device = new UsbPhone(1280, 720, T, "UTC").plug();
        // Focus is lost and the launcher pauses, as when the system shows UsbAttachActivity over
        // it.
        controller.windowFocusChanged(false).pause();
        Robolectric.buildActivity(UsbAttachActivity.class, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device)).create();
        Intent open = started();
        assertEquals(UsbAttachActivity.OPEN_USB, open.getAction());
        controller.newIntent(open).resume();
        until(() -> "Duplicación activa".contentEquals(activity.state.getText()));
    }
}
