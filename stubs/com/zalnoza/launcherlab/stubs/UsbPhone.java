package com.zalnoza.launcherlab.stubs;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaCodec;
import android.os.SystemClock;

import com.zalnoza.usb.ClockReceipt;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone on the head unit's USB port, a device that is not rebuilt here. It
 * enumerates as an MTP phone of an accepted vendor, answers the Android Open Accessory handshake
 * (GET_PROTOCOL 2, the six identity strings, START), re-enumerates as the accessory 18d1:2d01 and
 * then sends what a mirroring phone sends, built from the video size, time and zone it is given:
 * the session header, the video config, a key frame and a frame, and its clock. Receipts written
 * back go through ClockReceipt.Decoder and Tracker, as on the phone. Connection is the
 * UsbDeviceConnection shadow that carries the transfers: register it with @Config(shadows).
 */
public class UsbPhone {
    public static final int STREAM_HEADER = 1095259442;
    static volatile UsbPhone plugged;
    public final int width, height;
    public final long utc;
    public final String zone;
    public final String[] identity = new String[6];
    public final List<Long> confirmed = new CopyOnWriteArrayList<>();
    final ClockReceipt.Decoder receipts = new ClockReceipt.Decoder();
    final ClockReceipt.Tracker tracker = new ClockReceipt.Tracker();
    final LinkedBlockingQueue<byte[]> incoming = new LinkedBlockingQueue<>();
    byte[] pending = new byte[0];
    int offset;
    long sequence;
    public volatile UsbDevice device;

    public UsbPhone(int width, int height, long utc, String zone) {
        this.width = width; this.height = height; this.utc = utc; this.zone = zone;
    }

    static ShadowUsbManager usb() {
        return shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    }

    /** The phone appears on the bus with one interface holding a bulk IN and a bulk OUT endpoint. */
    void enumerate(String name, int vendor, int product, UsbInterface intf, int outAddress) {
        intf.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(outAddress, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "phone", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[]{intf});
        device = new UsbDevice.Builder(name, vendor, product, 0, 0, 0, "Phone", "Phone", "1.0",
                new UsbConfiguration[]{configuration}, "0123456789", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() { public String getSerial(String pack) { return "0123456789"; } });
        usb().addOrUpdateUsbDevice(device, true);
    }

    /** Plugs the phone in as an MTP device, with permission granted. */
    public UsbDevice plug() {
        plugged = this;
        enumerate("/dev/bus/usb/001/002", 0x04e8, 0x6860, new UsbInterface(0, 0, "MTP", 6, 1, 1), 0x02);
        return device;
    }

    public void unplug() {
        usb().removeUsbDevice(device);
        incoming.offer(new byte[0]);
    }

    /** START: the phone leaves and comes back as the accessory. */
    void reenumerate() {
        usb().removeUsbDevice(device);
        enumerate("/dev/bus/usb/001/003", 0x18d1, 0x2d01, new UsbInterface(0, 0, "accessory", 0xff, 0xff, 0), 0x01);
    }

    /** The launcher claims the accessory: the phone starts its stream anew. */
    synchronized boolean claim() {
        if (device.getVendorId() != 0x18d1) return false;
        incoming.clear(); pending = new byte[0]; offset = 0;
        send(stream());
        return true;
    }

    /** What the phone sends once the launcher reads the accessory. */
    public byte[] stream() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(STREAM_HEADER);
            config(out, width, height);
            frame(out, 0L, MediaCodec.BUFFER_FLAG_KEY_FRAME, nal(0x65, width, height, 0));
            frame(out, 33_333L, 0, nal(0x41, width, height, 1));
            int offsetSeconds = TimeZone.getTimeZone(zone).getOffset(utc) / 1000;
            clock(out, new JSONObject().put("utc", utc).put("zone", zone)
                    .put("offset", offsetSeconds).put("seq", ++sequence));
        } catch (IOException | JSONException e) { throw new IllegalStateException(e); }
        tracker.request();
        tracker.sent(sequence, SystemClock.elapsedRealtime());
        return bytes.toByteArray();
    }

    /** A NAL unit of the given type that carries the picture size and its index. */
    public static byte[] nal(int type, int width, int height, int index) {
        return new byte[]{0, 0, 0, 1, (byte) type, (byte) (width >> 8), (byte) width,
                (byte) (height >> 8), (byte) height, (byte) index};
    }

    public static void block(DataOutputStream out, byte[] data) throws IOException { out.writeInt(data.length); out.write(data); }

    public static void config(DataOutputStream out, int width, int height) throws IOException {
        out.writeInt(1); out.writeInt(width); out.writeInt(height);
        block(out, nal(0x67, width, height, 0)); block(out, nal(0x68, width, height, 0));
    }

    public static void frame(DataOutputStream out, long pts, int flags, byte[] data) throws IOException {
        out.writeInt(2); out.writeLong(pts); out.writeInt(flags); block(out, data);
    }

    public static void clock(DataOutputStream out, JSONObject clock) throws IOException {
        out.writeInt(3); block(out, clock.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Queues bytes for the launcher's next bulk IN reads. */
    public void send(byte[] data) { incoming.offer(data); }

    int control(int request, int index, byte[] buffer, int length) {
        if (request == 51) { buffer[0] = 2; buffer[1] = 0; return 2; }
        if (request == 52 && index >= 0 && index < identity.length) {
            identity[index] = new String(buffer, 0, Math.max(0, length - 1), StandardCharsets.UTF_8);
            return length;
        }
        if (request == 53) { reenumerate(); return 0; }
        return -1;
    }

    int bulk(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) throws InterruptedException {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            receipts.accept(buffer, 0, length, seq -> {
                if (tracker.acknowledge(seq, SystemClock.elapsedRealtime())) confirmed.add(seq);
            });
            return length;
        }
        synchronized (this) {
            if (offset == pending.length) {
                byte[] next = incoming.poll(timeout, TimeUnit.MILLISECONDS);
                if (next == null) return -1;
                pending = next; offset = 0;
            }
            int count = Math.min(length, pending.length - offset);
            System.arraycopy(pending, offset, buffer, 0, count);
            offset += count;
            return count;
        }
    }

    /** The connection that UsbManager.openDevice hands out, talking to the plugged phone. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        UsbDevice device;

        @Implementation protected void __constructor__(UsbDevice device) { this.device = device; }

        UsbPhone phone() { UsbPhone phone = plugged; return phone != null && device.equals(phone.device) ? phone : null; }

        @Implementation protected int controlTransfer(int type, int request, int value, int index,
                                                      byte[] buffer, int length, int timeout) {
            UsbPhone phone = phone();
            return phone == null ? -1 : phone.control(request, index, buffer, length);
        }

        @Implementation protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            UsbPhone phone = phone();
            try { return phone == null ? -1 : phone.bulk(endpoint, buffer, length, timeout); }
            catch (InterruptedException e) { return -1; }
        }

        @Implementation protected boolean claimInterface(UsbInterface intf, boolean force) {
            UsbPhone phone = phone();
            return phone != null && phone.claim();
        }
        @Implementation protected boolean releaseInterface(UsbInterface intf) { return true; }
        @Implementation protected void close() { UsbPhone phone = plugged; if (phone != null) phone.incoming.offer(new byte[0]); }
    }
}
