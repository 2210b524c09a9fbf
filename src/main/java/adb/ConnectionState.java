package adb;

/** probeHost 的结论；顺序即 ordinal，ConnectResultCallback 按它分支 */
public enum ConnectionState {
    READY,
    AUTH_REQUIRED,
    NOT_ADB,
    UNREACHABLE
}
