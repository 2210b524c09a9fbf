/*
 * Wraps one of two private SharedPreferences files, chosen by the constructor's kind. The device
 * fingerprint is read as stored, while "mc" and "secret" pass through KeystoreCipher. Both
 * encrypted getters return null when the value is missing or cannot be decrypted.
 */
package app.license;

import android.content.Context;
import android.content.SharedPreferences;

import app.crypto.KeystoreCipher;

/**
 * 授权信息持久化（SharedPreferences）
 */
public final class LicenseStore {

    public final SharedPreferences prefs;

    /**
     * kind=1：分享凭据存储；其他：授权存储。
     */
    public LicenseStore(Context context, int kind) {
        // Every kind other than 1, including the 0 passed by LicenseManager, opens the license
        // file.
        switch (kind) {
            case 1:
                {
                    this.prefs = context.getApplicationContext().getSharedPreferences(
                            "gallarel_sharer_creds", Context.MODE_PRIVATE);
                    return;
                }
            default:
                {
                    this.prefs = context.getApplicationContext().getSharedPreferences(
                            "gallarel_license", Context.MODE_PRIVATE);
                    return;
                }
        }
    }

    public String getDeviceFingerprint() {
        // Returned exactly as stored, without decryption, unlike mc and secret.
        return prefs.getString("device_fp", null);
    }

    /** 解密后的 mc；未保存或解密失败时返回 null */
    public String getMachineCode() {
        String stored = prefs.getString("mc", null);
        if (stored == null) {
            return null;
        }
        try {
            return KeystoreCipher.decryptSecret(stored);
        } catch (Throwable e) {
            return null;
        }
    }

    /** 解密后的 secret；未保存或解密失败时返回 null */
    public String getSecret() {
        String stored = prefs.getString("secret", null);
        if (stored == null) {
            return null;
        }
        try {
            return KeystoreCipher.decryptSecret(stored);
        } catch (Throwable e) {
            return null;
        }
    }
}
