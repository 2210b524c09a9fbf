/*
 * Holds the details of one installed app: package name, label, an optional icon and optional
 * version name and code. The equals and hashCode methods both walk all five fields in declaration
 * order, so two instances with matching fields are equal and hash alike. That lets instances serve
 * as set members or map keys.
 */
package adb;

import android.graphics.Bitmap;

import app.tasks.StringFormatter;
import kotlin.jvm.internal.Intrinsics;

/** 已安装应用信息 */
public final class CarAppInfo {
    /** 包名 */
    public final String pkg;
    /** 应用名 */
    public final String label;
    /** 应用图标 */
    public final Bitmap icon;
    /** 版本名 */
    public final String versionName;
    /** 版本码 */
    public final Long versionCode;

    /**
     * Only pkg and label go through checkNotNullParameter. Icon, versionName and versionCode may be null, and
     * hashCode treats each null as 0.
     */
    public CarAppInfo(String pkg, String label, Bitmap icon, String versionName, Long versionCode) {
        // Both checks run before any field is assigned, so an instance never exists with a null
        // pkg or label.
        Intrinsics.checkNotNullParameter(pkg, "pkg");
        Intrinsics.checkNotNullParameter(label, "label");
        this.pkg = pkg;
        this.label = label;
        this.icon = icon;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CarAppInfo)) {
            return false;
        }
        CarAppInfo other = (CarAppInfo) o;
        // Intrinsics.areEqual compares null-safely, so the nullable fields further down need no
        // separate null guard; the first field that differs ends the comparison.
        if (!Intrinsics.areEqual(this.pkg, other.pkg)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.label, other.label)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.icon, other.icon)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.versionName, other.versionName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.versionCode, other.versionCode)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // pkg can be hashed directly because the constructor rejects null. The label step is
        // handed to StringFormatter.mixHash with the running result and the multiplier 31.
        int result = this.pkg.hashCode() * 31;
        int withLabel = StringFormatter.mixHash(this.label, result, 31);
        Bitmap icon = this.icon;
        // A null icon adds 0, so with no icon the running value is simply withLabel * 31.
        int withIcon = (withLabel + (icon == null ? 0 : icon.hashCode())) * 31;
        String versionName = this.versionName;
        int withVersionName = (withIcon + (versionName == null ? 0 : versionName.hashCode())) * 31;
        Long versionCode = this.versionCode;
        // The last field is added without a final multiply by 31, which ends the usual
        // 31-multiplier chain.
        return withVersionName + (versionCode != null ? versionCode.hashCode() : 0);
    }

    @Override
    public final String toString() {
        // The icon and version fields print through their own toString, so absent values show as
        // "null".
        return "CarAppInfo(pkg=" + this.pkg + ", label=" + this.label + ", icon=" + this.icon + ", versionName="
                + this.versionName + ", versionCode=" + this.versionCode + ")";
    }
}
