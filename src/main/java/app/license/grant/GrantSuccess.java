package app.license.grant;

/** A grant whose signature, feature, device and expiry all checked out. */
public final class GrantSuccess extends GrantResult {
    public final LicensePayload payload;

    public GrantSuccess(LicensePayload payload) {
        this.payload = payload;
    }
}
