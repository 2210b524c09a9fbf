/*
 * Turns a LicenseError into text for the user. Four known codes get fixed messages, and
 * REPLAY_DETECTED and RATE_LIMITED share the same text. Any other code falls back to the error's
 * message, or to the code itself when the message is null.
 */
package com.seldanex.core.license.model;

import kotlin.jvm.internal.Intrinsics;

public final class LicenseModelsKt {
    public static final String getFriendlyText(LicenseError licenseError) {
        Intrinsics.checkNotNullParameter(licenseError, "<this>");
        String code = licenseError.getCode();
        switch (code) {
            case "UNREGISTERED":
                return "设备尚未注册，请重启应用或联系客服";
            case "REPLAY_DETECTED":
                return "操作过于频繁，请几分钟后再试";
            case "INVALID_TOKEN":
                return "授权凭证校验失败，系统会自动重试";
            case "RATE_LIMITED":
                return "操作过于频繁，请几分钟后再试";
            default:
                break;
        }
        String message = licenseError.getMessage();
        if (message == null) {
            return licenseError.getCode();
        }
        return message;
    }
}
