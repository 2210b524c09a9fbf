package fingerprint;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The device's identity for the backend: the fingerprint dimensions sent at trial registration (device_fp is the
 * hash of their values joined with "|", in this order), and the device id of the sharer registration.
 */
public final class DeviceFingerprint {
    public static final List<String> dimensions = Collections.unmodifiableList(Arrays.asList(
            "android_id_hash", "ssaid_hash", "build_hash", "wifi_mac_hash", "imsi_hash", "hw_stable_hash"));

    private DeviceFingerprint() {
    }

    /** Lower-case hex SHA-256 of the UTF-8 bytes. */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The same value as the ssaid_hash dimension: android_id and the package name without ".compliant". */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        String pkg = context.getPackageName();
        if (pkg.endsWith(".compliant")) {
            pkg = pkg.substring(0, pkg.length() - ".compliant".length());
        }
        return hash((androidId == null ? "" : androidId) + "|" + pkg);
    }
}
