/*
 * A no-argument function whose result depends on the kind fixed at construction. Kind 0 gives the
 * wall clock and kind 1 the time since boot; TimeTracker uses both as its time sources. Kind 2
 * parses an embedded RSA public key, and every other kind gives a main-thread Handler. Callers
 * must cast the Object result themselves.
 */
package app.license;

import kotlin.jvm.functions.Function0;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * 系统值提供者：
 * 0 = 墙钟毫秒，1 = 开机经过毫秒，2 = 内置 RSA 公钥，其他 = 主线程 Handler
 */
public final class SystemProvider implements Function0 {

    /**
     * Fixed at construction; selects what every invoke() call returns.
     */
    public final int kind;

    public SystemProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                // Returned as a boxed Long; TimeTracker unboxes it through Number.
                return System.currentTimeMillis();
            case 1:
                // elapsedRealtime keeps counting during deep sleep and does not change when the
                // user sets the clock.
                return SystemClock.elapsedRealtime();
            case 2:
                {
                    PublicKey key = null;
                    try {
                        // Flag 0 is Base64.DEFAULT; the decoded bytes are read as an X.509
                        // SubjectPublicKeyInfo structure.
                        byte[] bytes = Base64.decode("MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAh9PBu9SV2zxq1ApdKywH8JxPugCwoGeE//RPtBmpngUamNhJGkq0wLgzu5yNaxYA21XtR/kVK6qDAHERQx62qVXLggUC942i6Sk7w4uCtoh9VUfPsxj87eKJRNeT915uk6Hq9MVbF3rjWdfPkIcV0EtOexrqWhr2hhTL/R/VMrCHYT3ikkDyDEzrmON8JFwRBzfkdPetknG7BzWtn5n8oW1luMt8EkPOKWzT1r/cRwsDtsEoIBfQ0Uym0rRjRcxiHlp6mbE1WCRp3BCXyKptlhGmnprfvKcXd5tNqrdKdS73/XmT38tO4ZWYnnKsuw0pN4tj79ZspvjIP2TmEyGbH1yvdk4qxLTScTTjsMbpevu8S/cvXa2WlbmL8VtFbTjTc+hjcg7rXr+2NH8nz1wtuGXdlh/jlt/drZtZwXkf25ZMdEDCURzc0Vcz8jSwZiB9HClnz3cssnEq8aVWcxRp3Rb/4PXgORtBZ7EcYbfVCJZfOBIMXV+ZeymSboCyS+7HAgMBAAE=",
                                0);
                        // The key is decoded and parsed again on every call; nothing is cached.
                        key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes));
                    } catch (Exception e) {
                        // 解析失败时返回 null
                    }
                    return key;
                }
            default:
                // Each call creates a new Handler bound to the main looper.
                return new Handler(Looper.getMainLooper());
        }
    }
}
