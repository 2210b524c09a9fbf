/*
 * Records one ZIP entry: its name, compression method, compressed and uncompressed sizes and the
 * offset of its local header. All fields are set once in the constructor. equals and hashCode
 * cover all five fields, so entries compare by value.
 */
package adb;

import kotlin.jvm.internal.Intrinsics;

/** ZIP 条目记录 */
public final class CentralDirEntry {

    public final String name;
    public final int method;
    public final long compressedSize;
    public final long uncompressedSize;
    public final long localHeaderOffset;

    public CentralDirEntry(String name, int method, long compressedSize, long uncompressedSize, long localHeaderOffset) {
        this.name = name;
        this.method = method;
        this.compressedSize = compressedSize;
        this.uncompressedSize = uncompressedSize;
        this.localHeaderOffset = localHeaderOffset;
    }

    public final String getName() {
        return this.name;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CentralDirEntry)) {
            return false;
        }
        CentralDirEntry other = (CentralDirEntry) o;
        if (!Intrinsics.areEqual(this.name, other.name)) {
            return false;
        }
        // The method and the three long fields are primitives, so they are compared with != rather
        // than areEqual.
        if (this.method != other.method) {
            return false;
        }
        if (this.compressedSize != other.compressedSize) {
            return false;
        }
        if (this.uncompressedSize != other.uncompressedSize) {
            return false;
        }
        // The last comparison is returned directly instead of ending in its own if.
        return this.localHeaderOffset == other.localHeaderOffset;
    }

    @Override
    public final int hashCode() {
        int result = (this.name.hashCode() * 31 + this.method) * 31;
        long compressedSize = this.compressedSize;
        long uncompressedSize = this.uncompressedSize;
        long localHeaderOffset = this.localHeaderOffset;
        // Each long is folded to an int by XOR-ing its high and low 32 bits. For example,
        // compressedSize 0x100000005 folds to 5 ^ 1 = 4. The folded values are chained with the
        // multiplier 31 after name and method.
        return ((result + (int) (compressedSize ^ compressedSize >>> 32)) * 31
                + (int) (uncompressedSize ^ uncompressedSize >>> 32)) * 31
                + (int) (localHeaderOffset ^ localHeaderOffset >>> 32);
    }

    @Override
    public final String toString() {
        // The output uses short labels (Ze, csize, usize, lh) that differ from the field names, so
        // log text must be matched against these labels.
        return "Ze(name=" + this.name + ", method=" + this.method + ", csize=" + this.compressedSize + ", usize="
                + this.uncompressedSize + ", lh=" + this.localHeaderOffset + ")";
    }
}
