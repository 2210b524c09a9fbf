package com.seldanex.core.protocol;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.tasks.StringFormatter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.enums.EnumEntriesKt;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.enums.EnumEntries;

/**
 * Channel states, each with a one-byte wire code. BY_CODE maps each code to its constant and is
 * filled once in the static block. fromBytes and fromCode use it to decode, and toBytes writes the
 * code as a single byte. Codes 0 to 3 fit in a byte, so a value encoded by toBytes decodes back to
 * the same constant.
 */
public enum ChannelStatus {
    BLE_ACTIVE(0),
    NET_ACTIVE(1),
    DISCONNECTED(2),
    LOW_QUALITY(3);

    /**
     * Declared before the static block that calls getEntries, so ENTRIES is already set when
     * BY_CODE is built.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    private static final Map<Integer, ChannelStatus> BY_CODE;
    private final int code;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final ChannelStatus fromBytes(byte[] bytes) {
            Intrinsics.checkNotNullParameter(bytes, "bytes");
            if (bytes.length == 0) {
                throw new IllegalArgumentException("通道状态载荷为空");
            }
            // Only the first byte is read, and any extra bytes are ignored. Masking with 255 makes
            // the byte unsigned: {0x01} gives code 1, NET_ACTIVE, while 0xFF gives 255 rather than
            // -1, which then fails as an unknown code.
            return fromCode(bytes[0] & 255);
        }

        public final ChannelStatus fromCode(int code) {
            // Any code outside 0 to 3 finds no entry and falls through to the exception.
            ChannelStatus channelStatus = ChannelStatus.BY_CODE.get(Integer.valueOf(code));
            if (channelStatus != null) {
                return channelStatus;
            }
            throw new IllegalArgumentException(StringFormatter.concatInt("未知通道状态码: ", code));
        }

        private Companion() {
        }
    }

    static {
        EnumEntries entries = getEntries();
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(entries, 10));
        // The capacity never goes below 16, whatever mapCapacity returns for these four entries.
        if (capacity < 16) {
            capacity = 16;
        }
        LinkedHashMap<Integer, ChannelStatus> linkedHashMap = new LinkedHashMap<>(capacity);
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            ChannelStatus channelStatus = (ChannelStatus) iterator.next();
            // Each code is a distinct key. A repeated code would replace the earlier constant.
            linkedHashMap.put(Integer.valueOf(channelStatus.code), channelStatus);
        }
        BY_CODE = linkedHashMap;
    }

    ChannelStatus(int code) {
        this.code = code;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public final int getCode() {
        return this.code;
    }

    public final byte[] toBytes() {
        return new byte[]{(byte) this.code};
    }
}
