/*
 * Immutable request signature holding a nonce, an int timestamp and a signature string, compared
 * field by field.
 */
package app.crypto;

import java.util.Objects;

/** 请求签名：nonce、ts、sig。 */
public final class ShareSig {
    public final String nonce;
    public final int ts;
    public final String sig;

    /**
     * Stored as given; ts is an int, so the timestamp has to fit in 32 bits.
     */
    public ShareSig(String nonce, int ts, String sig) {
        this.nonce = nonce; this.ts = ts; this.sig = sig;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShareSig)) return false;
        ShareSig other = (ShareSig) o;
        return Objects.equals(nonce, other.nonce) && ts == other.ts && Objects.equals(sig, other.sig);
    }

    @Override
    public int hashCode() {
        // ts adds its int value directly between the two multiplies, e.g. ts 5 adds 5 to nonce's
        // hash times 31 before the final step.
        return (nonce.hashCode() * 31 + ts) * 31 + sig.hashCode();
    }

    @Override
    public String toString() {
        return "ShareSig(nonce=" + nonce + ", ts=" + ts + ", sig=" + sig + ")";
    }

}
