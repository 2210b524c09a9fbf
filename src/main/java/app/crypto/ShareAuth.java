/*
 * Immutable session credential pairing a machine code with a token, compared on both fields.
 */
package app.crypto;

import java.util.Objects;

/** 会话凭据：机器码 mc + token */
public final class ShareAuth {
    public final String mc;
    public final String token;

    public ShareAuth(String mc, String token) {
        this.mc = mc;
        this.token = token;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ShareAuth)) return false;
        ShareAuth other = (ShareAuth) o;
        return Objects.equals(mc, other.mc) && Objects.equals(token, other.token);
    }

    @Override
    public int hashCode() {
        // mc's hash times 31 plus token's hash, matching equals over the same two fields.
        return mc.hashCode() * 31 + token.hashCode();
    }

    @Override
    public String toString() {
        return "ShareAuth(mc=" + mc + ", token=" + token + ")";
    }
}
