/*
 * Builds and parses 16-byte receipt frames (a 4-byte magic, a version int and a positive sequence
 * long) and matches incoming receipts against recently sent sequences. Decoder turns raw bytes
 * into sequence callbacks, and a caller can feed those to Tracker.acknowledge, whose success then
 * drives confirmed().
 */
package com.zalnoza.usb;

import java.nio.ByteBuffer;

/** Fixed 16-byte clock receipt: magic, version, sequence. */
public final class ClockReceipt {
    public static final String URI = "https://developer.android.com/develop/connectivity/usb/accessory?ahuClockAck=1#ahu-clock-v1";
    private static final int MAGIC = 0x4148434B; // "AHCK"
    private static final int VERSION = 1;

    private ClockReceipt() {}

    /**
     * Zero and negative sequences are refused, because the decoder and tracker both treat them as
     * invalid.
     */
    public static byte[] encode(long sequence) {
        if (sequence <= 0) throw new IllegalArgumentException("sequence");
        return ByteBuffer.allocate(16).putInt(MAGIC).putInt(VERSION).putLong(sequence).array();
    }

    public interface Listener { void received(long sequence); }

    /** Reassembles receipt frames from a byte stream, resynchronising on the magic bytes. */
    public static final class Decoder {
        private final byte[] frame = new byte[16];
        private int used;

        public void accept(byte[] data, int offset, int length, Listener listener) {
            if (offset < 0 || length < 0 || offset > data.length - length) throw new IndexOutOfBoundsException();
            for (int i = offset; i < offset + length; i++) {
                byte value = data[i];
                // While matching the magic, the byte must equal the next magic byte; at used=2
                // that is the byte at shift 8. On a mismatch the match restarts at one when the
                // byte is the magic's first byte, 0x41, otherwise at zero.
                if (used < 4 && value != (byte) (MAGIC >>> (24 - used * 8))) {
                    used = value == 0x41 ? 1 : 0;
                    if (used == 1) frame[0] = value;
                    continue;
                }
                frame[used++] = value;
                if (used != frame.length) continue;
                ByteBuffer in = ByteBuffer.wrap(frame);
                in.getInt();
                int version = in.getInt();
                long sequence = in.getLong();
                // The reset happens before the callback, so a frame with the wrong version or a
                // non-positive sequence is dropped, and a listener that throws still leaves the
                // decoder ready for a new frame.
                used = 0;
                if (version == VERSION && sequence > 0) listener.received(sequence);
            }
        }
    }

    /** Correlates acknowledged sequences with recently sent ones. */
    public static final class Tracker {
        /**
         * The ring holds the last eight sends. Its zero-filled slots can never match, because
         * acknowledge rejects sequences that are not positive.
         */
        private final long[] sequences = new long[8];
        private final long[] sentAt = new long[8];
        private int next;
        private long latest, floor, lastAck, confirmedAt = -1;

        /**
         * Only sequences sent after this call can confirm.
         */
        public synchronized void request() { floor = latest; confirmedAt = -1; }

        public synchronized void sent(long sequence, long time) {
            if (sequence <= latest) throw new IllegalArgumentException("sequence order");
            latest = sequence;
            sequences[next] = sequence;
            sentAt[next] = time;
            next = (next + 1) % sequences.length;
        }

        public synchronized boolean acknowledge(long sequence, long now) {
            if (sequence <= 0 || sequence <= floor || sequence <= lastAck) return false;
            for (int i = 0; i < sequences.length; i++) {
                if (sequences[i] != sequence) continue;
                // An acknowledgement must arrive within 8000 time units of its send. A send at
                // 1000 accepts an acknowledgement at 9000 and rejects one at 9001.
                if (now < sentAt[i] || now - sentAt[i] > 8_000) continue;
                lastAck = sequence;
                confirmedAt = now;
                return true;
            }
            return false;
        }

        public synchronized boolean confirmed(long now) {
            // Confirmation lasts under 5000 time units after the accepted acknowledgement.
            return confirmedAt >= 0 && now >= confirmedAt && now - confirmedAt < 5_000;
        }
    }
}
