/*
 * Unit tests for LauncherClock's rules on accepting GPS fixes, phone time and restored zones, and
 * on which source it reports. The arguments after each UTC value are elapsed-realtime
 * milliseconds, so freshness is checked without the wall clock.
 */
package com.zalnoza.launcherlab;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ClockRulesTest {
    static final long U = 1_790_000_000_000L;

    @Test public void gpsFixMustBeAtMostFiveSecondsOld() {
        LauncherClock clock = new LauncherClock();
        assertEquals("Esperando hora GPS o teléfono", clock.source());
        // Until some time has been accepted, utc reports 0.
        assertEquals(0L, clock.utc(1_000L));
        // With now at 999 the check time falls before the fix at 1000, and at 6001 the fix is 5001
        // ms old. Exactly 5000 ms old is accepted.
        assertFalse(clock.gps(U, 1_000L, 999L));
        assertFalse(clock.gps(U, 1_000L, 6_001L));
        assertFalse(clock.gps(946_684_799_999L, 1_000L, 1_000L));
        assertTrue(clock.gps(U, 1_000L, 6_000L));
        // utc extrapolates from the fix: 1500 − 1000 = 500 ms is added to U.
        assertEquals(U + 500L, clock.utc(1_500L));
        assertEquals("GPS · UTC", clock.source());
        assertEquals(0, clock.offset());
        // A fix with this older UTC value is still accepted, but it changes the source text.
        assertTrue(clock.gps(1_600_000_000_000L, 1_000L, 1_000L));
        assertEquals("GPS · UTC · fecha del receptor antigua", clock.source());
    }

    @Test public void phoneTimeIsCheckedAndWinsWhileConnected() {
        LauncherClock clock = new LauncherClock();
        assertFalse(clock.phone(1_704_067_199_999L, "UTC", 0, 0L));
        assertFalse(clock.phone(U, null, 0, 0L));
        // Offsets are limited to −43200..50400 seconds (−12 h to +14 h), so one second beyond
        // either end is refused.
        assertFalse(clock.phone(U, "Pacific/Kiritimati", 50_401, 0L));
        assertFalse(clock.phone(U, "Etc/GMT+12", -43_201, 0L));
        assertTrue(clock.phone(U, "Europe/Madrid", 3_600, 2_000L));
        assertEquals("Última hora del teléfono · Europe/Madrid", clock.source());
        clock.gps(U - 60_000L, 1_000L, 1_000L);
        // While not connected, a later GPS fix takes over the time, but the phone's zone and
        // offset are kept.
        assertFalse(clock.phonePreferred());
        assertEquals("GPS · zona del teléfono Europe/Madrid", clock.source());
        assertEquals(3_600, clock.offset());
        clock.connected = true;
        clock.phone(U, "Europe/Madrid", 3_600, 2_000L);
        // Once connected, phone time wins over the GPS fix: 3000 − 2000 = 1000 ms after the
        // phone's U.
        assertEquals(U + 1_000L, clock.utc(3_000L));
        assertEquals("Teléfono USB · Europe/Madrid", clock.source());
    }

    @Test public void restoredZoneNeedsANameAndAnOffsetInRange() {
        LauncherClock clock = new LauncherClock();
        // A blank name or an out-of-range offset leaves no zone set. 19800 s is +5:30.
        assertFalse(clock.restoreZone(" ", 0));
        assertFalse(clock.restoreZone("Pacific/Kiritimati", 50_401));
        assertFalse(clock.hasZone());
        assertTrue(clock.restoreZone("Asia/Kolkata", 19_800));
        assertEquals(19_800, clock.offset());
    }
}
