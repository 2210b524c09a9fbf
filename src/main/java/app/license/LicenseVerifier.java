/*
 * Checks a license token by splitting it at its last dot into payload and signature and decoding
 * both with LicenseKeys.decodeSegment. It then verifies an SHA256withRSA signature with the lazily
 * loaded public key and validates the parsed payload's version, feature, machine code and expiry
 * against server time from the manager's time tracker. Every outcome is a GrantResult: a
 * GrantSuccess, or an InvalidLicense carrying a VerifyStatus. A single-entry cache keyed by token
 * and machine code, guarded by lock, answers repeated calls, and clearCache empties it.
 */
package app.license;

import kotlin.Lazy;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import app.license.grant.GrantResult;
import app.license.grant.GrantSuccess;
import app.license.grant.InvalidLicense;
import app.license.grant.LicenseKeys;
import app.license.grant.LicensePayload;
import app.license.grant.VerifyStatus;

import java.security.PublicKey;
import java.security.Signature;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

import parse.LicenseParser;

/**
 * Verifies signed license tokens of the form {@code <payload>.<signature>} and caches the
 * last result per token and machine code.
 */
public final class LicenseVerifier {
    /**
     * Holds only the most recent key and result, so alternating between two tokens recomputes on
     * every call. It is written under lock.
     */
    public volatile Pair cache;
    public final LicenseManager manager;
    /**
     * Matched against the feature after it is upper-cased with Locale.ROOT, so only upper-case
     * entries in this set can match.
     */
    public final Set allowedFeatures;
    public final Object lock;

    public LicenseVerifier(LicenseManager manager, Set allowedFeatures) {
        this.manager = manager;
        this.allowedFeatures = allowedFeatures;
        lock = new Object();
    }

    public final void clearCache() {
        synchronized (lock) {
            cache = null;
        }
    }

    public final GrantResult verify(String token, String machineCode) {
        String feature = null;
        String cacheKey;
        if (token == null) {
            cacheKey = null;
        } else {
            // Example: token abc.sig and machine code M1 give the key abc.sig|M1. A null machine
            // code appends the text null. A null token is never cached.
            cacheKey = token + "|" + machineCode;
        }
        Object lock = this.lock;
        LicenseManager manager = this.manager;
        synchronized (lock) {
            Pair cached = cache;
            if (cacheKey != null && cached != null && Intrinsics.areEqual(cached.getFirst(), cacheKey)) {
                GrantResult cachedResult = (GrantResult) cached.getSecond();
                // A cached grant can expire after it was stored.
                if (cachedResult instanceof GrantSuccess) {
                    LicensePayload payload = ((GrantSuccess) cachedResult).payload;
                    if (!payload.isPerpetual() && manager.timeTracker.currentServerTimeSec() >= payload.expiresAt) {
                        return new InvalidLicense(VerifyStatus.EXPIRED);
                    }
                }
                return cachedResult;
            }
        }
        Lazy keyHolder = LicenseKeys.publicKey;
        long now = this.manager.timeTracker.currentServerTimeSec();
        Set allowed = allowedFeatures;
        // A null key gives KEY_UNAVAILABLE before the token is inspected. That result is still
        // cached below when the token is non-null.
        PublicKey key = (PublicKey) LicenseKeys.publicKey.getValue();
        GrantResult result;
        check: {
            if (key == null) {
                result = new InvalidLicense(VerifyStatus.KEY_UNAVAILABLE);
            } else if (token != null && !StringsKt.isBlank(token)) {
                int separator = token.lastIndexOf('.');
                // Requiring the separator to be neither first nor last ensures a non-empty payload
                // and signature. Tokens such as .sig or payload. fall through to MALFORMED.
                if (separator > 0) {
                    int length = token.length();
                    int emptyMarker = 1;
                    if (separator != length - 1) {
                        byte[] payloadBytes;
                        byte[] signatureBytes;
                        boolean signatureValid;
                        try {
                            String payloadPart = token.substring(0, separator);
                            payloadBytes = LicenseKeys.decodeSegment(payloadPart);
                            String signaturePart = token.substring(separator + 1);
                            signatureBytes = LicenseKeys.decodeSegment(signaturePart);
                            signatureValid = false;
                        } catch (Exception e) {
                            result = new InvalidLicense(VerifyStatus.MALFORMED);
                            break check;
                        }
                        try {
                            // The signature covers the decoded payload bytes, not the encoded
                            // payload text.
                            Signature instance = Signature.getInstance("SHA256withRSA");
                            instance.initVerify(key);
                            instance.update(payloadBytes);
                            signatureValid = instance.verify(signatureBytes);
                        } catch (Exception e) {
                            // Treated as an invalid signature below.
                        }
                        if (!signatureValid) {
                            result = new InvalidLicense(VerifyStatus.BAD_SIGNATURE);
                            break check;
                        }
                        LicensePayload payload = null;
                        try {
                            // The payload is read as UTF-8 JSON. A null result from LicenseParser
                            // and a thrown exception both lead to MALFORMED.
                            payload = LicenseParser.parsePayload(new JSONObject(new String(payloadBytes, Charsets.UTF_8)));
                        } catch (Exception e) {
                            // Treated as malformed below.
                        }
                        if (payload == null) {
                            result = new InvalidLicense(VerifyStatus.MALFORMED);
                            break check;
                        }
                        if (payload.version != 1) {
                            result = new InvalidLicense(VerifyStatus.BAD_VERSION);
                            break check;
                        }
                        String payloadFeature = payload.feature;
                        if (payloadFeature != null) {
                            feature = payloadFeature.toUpperCase(Locale.ROOT);
                        }
                        // The order of checks decides the status. A missing or disallowed feature
                        // gives NOT_LICENSED before the device is compared, and the device must
                        // match before expiry is checked.
                        if (feature != null && allowed.contains(feature)) {
                            // A null or empty machine code can never match, so it gives
                            // DEVICE_MISMATCH even when the payload also lacks a machine code.
                            if ((machineCode != null && machineCode.length() != 0 ? 0 : emptyMarker) == 0
                                    && Intrinsics.areEqual(payload.machineCode, machineCode)) {
                                // Perpetual payloads skip this check. Otherwise expiry is
                                // inclusive: with now 1000 and expiresAt 1000 the result is
                                // EXPIRED.
                                if (!payload.isPerpetual() && now >= payload.expiresAt) {
                                    result = new InvalidLicense(VerifyStatus.EXPIRED);
                                    break check;
                                }
                                result = new GrantSuccess(payload);
                                break check;
                            }
                            result = new InvalidLicense(VerifyStatus.DEVICE_MISMATCH);
                            break check;
                        }
                        result = new InvalidLicense(VerifyStatus.NOT_LICENSED);
                        break check;
                    }
                }
                result = new InvalidLicense(VerifyStatus.MALFORMED);
            } else {
                result = new InvalidLicense(VerifyStatus.EMPTY);
            }
        }
        // Failures are cached as well as grants. The signature work runs outside the lock, so two
        // concurrent calls may both compute a result, and the later write wins.
        synchronized (this.lock) {
            if (cacheKey != null) {
                cache = new Pair(cacheKey, result);
            }
        }
        return result;
    }
}
