/*
 * Unit tests for ClockReceipt's frame encoding, its streaming decoder and its acknowledgement
 * tracker, using plain byte arrays and caller-supplied millisecond times.
 */
package com.zalnoza.launcherlab;

import com.zalnoza.usb.ClockReceipt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class ClockReceiptTest {
    @Test public void encodesMagicVersionAndSequence() {
        // The frame is four fixed magic bytes, a four-byte version of 1, then the sequence as an
        // eight-byte big-endian long. 258 is 0x0102, so the last two bytes are 1 and 2. Sequence 0
        // is rejected.
        assertArrayEquals(new byte[]{0x41, 0x48, 0x43, 0x4B, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 2},
                ClockReceipt.encode(258));
        assertThrows(IllegalArgumentException.class, () -> ClockReceipt.encode(0));
    }

    @Test public void decoderReassemblesSplitNoisyInput() {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.writeBytes(new byte[]{0x41, 0x00, 0x41});
        in.writeBytes(ClockReceipt.encode(7));
        // This frame has the same magic but version 2, so the 9 it carries must be skipped.
        // ByteBuffer writes big-endian by default.
        in.writeBytes(ByteBuffer.allocate(16).putInt(0x4148434B).putInt(2).putLong(9).array());
        in.writeBytes(ClockReceipt.encode(8));
        byte[] data = in.toByteArray();
        List<Long> received = new ArrayList<>();
        ClockReceipt.Decoder decoder = new ClockReceipt.Decoder();
        // Splitting the input at offsets 5 and 25 cuts through the noise and through the first
        // frame, so the decoder has to buffer partial input across calls.
        decoder.accept(data, 0, 5, received::add);
        decoder.accept(data, 5, 20, received::add);
        decoder.accept(data, 25, data.length - 25, received::add);
        assertEquals(Arrays.asList(7L, 8L), received);
        // Offset 1 plus the full length reaches one byte past the end of the array.
        assertThrows(IndexOutOfBoundsException.class, () -> decoder.accept(data, 1, data.length, received::add));
    }

    @Test public void trackerMatchesRecentSendsAfterTheRequest() {
        ClockReceipt.Tracker tracker = new ClockReceipt.Tracker();
        tracker.sent(1, 0);
        tracker.request();
        tracker.sent(2, 100);
        // Sequence 1 was sent before request(), so it no longer matches. Sequence 2 acknowledged
        // at time 50 comes before its send at 100.
        assertFalse(tracker.acknowledge(1, 200));
        assertFalse(tracker.acknowledge(2, 50));
        // 8101 is 8001 ms after the send at 100, one past the accepted 8000 ms, while 8100 is
        // exactly 8000 ms and passes.
        assertFalse(tracker.acknowledge(2, 8_101));
        assertTrue(tracker.acknowledge(2, 8_100));
        // The confirmation from the acknowledgement at 8100 still holds at 13099 but not at 13100.
        assertTrue(tracker.confirmed(13_099));
        assertFalse(tracker.confirmed(13_100));
        // A second acknowledgement of the same sequence is refused, and passing sequence 2 to sent
        // again throws.
        assertFalse(tracker.acknowledge(2, 8_200));
        assertThrows(IllegalArgumentException.class, () -> tracker.sent(2, 9_000));
    }

    @Test public void trackerKeepsTheLastEightSends() {
        ClockReceipt.Tracker tracker = new ClockReceipt.Tracker();
        // Nine sends go out with no request() call, so sequence 1 is pushed out and sequences 2
        // through 9 stay matchable.
        for (long sequence = 1; sequence <= 9; sequence++) tracker.sent(sequence, 0);
        assertFalse(tracker.acknowledge(1, 10));
        assertTrue(tracker.acknowledge(2, 10));
        assertFalse(tracker.acknowledge(1, 10));
        assertTrue(tracker.acknowledge(9, 10));
    }
}
