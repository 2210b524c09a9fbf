package app.license.ui;

import java.text.SimpleDateFormat;
import java.util.Locale;

/** The purchase guide's date format (yyyy-MM-dd), one instance per thread. */
public final class DateFormatHolder {
    public static final ThreadLocal<SimpleDateFormat> formatter =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()));

    private DateFormatHolder() {
    }
}
