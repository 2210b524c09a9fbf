/*
 * Describes one permission entry: its name, display label, whether it is granted and whether it is
 * an app-op. The class compares and hashes by value over all four fields.
 */
package adb;

import app.tasks.StringFormatter;
import kotlin.jvm.internal.Intrinsics;

/** 权限条目：名称/标签/授予态/是否 appop */
public final class PermState {

    public final String name;
    public final String label;
    public final boolean granted;
    public final boolean isAppOp;

    public PermState(String name, String label, boolean granted, boolean isAppOp) {
        // Only label is null-checked here.
        Intrinsics.checkNotNullParameter(label, "label");
        this.name = name;
        this.label = label;
        this.granted = granted;
        this.isAppOp = isAppOp;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PermState)) {
            return false;
        }
        PermState other = (PermState) o;
        // name is compared through its own equals, unlike label, so equals needs a non-null name.
        if (!this.name.equals(other.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.label, other.label)) {
            return false;
        }
        if (this.granted != other.granted) {
            return false;
        }
        return this.isAppOp == other.isAppOp;
    }

    @Override
    public final int hashCode() {
        int result = this.name.hashCode() * 31;
        // Each boolean maps to 1231 for true and 1237 for false. These are the values
        // Boolean.hashCode uses.
        return (StringFormatter.mixHash(this.label, result, 31) + (this.granted ? 1231 : 1237)) * 31
                + (this.isAppOp ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        return "PermState(name=" + this.name + ", label=" + this.label + ", granted=" + this.granted + ", isAppOp="
                + this.isAppOp + ")";
    }
}
