/*
 * Holds one app entry's label, detail text, selected and active flags, and key. The constructor
 * rejects only a null key, through Kotlin's parameter check, so label and detail may be null.
 */
package app.toolbox.install;

import kotlin.jvm.internal.Intrinsics;

public final class AppEntry {
    public final String label;
    public final String detail;
    public final boolean selected;
    public final String key;
    public final boolean active;

    public AppEntry(String label, String detail, boolean selected, String key, boolean active) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.label = label;
        this.detail = detail;
        this.selected = selected;
        this.key = key;
        this.active = active;
    }
}
