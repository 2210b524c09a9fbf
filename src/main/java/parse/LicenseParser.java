package parse;

import org.json.JSONObject;

import app.license.grant.LicensePayload;

/** Reads the JSON payload of a signed grant. */
public final class LicenseParser {
    private LicenseParser() {
    }

    /**
     * Keys: v (version), feature (LICENSED / TRIAL), fp (the device fingerprint it is bound to), plan, holder,
     * device_name, iat (issued at), exp (expires at, 0 or absent = perpetual), revoked.
     */
    public static LicensePayload parsePayload(JSONObject json) {
        return new LicensePayload(
                json.optInt("v", 0),
                text(json, "feature"),
                text(json, "fp"),
                text(json, "plan"),
                text(json, "holder"),
                text(json, "device_name"),
                json.optLong("iat", 0L),
                json.optLong("exp", 0L),
                json.optBoolean("revoked", false));
    }

    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }
}
