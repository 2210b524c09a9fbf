package app.license.grant;

/**
 * The signed body of a license_grant or trial_grant (see parse.LicenseParser). Times are in seconds; an expiresAt
 * of 0 or less means perpetual.
 */
public final class LicensePayload {
    public final int version;
    public final String feature;
    /** The device fingerprint the grant is bound to. */
    public final String machineCode;
    public final String planKey;
    public final String holder;
    public final String deviceName;
    public final long issuedAt;
    public final long expiresAt;
    public final boolean revoked;

    public LicensePayload(int version, String feature, String machineCode, String planKey, String holder,
            String deviceName, long issuedAt, long expiresAt, boolean revoked) {
        this.version = version;
        this.feature = feature;
        this.machineCode = machineCode;
        this.planKey = planKey;
        this.holder = holder;
        this.deviceName = deviceName;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.revoked = revoked;
    }

    public boolean isPerpetual() {
        return expiresAt <= 0L;
    }

    public boolean isRevoked() {
        return revoked;
    }
}
