package app.functions;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * The app's one-argument lambdas under one class: kind selects what invoke does with its argument.
 */
public final class TextFunction implements Function1 {
    public final int kind;

    public TextFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object arg) {
        switch (this.kind) {
            // A line of "pm list packages": kept when it names a package.
            case 26:
                return ((String) arg).startsWith("package:");
            // The package name of such a line.
            case 27:
                return StringsKt.trim(StringsKt.removePrefix((String) arg, "package:")).toString();
            // Kinds 17 and 29: one byte of a SHA-256 digest as two lowercase hex digits.
            default:
                return String.format("%02x", (Byte) arg);
        }
    }
}
