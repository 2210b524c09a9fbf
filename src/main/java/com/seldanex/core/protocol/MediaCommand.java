/*
 * Closed set of media control commands, each tied to the lowercase string sent on the wire;
 * Companion.fromWire maps a received string back to its constant.
 */
package com.seldanex.core.protocol;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 媒体控制命令，线上以 wire 字符串表示。
 */
public enum MediaCommand {
    PREV("prev"),
    NEXT("next"),
    PLAY("play"),
    PAUSE("pause");

    public static final Companion Companion = new Companion(null);
    /**
     * Built once from values() so fromWire can iterate without copying the array on each call.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    /** 线上传输用的命令值。 */
    private final String wire;

    MediaCommand(String wire) {
        this.wire = wire;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public final String getWire() {
        return this.wire;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Linear, case-sensitive exact match over all constants; returns null for an unknown
         * string or null input, e.g. "Play" gives null.
         */
        public final MediaCommand fromWire(String value) {
            Iterator iterator = MediaCommand.getEntries().iterator();
            while (iterator.hasNext()) {
                MediaCommand command = (MediaCommand) iterator.next();
                if (Intrinsics.areEqual(command.getWire(), value)) {
                    return command;
                }
            }
            return null;
        }
    }
}
