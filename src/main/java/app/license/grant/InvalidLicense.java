package app.license.grant;

/** A grant that failed a check; status says which. */
public final class InvalidLicense extends GrantResult {
    public final VerifyStatus status;

    public InvalidLicense(VerifyStatus status) {
        this.status = status;
    }
}
