/*
 * An exception that carries a non-null code and an optional message. Throwable's own message falls
 * back to the code, but getMessage returns the raw field, which may be null.
 */
package com.seldanex.core.license.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LicenseError extends Exception {
    private final String code;
    private final String message;

    public LicenseError(String code, String message, int mask, DefaultConstructorMarker marker) {
        // When bit 2 of mask is set, the given message is dropped and null is passed instead.
        this(code, (mask & 2) != 0 ? null : message);
    }

    public final String getCode() {
        return this.code;
    }

    @Override
    public String getMessage() {
        return this.message;
    }

    public LicenseError(String code, String message) {
        super(message == null ? code : message);
        Intrinsics.checkNotNullParameter(code, "code");
        this.code = code;
        this.message = message;
    }
}
