package app.toolbox.install;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import adb.AdbDevice;
import adb.AdbHelper;
import adb.ConnectionState;

/** One probe of the LAN scan: a host:port that answers ADB (ready or asking for authorization) is kept. */
public final class ScanTaskDelegate implements Runnable {
    public final String ip;
    public final int port;
    public final int timeoutMs;
    public final ConcurrentLinkedQueue<AdbDevice> found;
    public final CountDownLatch latch;

    public ScanTaskDelegate(String ip, int port, int timeoutMs, ConcurrentLinkedQueue<AdbDevice> found, CountDownLatch latch) {
        this.ip = ip;
        this.port = port;
        this.timeoutMs = timeoutMs;
        this.found = found;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            AdbDevice device = AdbHelper.probeHost(ip, port, timeoutMs);
            if (device.status == ConnectionState.READY || device.status == ConnectionState.AUTH_REQUIRED) {
                found.add(device);
            }
        } finally {
            // exactly one count per submitted probe
            latch.countDown();
        }
    }
}
