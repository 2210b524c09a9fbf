/*
 * Immutable result of a registration call holding a machine code, a device secret, an
 * already-registered flag and an error field. equals, hashCode and toString include all four
 * fields, and the hash treats each null string field as 0.
 */
package app.crypto;

import java.util.Objects;

/**
 * 注册结果：machineCode、deviceSecret、alreadyRegistered；
 * 此构造下 error 恒为 null。
 */
public final class ShareRegisterResult {
    public final String machineCode;
    public final String deviceSecret;
    public final boolean alreadyRegistered;
    public final String error;

    /**
     * The three values are stored unchecked.
     */
    public ShareRegisterResult(String machineCode, String deviceSecret, boolean alreadyRegistered) {
        this.machineCode = machineCode;
        this.deviceSecret = deviceSecret;
        this.alreadyRegistered = alreadyRegistered;
        this.error = null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShareRegisterResult)) return false;
        ShareRegisterResult other = (ShareRegisterResult) o;
        return Objects.equals(machineCode, other.machineCode)
                && Objects.equals(deviceSecret, other.deviceSecret)
                && alreadyRegistered == other.alreadyRegistered
                && Objects.equals(error, other.error);
    }

    @Override
    public int hashCode() {
        // Null-tolerant fold with multiplier 31: a result with every string null and the flag
        // false gives 0, 0, then 1237, then 1237*31+0 = 38347.
        int h = machineCode == null ? 0 : machineCode.hashCode();
        h = h * 31 + (deviceSecret == null ? 0 : deviceSecret.hashCode());
        h = h * 31 + Boolean.hashCode(alreadyRegistered);
        return h * 31 + (error == null ? 0 : error.hashCode());
    }

    @Override
    public String toString() {
        return "ShareRegisterResult(machineCode=" + machineCode + ", deviceSecret=" + deviceSecret
                + ", alreadyRegistered=" + alreadyRegistered + ", error=" + error + ")";
    }

}
