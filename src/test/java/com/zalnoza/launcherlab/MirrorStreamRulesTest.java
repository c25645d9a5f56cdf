/*
 * Feeds hand-built byte streams through an anonymous UsbPhone whose stream() returns them, then
 * checks how the launcher reacts. Each malformed stream must end the session and leave its reason
 * as the status text. A stream whose only frame comes before any config must keep the session open
 * without reaching the active state.
 */
package com.zalnoza.launcherlab;

import android.media.MediaCodec;

import com.zalnoza.launcherlab.stubs.MtkDecoder;
import com.zalnoza.launcherlab.stubs.UsbPhone;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class MirrorStreamRulesTest extends Launched {
    interface Writer { void write(DataOutputStream out) throws Exception; }

    /**
     * Drops window focus before each test, so every session here begins from the click in
     * session().
     */
    @Before public void noAutoStart() { MtkDecoder.install(); controller.windowFocusChanged(false); }

    UsbPhone session(Writer writer) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writer.write(new DataOutputStream(bytes));
        // When the launcher claims the accessory, claim() sends whatever stream() returns, so the
        // crafted bytes replace the normal header, config, frames and clock.
        UsbPhone phone = new UsbPhone(1280, 720, 0L, "UTC") {
            @Override public byte[] stream() { return bytes.toByteArray(); }
        };
        phone.plug();
        click("Duplicar");
        return phone;
    }

    @Test public void malformedStreamsEndTheSessionWithTheirReason() throws Exception {
        // In order: a wrong header; an unknown packet type 9; a config with width 1281; a clock
        // packet declaring 513 bytes with none after it. reasons[i] holds the matching status
        // text.
        Writer[] streams = {
            out -> out.writeInt(0x12345678),
            out -> { out.writeInt(UsbPhone.STREAM_HEADER); out.writeInt(9); },
            out -> { out.writeInt(UsbPhone.STREAM_HEADER); UsbPhone.config(out, 1281, 720); },
            out -> { out.writeInt(UsbPhone.STREAM_HEADER); out.writeInt(3); out.writeInt(513); }};
        String[] reasons = {"Datos USB sin inicio de sesión. Reconecta el cable USB.", "Paquete USB desconocido",
                "Resolución inválida", "Tamaño de paquete inválido"};
        for (int i = 0; i < streams.length; i++) {
            UsbPhone phone = session(streams[i]);
            until(() -> !service.active());
            assertEquals(reasons[i], activity.state.getText().toString());
            // Unplugging between iterations lets the next session plug in a fresh phone.
            phone.unplug();
        }
    }

    @Test public void framesBeforeConfigAreDroppedAndAClockWithoutSeqIsNotConfirmed() throws Exception {
        long utc = 1_790_000_000_000L;
        UsbPhone phone = session(out -> {
            out.writeInt(UsbPhone.STREAM_HEADER);
            UsbPhone.frame(out, 0L, MediaCodec.BUFFER_FLAG_KEY_FRAME, UsbPhone.nal(0x65, 1280, 720, 0));
            UsbPhone.clock(out, new JSONObject().put("utc", utc).put("zone", "Asia/Tokyo").put("offset", 32400));
        });
        until(() -> LauncherClock.INSTANCE.phoneUtc == utc);
        // Runs the main looper and also gives the USB thread real time, so a late frame or
        // confirmation would have time to show up before the asserts.
        idle(1000); Thread.sleep(1200);
        assertTrue(service.active());
        assertNotEquals("Duplicación activa", activity.state.getText().toString());
        assertTrue(phone.confirmed.isEmpty());
    }
}
