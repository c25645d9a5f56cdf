package com.zalnoza.launcherlab;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PolicyRulesTest {
    @Test public void gpsSpeedNeedsAFreshAccurateFixInRange() {
        assertEquals(36f, GpsSpeedPolicy.kmh(true, true, 10f, true, 50f, 4_999L), 0.001f);
        assertNull(GpsSpeedPolicy.kmh(true, true, 10f, true, 5f, 5_000L));
        assertNull(GpsSpeedPolicy.kmh(true, true, 10f, true, 5f, -1L));
        assertNull(GpsSpeedPolicy.kmh(true, true, 10f, true, 50.1f, 0L));
        assertNull(GpsSpeedPolicy.kmh(true, true, 10f, false, 5f, 0L));
        assertNull(GpsSpeedPolicy.kmh(true, true, 83.34f, true, 5f, 0L));
        assertNull(GpsSpeedPolicy.kmh(true, true, -0.1f, true, 5f, 0L));
        assertNull(GpsSpeedPolicy.kmh(true, true, Float.NaN, true, 5f, 0L));
        assertNull(GpsSpeedPolicy.kmh(false, true, 10f, true, 5f, 0L));
        assertNull(GpsSpeedPolicy.kmh(true, false, 10f, true, 5f, 0L));
    }

    @Test public void usbPhoneCandidates() {
        assertTrue(UsbPhonePolicy.candidate(0x18d1, 0x2d01, new int[]{8}));
        assertTrue(UsbPhonePolicy.candidate(0x18d1, 0x2d00, new int[]{}));
        assertFalse(UsbPhonePolicy.candidate(0x1234, 0x0001, new int[]{6}));
        assertTrue(UsbPhonePolicy.candidate(0x04e8, 0x6860, new int[]{8, 6}));
        assertTrue(UsbPhonePolicy.candidate(0x2717, 0xff48, new int[]{3, 0xff}, true));
        assertFalse(UsbPhonePolicy.candidate(0x12d1, 0x107e, new int[]{8}));
        assertFalse(UsbPhonePolicy.candidate(0x22b8, 0x2e82, new int[]{1, 0xff}));
        assertTrue(UsbPhonePolicy.candidate(0x339b, 0x0001, new int[]{0, 2, 10, 0xff}));
        assertTrue(UsbPhonePolicy.candidate(0x18d1, 0x4ee1, new int[]{}));
        assertFalse(UsbPhonePolicy.candidate(0x18d1, 0x4ee1, new int[]{5}));
    }

    @Test public void musicTextIsCleanedCappedAndPlaceholdersDropped() {
        assertEquals("", MusicMetadataText.clean(null));
        assertEquals("a  b c", MusicMetadataText.clean("\u0007a\t b\u00A0c\n"));
        assertEquals(256, MusicMetadataText.clean("x".repeat(300)).length());
        assertEquals("", MusicMetadataText.clean(" Not \t Provided "));
        assertEquals("", MusicMetadataText.clean("no provided"));
        assertEquals("Not Provided Yet", MusicMetadataText.clean("Not Provided Yet"));
    }

    @Test public void roadStartsAndStopsWithHysteresis() {
        RoadMotion motion = new RoadMotion();
        motion.sample(2.9f, 0L);
        assertFalse(motion.isMoving(0L));
        motion.sample(3f, 0L);
        assertTrue(motion.isMoving(0L));
        motion.sample(2f, 100L);
        assertTrue(motion.isMoving(100L));
        motion.sample(1.5f, 200L);
        assertFalse(motion.isMoving(200L));
        motion.sample(50f, 300L);
        motion.sample(301f, 400L);
        assertFalse(motion.isMoving(400L));
    }

    @Test public void roadStopsFiveSecondsAfterTheLastSample() {
        RoadMotion motion = new RoadMotion();
        motion.sample(50f, 1_000L);
        assertTrue(motion.isMoving(5_999L));
        assertFalse(motion.isMoving(6_000L));
        motion.sample(50f, 1_000L);
        assertFalse(motion.isMoving(999L));
    }

    @Test public void roadPhaseFollowsTheApproachToSpeed() {
        RoadMotion motion = new RoadMotion();
        motion.sample(96f, 0L);
        motion.advance(0L);
        assertEquals(0.0, motion.phase(), 1e-9);
        motion.advance(100L);
        assertEquals(0.0115203, motion.phase(), 1e-6);
        motion.pause();
        motion.advance(1_000L);
        assertEquals(0.0115203, motion.phase(), 1e-6);
        motion.advance(3_000L);
        assertEquals(0.0426123, motion.phase(), 1e-6);
    }
}
