/*
 * Static string helpers: joining two or three strings or a string and an int, appending to a
 * caller's builder, chaining five strings into a new StringBuilder, one hash-mixing step and a
 * warning log line.
 */
package app.tasks;

import android.util.Log;

/**
 * String concatenations and log lines shared by the Java callers.
 */
public final class StringFormatter {
    /**
     * Private so the class is never instantiated; all members are static.
     */
    private StringFormatter() {
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    public static String concatInt(String a, int b) {
        return a + b;
    }

    public static String appendAndBuild(StringBuilder sb, String b, String c) {
        // The caller's builder is changed in place before its whole content is returned.
        return sb.append(b).append(c).toString();
    }

    public static StringBuilder build(String a, String b, String c, String d, String e) {
        return new StringBuilder().append(a).append(b).append(c).append(d).append(e);
    }

    /** One step of a data-class hashCode. */
    public static int mixHash(String s, int acc, int mult) {
        // Example: acc 0, s "a" (hashCode 97), mult 31 gives (0 + 97) * 31 = 3007.
        return (acc + s.hashCode()) * mult;
    }

    public static void log(String prefix, String msg, String tag) {
        Log.w(tag, prefix + msg);
    }
}
