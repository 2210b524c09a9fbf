/*
 * Immutable value holding a sharer machine code, an expiry number and a signature, compared field
 * by field.
 */
package app.crypto;

import java.util.Objects;

/** 安装票据：分享人机器码、过期时间与签名。 */
public final class InstallTicket {
    public final String sharerMc;
    public final long exp;
    public final String sig;

    /**
     * Stores the three values as given; nothing is validated here.
     */
    public InstallTicket(String sharerMc, long exp, String sig) {
        this.sharerMc = sharerMc;
        this.exp = exp;
        this.sig = sig;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InstallTicket)) return false;
        InstallTicket other = (InstallTicket) o;
        return Objects.equals(sharerMc, other.sharerMc)
                && exp == other.exp
                && Objects.equals(sig, other.sig);
    }

    @Override
    public int hashCode() {
        // Folds the field hashes with multiplier 31 in declaration order, so tickets that are
        // equal under equals get equal hash codes.
        return (sharerMc.hashCode() * 31 + Long.hashCode(exp)) * 31 + sig.hashCode();
    }

    @Override
    public String toString() {
        return "InstallTicket(sharerMc=" + sharerMc + ", exp=" + exp + ", sig=" + sig + ")";
    }
}
