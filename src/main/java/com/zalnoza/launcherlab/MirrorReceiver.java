/*
 * Reads a framed binary session from the USB link and plays its H.264 video onto a Surface through
 * a hardware MediaCodec decoder, forwarding size, clock and status changes to an Events listener.
 * The session thread in run() parses packets typed by a leading int: 1 configures video with a
 * size and SPS/PPS, 2 carries one frame, 3 carries clock JSON, and a repeated stream header resets
 * video state. Decoder, Surface, parameter sets and the buffered key frame are shared with
 * setSurface, clearSurface and close, so every touch of them happens under renderLock.
 */
package com.zalnoza.launcherlab;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class MirrorReceiver {
    private static final String TAG = "AutoHUMirrorUSB";
    /**
     * Magic int that must open the stream; the same value arriving later as a packet type restarts
     * video state without ending the session.
     */
    private static final int STREAM_HEADER = 1095259442;
    private static final class KeyFrame {
        final byte[] data; final long pts; final int flags;
        KeyFrame(byte[] data, long pts, int flags) { this.data = data; this.pts = pts; this.flags = flags; }
    }
    /**
     * Called from the session thread; the four-argument clock falls back to the three-argument
     * one, so an implementer may override either.
     */
    interface Events {
        default void resetVideo() {}
        default void clock(long utcMillis, String timeZone, int offsetSeconds, long sequence) {
            clock(utcMillis, timeZone, offsetSeconds);
        }
        default void clock(long utcMillis, String timeZone, int offsetSeconds) {}
        void size(int width, int height);
        void status(String text);
        void ended();
    }
    final UsbHostLink usb;
    private final Object renderLock = new Object();
    private final Events events;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private MediaCodec decoder;
    private Surface surface;
    private volatile boolean closed;
    /**
     * needsKey makes render drop dependent frames until a frame has been queued to a fresh
     * decoder; announced limits how often the active status is sent.
     */
    private boolean needsKey = true, announced;
    private KeyFrame pendingKey;
    /**
     * Set when a dependent frame was dropped after the buffered key frame, so replaying that key
     * alone would leave a gap and the decoder must wait for the next key frame.
     */
    private boolean skippedDependentFrame;
    volatile String failure; private int width, height, rendered, decodeFailures;
    private byte[] sps, pps; private long lastAnnounced;

    MirrorReceiver(Context context, Events events) { this.events = events; usb = new UsbHostLink(context, events); }
    void start() { new Thread(this::run, "mirror-usb-session").start(); }
    /**
     * A new Surface releases the decoder because MediaCodec stays bound to the Surface it was
     * configured with; the next decode call recreates it.
     */
    void setSurface(Surface surface) {
        synchronized(renderLock) {
            if (closed || this.surface == surface) return;
            releaseDecoder(); this.surface = surface;
            events.status(surface == null ? "USB conectado · video suspendido" : "Reconstruyendo imagen");
        }
    }
    void clearSurface(Surface surface) {
        synchronized(renderLock) { if (this.surface == surface) { releaseDecoder(); this.surface = null; } }
    }

    /**
     * closed is set before taking the lock so the packet loop and the input wait loop in decode
     * stop at their next check.
     */
    void close() { closed = true; usb.close(); synchronized(renderLock) { releaseDecoder(); pendingKey = null; surface = null; } }
    private void releaseDecoder() {
        if(decoder != null) { try{decoder.stop();}catch(Exception ignored){} try{decoder.release();}catch(Exception ignored){} decoder=null; }
        needsKey=true; announced=false;
    }
    /**
     * Reads an int length in the range 1 to max, then exactly that many bytes; clock packets allow
     * 512 bytes and frames 2 MiB, and anything outside throws and ends the session.
     */
    private byte[] block(DataInputStream in, int max) throws IOException { int n=in.readInt(); if(n<1||n>max) throw new IOException("Tamaño de paquete inválido"); byte[] b=new byte[n]; in.readFully(b); return b; }
    private void run() {
        // presentPendingVideo is handed to the link as a callback, so buffered video can be
        // flushed between packets.
        try(DataInputStream in=new DataInputStream(new BufferedInputStream(usb.open(this::presentPendingVideo), 32768))) {
            if(in.readInt() != STREAM_HEADER) throw new IOException("Datos USB sin inicio de sesión. Reconecta el cable USB.");
            events.status("USB conectado · esperando datos");
            while(!closed) {
                int type=in.readInt();
                if(type==1) configureVideo(in);
                else if(type==2) {
                    long pts=in.readLong(); int flags=in.readInt(); render(block(in,2*1024*1024),pts,flags);
                } else if(type==3) {
                    byte[] b=block(in,512); JSONObject o=new JSONObject(new String(b,StandardCharsets.UTF_8));
                    // Clock packets also flush any buffered key frame and decoder output, so the
                    // picture can advance while no frames arrive.
                    events.clock(o.getLong("utc"), o.getString("zone"), o.getInt("offset"), o.optLong("seq", 0)); presentPendingVideo();
                } else if(type==STREAM_HEADER) { synchronized(renderLock){releaseDecoder();pendingKey=null;sps=pps=null;width=height=0;} events.resetVideo(); events.status("USB conectado · esperando video"); }
                else throw new IOException("Paquete USB desconocido");
            }
        } catch(Exception e) { if(!closed) { failure=e.getMessage(); Log.w(TAG,"Session failed: "+failure); } }
        finally { close(); events.ended(); }
    }
    private void configureVideo(DataInputStream in) throws IOException {
        int w=in.readInt(), h=in.readInt();
        // Both sides must be 16 to 1280 pixels; for example 1920x1080 throws and ends the session.
        if(w<16||h<16||w>1280||h>1280) throw new IOException("Resolución inválida");
        byte[] nextSps=block(in,64*1024), nextPps=block(in,64*1024);
        // New parameter sets make the current decoder and any buffered key frame unusable; the
        // decoder is rebuilt lazily with them on the next decode.
        synchronized(renderLock){ releaseDecoder(); pendingKey=null; width=w; height=h; sps=nextSps; pps=nextPps; }
        events.size(w,h);
    }
    private void render(byte[] data, long pts, int flags) throws IOException {
        synchronized(renderLock) {
            // Frames that arrive before the first type 1 packet are dropped silently.
            if(closed||sps==null||pps==null) return;
            boolean key=(flags&MediaCodec.BUFFER_FLAG_KEY_FRAME)!=0;
            if(!surfaceReady()) {
                // Until the Surface is valid, keep only the latest key frame. Dependent frames
                // are dropped because they cannot decode without their reference picture.
                if(key) { pendingKey=new KeyFrame(data,pts,flags); skippedDependentFrame=false; }
                else if(pendingKey != null) skippedDependentFrame=true;
                return;
            }

            // A new key frame replaces the buffered one; otherwise the buffered key is queued
            // first so this dependent frame has its reference.
            if(key) pendingKey=null; else playPendingKey();
            if(!key&&needsKey) return;
            decode(data,pts,flags);
        }
    }

    /**
     * Reads the field once so the null check and isValid use the same object.
     */
    private boolean surfaceReady() { Surface current=surface; return current != null && current.isValid(); }



    private void presentPendingVideo() throws IOException {
        synchronized(renderLock) {
            if(closed || !surfaceReady()) return;
            playPendingKey();
            // A RuntimeException while draining releases the decoder and counts toward the
            // three-failure limit.
            if(decoder != null) { try { drain(); } catch(RuntimeException e) { recoverDecoder(e); } }
        }
    }

    private void playPendingKey() throws IOException {
        KeyFrame key=pendingKey;
        if(key==null) return;
        pendingKey=null;
        decode(key.data,key.pts,key.flags);
        // Gaps left by dropped dependent frames make the decoder wait for a later key frame.
        if(skippedDependentFrame) needsKey=true;
        if(decoder != null) Log.i(TAG,"Submitted buffered key frame after Surface became ready");
    }
    private void decode(byte[] data,long pts,int flags) throws IOException {
        try {
            if(decoder==null) {
                MediaFormat f=MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,width,height);
                f.setByteBuffer("csd-0",ByteBuffer.wrap(sps)); f.setByteBuffer("csd-1",ByteBuffer.wrap(pps));
                decoder=MediaCodec.createByCodecName("OMX.MTK.VIDEO.DECODER.AVC");
                decoder.configure(f,surface,null,0); decoder.start();
            }
            // Waits about 500 ms for an input slot, polling 10 ms at a time and draining output
            // between tries to free slots.
            long deadline=SystemClock.elapsedRealtime()+500; int slot=-1;
            while(!closed) { slot=decoder.dequeueInputBuffer(10_000); if(slot>=0) break; drain(); if(SystemClock.elapsedRealtime()>deadline) throw new IOException("Decoder ocupado"); }
            if(closed) return; ByteBuffer in=decoder.getInputBuffer(slot); if(in==null||in.capacity()<data.length) throw new IOException("Cuadro demasiado grande");
            // needsKey and decodeFailures are cleared only after a frame was queued and drained
            // without error.
            in.clear(); in.put(data); decoder.queueInputBuffer(slot,0,data.length,pts,flags); needsKey=false; drain(); decodeFailures=0;
        } catch(Exception e) { recoverDecoder(e); }
    }

    private void recoverDecoder(Exception cause) throws IOException {
        // Any exception in decode, including a busy or too-small input buffer, lands here; the
        // third consecutive failure throws out of run and ends the session.
        releaseDecoder(); decodeFailures++; if(decodeFailures>=3) throw new IOException("No se pudo recuperar el decoder", cause);
        events.status("Reconstruyendo imagen");
    }
    /**
     * Renders at most 32 outputs per call; negative codes other than try-again, such as format
     * changes, just continue the loop.
     */
    private void drain() {
        for(int i=0;i<32;i++) { int out=decoder.dequeueOutputBuffer(info,0); if(out>=0) { decoder.releaseOutputBuffer(out,true); rendered++; if(rendered==1||rendered%120==0) Log.i(TAG,"decoderOutputs="+rendered); announceActive(); } else if(out==MediaCodec.INFO_TRY_AGAIN_LATER) return; }
    }
    private void announceActive() {
        // Sends the active status at most once per second, or immediately after releaseDecoder
        // clears announced.
        long now=SystemClock.elapsedRealtime(); if(!announced||now-lastAnnounced>1_000) { announced=true; lastAnnounced=now; events.status("Duplicación activa"); }
    }
}
