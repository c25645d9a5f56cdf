/*
 * Robolectric tests that drive the running launcher end to end. They cover the dashboard's first
 * texts, GPS speed and signal state, the header clock and its USB time offer, Bluetooth metadata,
 * car and accent colour choices that survive a relaunch, OEM shortcuts and the donation dialog.
 * Each test sends platform events through Robolectric shadows, then idles the main looper so
 * posted work runs before it checks the views.
 */
package com.zalnoza.launcherlab;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Instant;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardJobsTest extends Launched {
    /**
     * A fixed fix time of 10:15 UTC keeps the clock text predictable.
     */
    static final long T = Instant.parse("2026-12-16T10:15:00Z").toEpochMilli();

    /** A GPS fix one second after the last, as the launcher asks for. */
    void gps(float mps, float accuracy, boolean mock) {
        // Advancing a full second first keeps each fix one second after the previous one. The
        // elapsed time is read after the idle, so each fix is fresh when it is delivered.
        idle(1000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(T); fix.setSpeed(mps); fix.setAccuracy(accuracy);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos()); fix.setMock(mock);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // A short idle lets the location callback and the view updates run.
        idle(10);
    }

    @Test public void startShowsTheDashboard() {
        for (String text : new String[]{"AutoHU", "Launcher", "—:—", "Tu música", "Apps", "Duplicar", "Radio",
                "GPS · sin señal", "—", "km/h", "Apoyar el proyecto", "Auto Rojo. Toca para elegir color"})
            assertNotNull(text, find(text));
        // find matches content descriptions as well as text, so this reaches the car image.
        assertNotNull(((ImageView) find("Auto Rojo. Toca para elegir color")).getDrawable());
    }

    @Test public void gpsSpeedShowsAndClears() {
        gps(20f, 5f, false);
        // 20 m/s × 3.6 = 72 km/h, and a good fix also marks the road scene as moving.
        assertEquals("72", activity.speed.getText().toString());
        assertEquals("GPS · señal activa", activity.ui.gpsLabel.getText().toString());
        assertTrue(activity.ui.roadScene.motion.isMoving(SystemClock.elapsedRealtime()));
        // An accuracy of 80 m hides the speed. A mock fix further down drops the label to no
        // signal.
        gps(20f, 80f, false);
        assertEquals("—", activity.speed.getText().toString());
        gps(20f, 5f, false);
        gps(20f, 5f, true);
        assertEquals("GPS · sin señal", activity.ui.gpsLabel.getText().toString());
        gps(20f, 5f, false);
        // Six seconds with no new fix clear the speed. Pausing the activity and disabling the GPS
        // provider below clear it as well.
        idle(6000);
        assertEquals("—", activity.speed.getText().toString());
        gps(20f, 5f, false);
        controller.pause();
        assertEquals("—", activity.speed.getText().toString());
        controller.resume();
        gps(20f, 5f, false);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle(10);
        assertEquals("—", activity.speed.getText().toString());
        assertFalse(activity.ui.roadScene.motion.isMoving(SystemClock.elapsedRealtime()));
        // A denied request resumes the launcher, which does not ask again.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = relaunch();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The result is delivered by hand with request code 1 and one denial for each requested
        // permission.
        activity.onRequestPermissionsResult(1, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        // The same request object shows that pause and resume made no new permission request.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
    }

    @Test public void clockFollowsGpsAndOffersUsbTime() {
        gps(0f, 5f, false);
        // With no zone known, the clock shows the GPS time with a UTC suffix.
        assertEquals("10:15 UTC", activity.ui.clock.getText().toString());
        // The source label is clickable and opens a dialog that begins with the source text. Its
        // neutral button starts MirrorSessionService and shows a toast naming the phone buttons
        // that send the time.
        click("GPS · UTC");
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("GPS · UTC"));
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(10);
        assertEquals(MirrorSessionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("En el teléfono pulsa Solo enviar hora o Actualizar hora", ShadowToast.getTextOfLatestToast());
    }

    @Test public void savedPhoneZoneIsRestoredAtStart() {
        ClockPreferences.save(app, "Europe/Madrid", 3600);
        // Clearing the shared clock's zone means the 11:15 below can come only from the preference
        // loaded at start: 10:15 UTC plus 3600 s.
        LauncherClock.INSTANCE.zone = "";
        activity = relaunch();
        gps(0f, 5f, false);
        assertEquals("11:15", activity.ui.clock.getText().toString());
    }

    @Test public void bluetoothMusicFillsAndClears() {
        String extra = BtMetadataBridge.EXTRA;
        // Attribute ids 1, 2 and 3 fill the title, artist and album. The trailing newline on the
        // artist is trimmed.
        app.sendBroadcast(new Intent(BtMetadataBridge.ATTRIBUTES).putExtra(extra + "COUNT", 3)
                .putExtra(extra + "ATTRIBUTE_ID_0", 1).putExtra(extra + "VALUE_0", "Canción")
                .putExtra(extra + "ATTRIBUTE_ID_1", 2).putExtra(extra + "VALUE_1", "Artista\n")
                .putExtra(extra + "ATTRIBUTE_ID_2", 3).putExtra(extra + "VALUE_2", "Álbum"));
        idle(10);
        assertEquals("Canción", activity.ui.songTitle.getText().toString());
        assertEquals("Artista", activity.ui.songArtist.getText().toString());
        assertEquals("Álbum", activity.ui.songAlbum.getText().toString());
        assertEquals(View.VISIBLE, activity.ui.songAlbum.getVisibility());
        // An ACL disconnect restores the placeholder title and hides the album.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        idle(10);
        assertEquals("Tu música", activity.ui.songTitle.getText().toString());
        assertEquals(View.GONE, activity.ui.songAlbum.getVisibility());
    }

    @Test public void carColourIsChosenAndKept() {
        // Settings item 1 is the car colour list, and its item 1 is the blue car. The drawable
        // comes from that resource, and the description is still there after a relaunch.
        settings(1);
        assertEquals("Color del auto", shadowOf(dialog()).getTitle().toString());
        shadowOf(dialog()).clickOnItem(1);
        ImageView car = activity.ui.carImage;
        assertEquals("Auto Azul. Toca para elegir color", car.getContentDescription().toString());
        assertEquals(R.drawable.alsvin_blue_studio, shadowOf(((BitmapDrawable) car.getDrawable()).getBitmap()).getCreatedFromResId());
        assertEquals("Auto Azul. Toca para elegir color", relaunch().ui.carImage.getContentDescription().toString());
    }

    @Test public void accentColourRecoloursAtOnceAndIsKept() {
        // Settings item 0 is the accent dialog. Picking item 2 recolours the texts, gauge and road
        // scene at once, and a relaunch reads the stored choice back.
        settings(0);
        assertEquals("Color de acento", shadowOf(dialog()).getTitle().toString());
        shadowOf(dialog()).clickOnItem(2);
        int amber = AccentAppearance.COLORS[2];
        assertEquals(amber, ((TextView) find("  /  ")).getCurrentTextColor());
        assertEquals(amber, activity.ui.gauge.accent);
        assertEquals(amber, activity.ui.roadScene.accent);
        assertEquals(amber, ((TextView) find("  USB")).getCurrentTextColor());
        assertEquals(amber, relaunch().ui.accent);
    }

    @Test public void oemScreensOpen() {
        // Each shortcut must start the named component. Each call to started() consumes one
        // recorded start.
        click("Radio");
        assertEquals("com.ts.main.radio.RadioMainActivity", started().getComponent().getClassName());
        click("BT Música");
        assertEquals("com.ts.bt.BtMusicActivity", started().getComponent().getClassName());
        settings(2);
        assertEquals("com.ts.MainUI", started().getComponent().getPackageName());
        settings(3);
        assertEquals("com.android.launcher2.Launcher", started().getComponent().getClassName());
        // Item 5 attempts HOME registration, which in this environment ends in a rejection toast.
        settings(5);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("El firmware rechazó el registro HOME"));
        // With activity checking on, starting an unresolved component fails, so no start is
        // recorded and an error toast is shown.
        shadowOf(app).checkActivities(true);
        click("Radio");
        assertNull(started());
        assertEquals("No se pudo abrir esta función", ShadowToast.getTextOfLatestToast());
    }

    @Test public void coinOpensTheDonationDialog() {
        click("Apoyar el proyecto");
        assertEquals("Apoya AutoHU", shadowOf(dialog()).getTitle().toString());
        // The QR image lives in the dialog's window rather than the activity's, so the search
        // starts from the dialog's decor view.
        ImageView qr = (ImageView) find(dialog().getWindow().getDecorView(), "Código QR de donación para AutoHU");
        assertNotNull(qr.getDrawable());
    }
}
