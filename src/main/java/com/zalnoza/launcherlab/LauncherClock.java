/*
 * Keeps one shared estimate of current UTC from the latest GPS or phone time, each stored with the
 * elapsed-clock reading it belongs to, so the time advances without new readings. A phone reading
 * wins when it was taken while connected or when no GPS time exists; a stored UTC of 0 means no
 * reading yet. All instance methods synchronize on the singleton.
 */
package com.zalnoza.launcherlab;

final class LauncherClock {
    static final LauncherClock INSTANCE = new LauncherClock();
    long gpsUtc, gpsElapsed, phoneUtc, phoneElapsed;
    String zone = "";
    int offsetSeconds;
    boolean phoneActive, connected;

    synchronized boolean gps(long utc, long monotimeMs, long nowElapsed) {
        // Rejects fixes whose elapsed stamp is ahead of nowElapsed or more than 5000 ms behind it.
        if (utc < 946684800000L || utc >= 4102444800000L || monotimeMs < 0L || nowElapsed - monotimeMs < 0L ||
            nowElapsed - monotimeMs > 5000L) return false;
        gpsUtc = utc; gpsElapsed = monotimeMs; return true;
    }

    synchronized boolean phone(long utc, String zoneId, int offset, long elapsed) {
        // Offsets span -43200 to 50400 seconds, that is -12 h to +14 h.
        if (!valid(utc) || zoneId == null || zoneId.length() > 100 || offset < -43200 || offset > 50400) return false;
        phoneUtc = utc; phoneActive = connected; phoneElapsed = elapsed; zone = zoneId; offsetSeconds = offset; return true;
    }

    synchronized boolean phonePreferred() { return phoneUtc != 0L && (phoneActive || gpsUtc == 0L); }

    synchronized long utc(long elapsedNow) {
        // A phone reading taken at elapsed 1000 and read at 4000 gives phoneUtc plus 3000 ms.
        if (phonePreferred()) return elapsedNow - phoneElapsed + phoneUtc;
        if (gpsUtc == 0L) return 0L;
        return elapsedNow - gpsElapsed + gpsUtc;
    }

    synchronized boolean hasZone() { return !zone.isEmpty(); }
    synchronized boolean restoreZone(String zoneId, int offset) {
        if (zoneId == null || zoneId.trim().isEmpty() || zoneId.length() > 100 ||
            offset < -43200 || offset > 50400) return false;
        zone = zoneId; offsetSeconds = offset; return true;
    }
    synchronized int offset() { return hasZone() ? offsetSeconds : 0; }
    synchronized String source() {
        if (phonePreferred()) return (phoneActive ? "Teléfono USB · " : "Última hora del teléfono · ") + zone;
        if (gpsUtc != 0L) return "GPS · " + (hasZone() ? "zona del teléfono " + zone : "UTC") +
            (gpsUtc < 1704067200000L ? " · fecha del receptor antigua" : "");
        return "Esperando hora GPS o teléfono";
    }
    static boolean valid(long utc) { return utc >= 1704067200000L && utc < 4102444800000L; }
}
