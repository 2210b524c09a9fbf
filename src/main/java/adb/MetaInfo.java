/*
 * Pairs a label with an icon. Neither field is checked for null. equals and hashCode treat null as
 * an ordinary value, so two instances with both fields null are equal.
 */
package adb;

import android.graphics.Bitmap;

import kotlin.jvm.internal.Intrinsics;

/** 元数据：label + 图标 */
public final class MetaInfo {

    public final String label;
    public final Bitmap icon;

    public MetaInfo(String label, Bitmap icon) {
        this.label = label;
        this.icon = icon;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MetaInfo)) {
            return false;
        }
        MetaInfo other = (MetaInfo) o;
        if (!Intrinsics.areEqual(this.label, other.label)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.icon, other.icon)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        String label = this.label;
        // A null label contributes 0. If both fields are null the hash is 0 * 31 + 0 = 0.
        int result = (label == null ? 0 : label.hashCode()) * 31;
        Bitmap icon = this.icon;
        return result + (icon != null ? icon.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "Meta(label=" + this.label + ", icon=" + this.icon + ")";
    }
}
