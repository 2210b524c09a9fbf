/*
 * Checked exception carrying a non-null error code as both its message and its code field.
 */
package app.toolbox.install;

/** 带错误码的异常（消息即错误码）。*/
public final class CodedException extends Exception {
    public final String code;

    public CodedException(String code) {
        super(code);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(code, "code");
        this.code = code;
    }
}
