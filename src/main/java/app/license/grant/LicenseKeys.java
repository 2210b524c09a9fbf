package app.license.grant;

import android.util.Base64;

import app.license.SystemProvider;

import kotlin.Lazy;
import kotlin.LazyKt;

/** The embedded public key that grants are checked against, and the decoding of a grant's two segments. */
public final class LicenseKeys {
    /** The RSA public key of SystemProvider kind 2, parsed once on first use (null if it cannot be parsed). */
    public static final Lazy publicKey = LazyKt.lazy(new SystemProvider(2));

    private LicenseKeys() {
    }

    /** Base64url (padding optional; the standard alphabet is accepted too). Throws on bad input. */
    public static byte[] decodeSegment(String segment) {
        return Base64.decode(segment.replace('+', '-').replace('/', '_'), Base64.URL_SAFE | Base64.NO_WRAP);
    }
}
