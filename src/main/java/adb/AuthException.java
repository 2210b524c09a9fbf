/*
 * IOException subtype signalling that ADB authorization was refused; the kind argument of the
 * second constructor is ignored.
 */
package adb;

import java.io.IOException;

public final class AuthException extends IOException {
    /** 授权被拒：对端拒绝或授权超时 */
    public AuthException(String message) {
        super(message);
    }

    public AuthException(String message, int kind) {
        super(message);
    }
}
