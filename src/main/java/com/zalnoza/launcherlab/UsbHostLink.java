package com.zalnoza.launcherlab;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.zalnoza.usb.ClockReceipt;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class UsbHostLink implements Closeable {
    interface IdleRead { void run() throws IOException; }
    static final String ACTION = "com.example.launcherlab.USB_PERMISSION";
    static final String SERIAL = "AutoHU-Mirror-USB-v1";
    final Context context;
    final UsbManager manager;
    final MirrorReceiver.Events events;
    final ThreadPoolExecutor replies = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<Runnable>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
    volatile UsbDeviceConnection connection;
    UsbInterface claimed;
    UsbEndpoint input;
    UsbEndpoint output;
    volatile boolean closed;
    volatile boolean awaitingPermission;
    final Set<String> requested = new HashSet<>();
    final Set<String> observed = new HashSet<>();
    static String lastInventory = "";

    UsbHostLink(Context c, MirrorReceiver.Events e) {
        context = c.getApplicationContext();
        manager = (UsbManager) c.getSystemService(Context.USB_SERVICE);
        events = e;
    }

    static boolean accessory(UsbDevice d) {
        return UsbPhonePolicy.accessory(d.getVendorId(), d.getProductId());
    }

    static boolean phone(UsbDevice d) {
        boolean adb = false;
        int[] classes = new int[d.getInterfaceCount()];
        for (int i = 0; i < classes.length; i++) {
            UsbInterface intf = d.getInterface(i);
            classes[i] = intf.getInterfaceClass();
            adb |= (classes[i] == UsbConstants.USB_CLASS_VENDOR_SPEC) && intf.getInterfaceSubclass() == 0x42
                    && intf.getInterfaceProtocol() == 0x01;
        }
        return UsbPhonePolicy.candidate(d.getVendorId(), d.getProductId(), classes, adb);
    }

    static String describe(UsbDevice device) {
        StringBuilder builder = new StringBuilder(String.format(Locale.US,
                "vid=%04x pid=%04x", device.getVendorId(), device.getProductId()));
        for (int interfaceIndex = 0; interfaceIndex < device.getInterfaceCount(); interfaceIndex++) {
            UsbInterface intf = device.getInterface(interfaceIndex);
            builder.append(" if=").append(intf.getInterfaceClass()).append('/')
                    .append(intf.getInterfaceSubclass()).append('/')
                    .append(intf.getInterfaceProtocol());
        }
        return builder.toString();
    }

    static String attachedPhone(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        List<String> inventory = new ArrayList<>();
        String fallback = null;
        for (UsbDevice device : manager.getDeviceList().values()) {
            boolean candidate = phone(device);
            inventory.add(describe(device) + " candidate=" + candidate);
            if (candidate && (fallback == null || accessory(device))) fallback = device.getDeviceName();
        }
        Collections.sort(inventory);
        String result = inventory.toString();
        if (!result.equals(lastInventory)) {
            lastInventory = result;
            Log.i("AutoHUMirrorUSB", "USB inventory " + result);
        }
        return fallback;
    }

    void pause() throws IOException {
        if (closed) throw new IOException("USB cerrado");
        SystemClock.sleep(250);
    }

    UsbDevice permittedDevice(UsbDevice previous, boolean accessorySwitch, long deadline)
            throws IOException {
        long firstAccessory = SystemClock.elapsedRealtime() + 2500L;
        while (!closed && SystemClock.elapsedRealtime() < deadline) {
            List<UsbDevice> devices = new ArrayList<>(manager.getDeviceList().values());
            Collections.sort(devices, (a, b) -> Boolean.compare(accessory(b), accessory(a)));
            boolean accessoryVisible = !devices.isEmpty() && accessory(devices.get(0));
            for (UsbDevice device : devices) {
                if (observed.add(device.getDeviceName())) {
                    Log.i("AutoHUMirrorUSB", "enumerated " + describe(device)
                            + " candidate=" + phone(device));
                }
                boolean acceptedSwitch = (previous == null || accessory(device) || (accessorySwitch
                        && SystemClock.elapsedRealtime() >= firstAccessory
                        && !device.getDeviceName().equals(previous.getDeviceName())
                        && device.getVendorId() == previous.getVendorId()
                        && device.getProductId() == previous.getProductId()));
                if (phone(device) && (!accessoryVisible || accessory(device)) && acceptedSwitch) {
                    if (manager.hasPermission(device)) {
                        awaitingPermission = false;
                        Log.i("AutoHUMirrorUSB", "permission granted " + describe(device));
                        return device;
                    }
                    if (requested.add(device.getDeviceName())) {
                        awaitingPermission = true;
                        events.status("Acepta el permiso USB en la pantalla");
                        int flags = Build.VERSION.SDK_INT >= 31
                                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                                : PendingIntent.FLAG_UPDATE_CURRENT;
                        manager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                                new Intent(ACTION).setPackage(context.getPackageName()), flags));
                    }
                }
            }
            pause();
        }
        throw new IOException(previous == null
                ? "No se recibió permiso o teléfono USB"
                : "El teléfono no entró en modo accesorio. Reconecta el cable USB.");
    }

    InputStream open(IdleRead idle) throws IOException {
        events.status("USB · conecta el teléfono al estéreo");
        UsbDevice device = permittedDevice(null, false,
                SystemClock.elapsedRealtime() + 120000L);
        for (int switches = 0; !accessory(device); switches++) {
            if (switches > 0) Log.i("AutoHUMirrorUSB", "Retrying AOA on re-enumerated phone");
            UsbDeviceConnection control = manager.openDevice(device);
            if (control == null) throw new IOException("No se pudo abrir USB");
            try {
                int protocol = 0;
                int sent = -1;
                for (int attempt = 1; attempt <= 3 && !closed; attempt++) {
                    byte[] data = new byte[2];
                    sent = control.controlTransfer(UsbConstants.USB_TYPE_VENDOR
                            | UsbConstants.USB_DIR_IN, 51, 0, 0, data, data.length, 2000);
                    protocol = sent == data.length ? ((data[0] & 255) | ((data[1] & 255) << 8)) : 0;
                    Log.i("AutoHUMirrorUSB", "GET_PROTOCOL attempt=" + attempt
                            + " result=" + sent + " protocol=" + protocol);
                    if (protocol == 1 || protocol == 2) break;
                    SystemClock.sleep(250);
                }
                if (protocol != 1 && protocol != 2) {
                    throw new IOException("Teléfono sin respuesta AOA (" + sent + "). Reconecta el USB.");
                }
                String[] strings = {"AutoHU", "AutoHU Mirror",
                        "Duplicación USB", "1.0", ClockReceipt.URI, SERIAL};
                for (int index = 0; index < strings.length; index++) {
                    byte[] data = (strings[index] + '\u0000').getBytes(StandardCharsets.UTF_8);
                    int result = 0;
                    for (int attempt = 0; attempt < 3 && !closed && result != data.length; attempt++) {
                        result = control.controlTransfer(UsbConstants.USB_TYPE_VENDOR, 52, 0, index,
                                data, data.length, 2000);
                        if (result != data.length) SystemClock.sleep(150);
                    }
                    if (result != data.length) throw new IOException("Identificación AOA fallida");
                }
                if (closed) throw new IOException("USB cerrado antes de START");
                int started = control.controlTransfer(UsbConstants.USB_TYPE_VENDOR, 53, 0, 0,
                        null, 0, 2000);
                Log.i("AutoHUMirrorUSB", "Identity sent; START result=" + started);
                if (started < 0) throw new IOException("Inicio AOA fallido");
                SystemClock.sleep(500);
            } finally { control.close(); }
            events.status("USB detectado · esperando modo accesorio");
            device = permittedDevice(device, switches == 0, SystemClock.elapsedRealtime() + 30000L);
        }
        connection = manager.openDevice(device);
        if (connection == null) throw new IOException("USB ocupado");
        UsbInterface fallback = null;
        UsbEndpoint fallbackIn = null, fallbackOut = null;
        int viableNonAdb = 0;
        for (int interfaceIndex = 0; interfaceIndex < device.getInterfaceCount(); interfaceIndex++) {
            UsbInterface candidate = device.getInterface(interfaceIndex);
            if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC
                    && candidate.getInterfaceSubclass() == 0x42) continue;
            if (candidate.getInterfaceClass() != UsbConstants.USB_CLASS_VENDOR_SPEC
                    && candidate.getInterfaceClass() != UsbConstants.USB_CLASS_PER_INTERFACE) continue;
            UsbEndpoint in = null, out = null;
            for (int endpointIndex = 0; endpointIndex < candidate.getEndpointCount(); endpointIndex++) {
                UsbEndpoint endpoint = candidate.getEndpoint(endpointIndex);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                    else out = endpoint;
                }
            }
            if (in == null || out == null) continue;
            if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC && candidate.getInterfaceSubclass() == 0xff
                    && candidate.getInterfaceProtocol() == 0) {
                claimed = candidate; input = in; output = out; break;
            }
            viableNonAdb++;
            fallback = candidate; fallbackIn = in; fallbackOut = out;
        }
        if (input == null && viableNonAdb == 1) {
            claimed = fallback; input = fallbackIn; output = fallbackOut;
            Log.i("AutoHUMirrorUSB", "Using unique non-ADB bulk interface on verified AOA device");
        }
        Log.i("AutoHUMirrorUSB", "AOA interface selection " + describe(device)
                + " selected=" + (input != null));
        if (input == null || !connection.claimInterface(claimed, false)) {
            throw new IOException("Interfaz de video USB ocupada o ausente");
        }
        String name = device.getDeviceName();
        events.status("USB conectado · acepta compartir pantalla en el teléfono");
        return new InputStream() {
            final byte[] packet = new byte[16 * 1024];
            int offset, length;
            long lastPacket = SystemClock.elapsedRealtime();
            boolean warned;
            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 255;
            }
            @Override public int read(byte[] target, int position, int amount) throws IOException {
                if (amount == 0) return 0;
                while (offset == length) {
                    UsbDeviceConnection active = connection;
                    if (closed || active == null || !manager.getDeviceList().containsKey(name)) throw new EOFException("USB desconectado");
                    int received = active.bulkTransfer(input, packet, packet.length, 1000);
                    if (received > 0) {
                        offset = 0; length = received; lastPacket = SystemClock.elapsedRealtime();
                        warned = false; break;
                    }
                    if (!closed) idle.run();
                    if (!warned && SystemClock.elapsedRealtime() - lastPacket > 15000) {
                        warned = true; events.status("USB conectado · esperando imagen");
                    }
                }
                int count = Math.min(amount, length - offset);
                System.arraycopy(packet, offset, target, position, count);
                offset += count;
                return count;
            }
            @Override public void close() { UsbHostLink.this.close(); }
        };
    }

    void confirmClock(long id) {
        if (id <= 0 || closed) return;
        try {
            replies.execute(() -> {
                UsbDeviceConnection active = connection;
                UsbEndpoint sender = output;
                if (closed || active == null || sender == null) return;
                byte[] receipt = ClockReceipt.encode(id);
                try {
                    if (active.bulkTransfer(sender, receipt, receipt.length, 500) != receipt.length)
                        Log.w("AutoHUMirrorUSB", "Clock receipt write incomplete");
                } catch (RuntimeException failure) {
                    if (!closed) Log.w("AutoHUMirrorUSB", "Clock receipt channel unavailable");
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The executor is shut down once the link closes.
        }
    }

    @Override public void close() {
        closed = true;
        replies.shutdownNow();
        UsbDeviceConnection old = connection;
        if (old != null) { if (claimed != null) old.releaseInterface(claimed); old.close(); connection = null; }
    }
}
