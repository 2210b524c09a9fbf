package app.license.grant;

/**
 * What LicenseVerifier.verify returns: a GrantSuccess with the payload, or an InvalidLicense with the reason.
 */
public abstract class GrantResult {
}
