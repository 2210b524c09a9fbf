package license;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import adb.AdbDevice;
import app.crypto.SharerApi;
import app.toolbox.install.ScanResultCallback;
import kotlin.jvm.functions.Function1;

/**
 * The int-kind Runnable for backend requests and waits: kind 0 is the four-argument form; kind selects what run
 * does with a, b, c and d.
 */
public final class ApiRequest implements Runnable {
    public final Object a;
    public final Object b;
    public final Object c;
    public final Object d;
    public final int kind;

    public ApiRequest(Object a, Object b, Object c, Object d, int kind) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.kind = kind;
    }

    public ApiRequest(Object a, Object b, Object c, Object d) {
        this(a, b, c, d, 0);
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 3: {
                // Toolbox LAN scan: wait for every probe, then hand the found cars (by address) to the callback
                // on the UI thread. a = probe pool, b = found queue, c = latch, d = ScanResultCallback.
                ExecutorService pool = (ExecutorService) this.a;
                try {
                    ((CountDownLatch) this.c).await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                pool.shutdownNow();
                List<AdbDevice> found = new ArrayList<>((Collection<AdbDevice>) this.b);
                found.sort(Comparator.comparing(AdbDevice::getAddress));
                ScanResultCallback callback = (ScanResultCallback) this.d;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (found.isEmpty()) {
                        callback.onNoDeviceFound("未发现开启网络 ADB 的车机。请确认车机已开无线调试，且与本手机在同一局域网。");
                    } else {
                        callback.onDevicesFound(found);
                    }
                });
                return;
            }
            case 0: {
                // POST of a JSON body to the license server: a is the LicenseClient, b the path, c the result
                // callback, d the body.
                ((LicenseClient) this.a).request((String) this.b, (String) this.d, (Function1) this.c);
                return;
            }
            case 1:
                // On the sharer's executor: a JSON POST signed with the sharer identity (promo bind, privacy withdraw).
                ((SharerApi) this.a).call("POST", (String) this.b, (String) this.c, (Function1) this.d, 1);
                return;
            default:
                throw new IllegalStateException("ApiRequest kind " + this.kind);
        }
    }
}
