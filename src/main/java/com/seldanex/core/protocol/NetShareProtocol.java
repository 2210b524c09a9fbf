/*
 * Holds the constants of the network sharing link and builds and parses small JSON text messages
 * with string templates and regular expressions instead of a JSON parser. Every message carries a
 * "type" field. Builders emit fixed templates, while readers either check the type through
 * messageTypeOf first (sharing, status) or look only for their own key (media). Status text goes
 * through escapeJson on the way out, and statusTextOf undoes part of that escaping.
 */
package com.seldanex.core.protocol;

import kotlin.jvm.internal.Intrinsics;

import app.tasks.StringFormatter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 网络共享链路的常量，以及 JSON 文本消息的生成与解析。
 */
public final class NetShareProtocol {

    public static final int DEFAULT_PORT = 8765;
    public static final int PORT_RANGE = 5;
    public static final String WS_PATH = "/gps";
    public static final String HEADER_ISSUED_TOKEN = "X-Gallarel-Token";
    public static final String HEADER_SOURCE_DEVICE = "X-Gallarel-Device";

    /** NSD/mDNS 服务类型（零配置发现）。 */
    public static final String SERVICE_TYPE = "_gallarel-share._tcp.";
    public static final String SERVICE_NAME_PREFIX = "GallaRelShare";
    public static final String TXT_KEY_NAME = "name";
    public static final String TXT_KEY_DEVICE_ID = "id";

    public static final String MSG_LOCATION = "location";
    public static final String MSG_HEARTBEAT = "heartbeat";
    public static final String MSG_MEDIA = "media";
    public static final String MSG_SHARING = "sharing";
    public static final String MSG_STATUS = "status";
    public static final String MSG_BYE = "bye";
    public static final String MSG_QUALITY = "quality";

    public static final NetShareProtocol INSTANCE = new NetShareProtocol();

    private NetShareProtocol() {
    }

    /**
     * Fixed text whose type value equals MSG_HEARTBEAT; byeJson likewise matches MSG_BYE.
     */
    public final String heartbeatJson() {
        return "{\"type\":\"heartbeat\"}";
    }

    public final String byeJson() {
        return "{\"type\":\"bye\"}";
    }

    public final String messageTypeOf(String json) {
        Intrinsics.checkNotNullParameter(json, "json");
        // Finds the first "type" key whose quoted value is only lowercase ASCII letters, allowing
        // whitespace around the colon, and returns null if none matches; the pattern is compiled
        // on every call.
        Pattern compile = Pattern.compile("\"type\"\\s*:\\s*\"([a-z]+)\"");
        Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
        Matcher matcher = compile.matcher(json);
        Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
        return matcher.find() ? matcher.group(1) : null;
    }

    public final String mediaJson(MediaCommand cmd) {
        Intrinsics.checkNotNullParameter(cmd, "cmd");
        return StringFormatter.concat("{\"type\":\"media\",\"cmd\":\"", cmd.getWire(), "\"}");
    }

    public final MediaCommand mediaCommandOf(String json) {
        Intrinsics.checkNotNullParameter(json, "json");
        // The message type is not checked: any text with a lowercase "cmd" value is accepted, and
        // an unknown command such as "stop" yields null via fromWire.
        Pattern compile = Pattern.compile("\"cmd\"\\s*:\\s*\"([a-z]+)\"");
        Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
        Matcher matcher = compile.matcher(json);
        Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
        String found = matcher.find() ? matcher.group(1) : null;
        if (found != null) {
            return MediaCommand.Companion.fromWire(found);
        }
        return null;
    }

    public final String sharingJson(boolean on) {
        // The boolean is appended as a bare literal, e.g. {"type":"sharing","on":true}.
        return "{\"type\":\"sharing\",\"on\":" + on + "}";
    }

    public final Boolean sharingStateOf(String json) {
        Intrinsics.checkNotNullParameter(json, "json");
        // Returns null unless the type is sharing and an unquoted true or false follows "on"; a
        // quoted "true" does not match.
        if (Intrinsics.areEqual(messageTypeOf(json), MSG_SHARING)) {
            Pattern compile = Pattern.compile("\"on\"\\s*:\\s*(true|false)");
            Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
            Matcher matcher = compile.matcher(json);
            Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
            String found = matcher.find() ? matcher.group(1) : null;
            if (found != null) {
                return Boolean.parseBoolean(found);
            }
            return null;
        }
        return null;
    }

    public final String statusJson(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        return StringFormatter.concat("{\"type\":\"status\",\"text\":\"", escapeJson(text), "\"}");
    }

    public final String statusTextOf(String json) {
        Intrinsics.checkNotNullParameter(json, "json");
        if (Intrinsics.areEqual(messageTypeOf(json), MSG_STATUS)) {
            // Captures the first quoted "text" value, letting backslash escapes such as \" pass
            // inside so the match ends only at an unescaped quote.
            Pattern compile = Pattern.compile("\"text\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
            Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
            Matcher matcher = compile.matcher(json);
            Intrinsics.checkNotNullExpressionValue(matcher, "matcher(...)");
            String found = matcher.find() ? matcher.group(1) : null;
            if (found != null) {
                return found.replace("\\\"", "\"").replace("\\\\", "\\");
            }
            return null;
        }
        return null;
    }

    /** 只转义反斜杠、引号与控制字符，不是通用 JSON 编码器。 */
    public final String escapeJson(String s) {
        Intrinsics.checkNotNullParameter(s, "s");
        // The extra 8 characters leave room for a few escapes before the builder must grow.
        StringBuilder builder = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                builder.append("\\\\");
            } else if (c == '\"') {
                builder.append("\\\"");
            } else if (c == '\n') {
                builder.append("\\n");
            } else if (c == '\r') {
                builder.append("\\r");
            } else if (c == '\t') {
                builder.append("\\t");
            } else if (c < ' ') {
                builder.append(String.format("\\u%04x", (int) c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
