/*
 * Tests of smaller dashboard rules, mostly called directly rather than through the full flow. They
 * cover speed rounding and label colour, music panel states, header clock throttling and zone
 * offset, the saved clock zone, the car colour fallback, and how BtMetadataBridge parses attribute
 * intents and when it clears the song. Bridge tests feed intents straight into its receiver and
 * record each change as title|artist|album.
 */
package com.zalnoza.launcherlab;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DashboardRulesTest extends Launched {
    final List<String> changes = new ArrayList<>();
    BtMetadataBridge bridge;

    void receive(Intent intent) {
        // The bridge is created on first use. Each callback appends one joined string, so the
        // assertions compare the whole sequence of changes.
        if (bridge == null) bridge = new BtMetadataBridge(app, (title, artist, album) -> changes.add(title + "|" + artist + "|" + album));
        bridge.receiver.onReceive(app, intent);
    }

    @Test public void speedIsRoundedAndLabelled() {
        DashboardUi ui = activity.ui;
        // Speed is rounded to the nearest whole number, so 49.6 shows 50 and 0.4 shows 0. A valid
        // speed colours the GPS label with the accent.
        ui.speed(49.6f);
        assertEquals("50", activity.speed.getText().toString());
        assertEquals(ui.accent, ui.gpsLabel.getCurrentTextColor());
        ui.speed(0.4f);
        assertEquals("0", activity.speed.getText().toString());
        ui.speed(null);
        assertEquals("GPS · sin señal", ui.gpsLabel.getText().toString());
        // With no signal, changing the accent leaves the label in the muted colour.
        ui.applyAccent(AccentAppearance.COLORS[1]);
        assertEquals(DashboardUi.MUTED, ui.gpsLabel.getCurrentTextColor());
    }

    @Test public void musicPanelStates() {
        DashboardUi ui = activity.ui;
        // A blank artist falls back to Bluetooth and an empty album is hidden. A real title hides
        // the idle hint.
        ui.metadata("Canción", " ", "");
        assertEquals("Bluetooth", ui.songArtist.getText().toString());
        assertEquals(View.GONE, ui.songAlbum.getVisibility());
        assertEquals(View.GONE, ui.idleMusic.getVisibility());
        // The title Not Provided counts as no song, so the idle texts return even though an artist
        // and an album were given.
        ui.metadata("Not Provided", "Artista", "Álbum");
        assertEquals("Tu música", ui.songTitle.getText().toString());
        assertEquals("Elige una canción en tu teléfono", ui.songArtist.getText().toString());
        assertEquals(View.GONE, ui.songAlbum.getVisibility());
        assertEquals(View.VISIBLE, ui.idleMusic.getVisibility());
    }

    @Test public void headerClockUsesTheZoneOffsetOrUtc() {
        LauncherClock clock = LauncherClock.INSTANCE;
        clock.gpsUtc = 1_790_000_000_000L; clock.gpsElapsed = SystemClock.elapsedRealtime();
        // Pushing the last update time far back forces the first refresh. 1_790_000_000_000 ms
        // formats as 14:13 UTC.
        activity.ui.headerUpdated = -10_000L; activity.ui.updateHeader();
        assertEquals("14:13 UTC", activity.ui.clock.getText().toString());
        clock.restoreZone("Asia/Kolkata", 19_800);
        activity.ui.updateHeader();
        // A call made right after still shows the old text, so updates are throttled. After a
        // second of idle the Kolkata offset applies: 14:13 + 5:30 = 19:43, without the UTC suffix.
        assertEquals("14:13 UTC", activity.ui.clock.getText().toString());
        idle(1_000);
        activity.ui.updateHeader();
        assertEquals("19:43", activity.ui.clock.getText().toString());
    }

    @Test public void clockZoneIsSavedAndRestored() {
        ClockPreferences.load(app);
        // Loading with nothing saved leaves the zone empty. 32400 s is +9 h.
        assertEquals("", LauncherClock.INSTANCE.zone);
        ClockPreferences.save(app, "Asia/Tokyo", 32_400);
        ClockPreferences.load(app);
        assertEquals("Asia/Tokyo", LauncherClock.INSTANCE.zone);
        assertEquals(32_400, LauncherClock.INSTANCE.offset());
    }

    @Test public void unknownCarColourFallsBackToTheFirst() {
        // green is not accepted as a car colour, so the car falls back to the first entry, the red
        // one.
        activity.getPreferences(Activity.MODE_PRIVATE).edit().putString("car_color", "green").commit();
        CarAppearance.apply(activity, activity.ui.carImage);
        assertEquals("Auto Rojo. Toca para elegir color", activity.ui.carImage.getContentDescription().toString());
    }

    @Test public void attributeCountAndHexSuffixes() {
        String extra = BtMetadataBridge.EXTRA;
        // A count of 17 and a count stored as a String are both rejected without any callback.
        receive(new Intent(BtMetadataBridge.ATTRIBUTES).putExtra(extra + "COUNT", 17)
                .putExtra(extra + "ATTRIBUTE_ID_0", 1).putExtra(extra + "VALUE_0", "x"));
        receive(new Intent(BtMetadataBridge.ATTRIBUTES).putExtra(extra + "COUNT", "1")
                .putExtra(extra + "ATTRIBUTE_ID_0", 1).putExtra(extra + "VALUE_0", "x"));
        assertTrue(changes.isEmpty());
        // Index suffixes are hexadecimal. With a count of 11 the last index is 10, read as _a, so
        // the decimal _10 is ignored.
        receive(new Intent(BtMetadataBridge.ATTRIBUTES).putExtra(extra + "COUNT", 11)
                .putExtra(extra + "ATTRIBUTE_ID_a", 1).putExtra(extra + "VALUE_a", "Diez")
                .putExtra(extra + "ATTRIBUTE_ID_10", 2).putExtra(extra + "VALUE_10", "Otro"));
        assertEquals("[Diez||]", changes.toString());
    }

    @Test public void emptyTitleAndBluetoothOffClearTheSong() {
        String extra = BtMetadataBridge.EXTRA;
        receive(new Intent(BtMetadataBridge.ATTRIBUTES).putExtra(extra + "COUNT", 2)
                .putExtra(extra + "ATTRIBUTE_ID_0", 1).putExtra(extra + "VALUE_0", "Canción")
                .putExtra(extra + "ATTRIBUTE_ID_1", 3).putExtra(extra + "VALUE_1", "Álbum"));
        // An update carrying only the artist merges with the stored title and album.
        receive(new Intent(BtMetadataBridge.ATTRIBUTES).putExtra(extra + "COUNT", 1)
                .putExtra(extra + "ATTRIBUTE_ID_0", 2).putExtra(extra + "VALUE_0", "Artista"));
        // A title attribute with no value clears all three fields, and the next title-only update
        // starts from that cleared state.
        receive(new Intent(BtMetadataBridge.ATTRIBUTES).putExtra(extra + "COUNT", 1)
                .putExtra(extra + "ATTRIBUTE_ID_0", 1));
        receive(new Intent(BtMetadataBridge.ATTRIBUTES).putExtra(extra + "COUNT", 1)
                .putExtra(extra + "ATTRIBUTE_ID_0", 1).putExtra(extra + "VALUE_0", "Otra"));
        // Bluetooth turning on changes nothing. Turning it off and an ACL disconnect each clear
        // the song, even when it is already empty.
        receive(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        receive(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        receive(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        assertEquals("[Canción||Álbum, Canción|Artista|Álbum, ||, Otra||, ||, ||]", changes.toString());
    }
}
