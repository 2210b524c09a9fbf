package license;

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
                java.util.concurrent.ExecutorService pool = (java.util.concurrent.ExecutorService) this.a;
                try {
                    ((java.util.concurrent.CountDownLatch) this.c).await(30, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                pool.shutdownNow();
                java.util.List<adb.AdbDevice> found = new java.util.ArrayList<>((java.util.Collection<adb.AdbDevice>) this.b);
                found.sort(java.util.Comparator.comparing(adb.AdbDevice::getAddress));
                app.toolbox.install.ScanResultCallback callback = (app.toolbox.install.ScanResultCallback) this.d;
                new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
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
                // callback, d the body. No auth headers: what the server needs is in the body.
                LicenseClient client = (LicenseClient) this.a;
                kotlin.jvm.functions.Function1 callback = (kotlin.jvm.functions.Function1) this.c;
                java.net.HttpURLConnection connection;
                try {
                    connection = (java.net.HttpURLConnection) new java.net.URL(app.license.BaseUrlConfig.getBaseUrl() + this.b).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(15000);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setRequestProperty("Accept", "application/json");
                    try (java.io.OutputStream out = connection.getOutputStream()) {
                        out.write(((String) this.d).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    LicenseClient.fallbackToDiscovery();
                    client.mainHandler.post(new ErrorResultTask(callback, e, 1));
                    return;
                }
                client.handleResponse(connection, callback);
                return;
            }
            case 1:
                // On the sharer's executor: a JSON POST signed with the sharer identity (promo bind, privacy withdraw).
                ((app.crypto.SharerApi) this.a).call("POST", (String) this.b, (String) this.c, (kotlin.jvm.functions.Function1) this.d, 1);
                return;
            default:
                throw new IllegalStateException("ApiRequest kind " + this.kind);
        }
    }
}
