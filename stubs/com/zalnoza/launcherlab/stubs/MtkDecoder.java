package com.zalnoza.launcherlab.stubs;

import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stand-in for the head unit's MTK H.264 decoder, a device that is not rebuilt here: a codec
 * registered with Robolectric's MediaCodec shadow under the name that MirrorReceiver asks for. It
 * passes each frame through to its output, which the launcher renders to the mirror surface.
 */
public final class MtkDecoder {
    public static final String NAME = "OMX.MTK.VIDEO.DECODER.AVC";

    private MtkDecoder() {}

    public static void install() {
        ShadowMediaCodec.addDecoder(NAME, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                (in, out) -> out.put(in)));
    }
}
