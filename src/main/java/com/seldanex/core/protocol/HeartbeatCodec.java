/*
 * A heartbeat payload is one unsigned 32-bit value at offset 0 of a four-byte array. It is encoded
 * and decoded with LocationFrameCodec's helpers, so the byte order is whatever those helpers use.
 * The interval and timeout-count constants are not read in this class.
 */
package com.seldanex.core.protocol;

import kotlin.jvm.internal.Intrinsics;

import app.tasks.StringFormatter;

public final class HeartbeatCodec {
    private static final int HEARTBEAT_LENGTH = 4;
    public static final HeartbeatCodec INSTANCE = new HeartbeatCodec();
    public static final long HEARTBEAT_INTERVAL_MS = 2000;
    public static final int HEARTBEAT_TIMEOUT_COUNT = 3;

    private HeartbeatCodec() {
    }

    /**
     * Rejects a payload shorter than four bytes and ignores any bytes after the first four. The
     * result is a long, so a value read by getUInt32 is not squeezed into a signed int.
     */
    public final long decode(byte[] bytes) {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        if (bytes.length < HEARTBEAT_LENGTH) {
            throw new IllegalArgumentException(StringFormatter.concatInt("心跳包长度不足: ", bytes.length).toString());
        }
        return LocationFrameCodec.INSTANCE.getUInt32(bytes, 0);
    }

    /**
     * Always returns a new four-byte array, filled by putUInt32 at offset 0.
     */
    public final byte[] encode(long value) {
        byte[] bytes = new byte[HEARTBEAT_LENGTH];
        LocationFrameCodec.INSTANCE.putUInt32(bytes, 0, value);
        return bytes;
    }
}
