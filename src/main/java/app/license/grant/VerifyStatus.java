package app.license.grant;

/** Why a grant was refused; label is shown in the purchase guide's grant block. */
public enum VerifyStatus {
    KEY_UNAVAILABLE("公钥不可用"),
    EMPTY("无授权凭证"),
    MALFORMED("格式错误"),
    BAD_SIGNATURE("签名无效"),
    BAD_VERSION("版本不支持"),
    NOT_LICENSED("用途不符"),
    DEVICE_MISMATCH("设备不匹配"),
    EXPIRED("已过期");

    public final String label;

    VerifyStatus(String label) {
        this.label = label;
    }
}
