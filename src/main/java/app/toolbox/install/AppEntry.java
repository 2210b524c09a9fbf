package app.toolbox.install;

import kotlin.jvm.internal.Intrinsics;

/**
 * Only key is checked for null. label and detail may be null.
 */
public final class AppEntry {
    public final String label;
    public final String detail;
    public final boolean selected;
    public final String key;
    public final boolean active;

    public AppEntry(String str, String str2, boolean z, String str3, boolean z2) {
        Intrinsics.checkNotNullParameter(str3, "key");
        this.label = str;
        this.detail = str2;
        this.selected = z;
        this.key = str3;
        this.active = z2;
    }
}
