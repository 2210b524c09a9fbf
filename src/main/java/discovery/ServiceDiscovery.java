/*
 * Browses the LAN over NSD for services of SERVICE_TYPE and turns each resolved one into the
 * licence base URL. start runs at most once per process: it keeps the application context and
 * begins discovery. Each found service is stored in lastService and passed to resolveListener,
 * which builds an http URL from the resolved address and port and stores it as DISCOVERED unless
 * the base URL source is MANUAL. The static fields are written from NSD callback threads, so they
 * are atomic or volatile.
 */
package discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import app.license.BaseUrlConfig;
import app.license.BaseUrlMode;

/**
 * Finds the license server on the LAN by mDNS. A resolved service becomes the base URL unless the user set one by
 * hand; LicenseClient.fallbackToDiscovery resolves lastService again when a manual LAN address stops answering.
 */
public final class ServiceDiscovery {
    /**
     * Only services registered under exactly this DNS-SD type are reported to discoveryListener.
     */
    public static final String SERVICE_TYPE = "_gallarel-license._tcp.";
    /**
     * Set by the first successful compareAndSet in start; cleared again when discovery fails to
     * start, so a later start call can retry.
     */
    public static final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * The last service found, not yet resolved; each newly found service replaces the one before.
     */
    public static volatile NsdServiceInfo lastService;
    /**
     * Stays null until start runs, and manager() returns null while it is null.
     */
    public static volatile Context context;

    public static final NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {
        @Override
        public void onResolveFailed(NsdServiceInfo info, int errorCode) {
            Log.w("AcmeLicenseDiscovery", "resolve failed: " + errorCode);
        }

        @Override
        public void onServiceResolved(NsdServiceInfo info) {
            if (BaseUrlConfig.source != BaseUrlMode.MANUAL && info.getHost() != null) {
                String url = "http://" + info.getHost().getHostAddress() + ":" + info.getPort();
                BaseUrlConfig.setBaseUrl(url, BaseUrlMode.DISCOVERED);
                Log.w("AcmeLicenseDiscovery", "discovered base " + url);
            }
        }
    };

    private static final NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            // Clearing the flag lets a later start call try discovery again.
            started.set(false);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
        }

        @Override
        public void onServiceFound(NsdServiceInfo info) {
            // With several servers on the LAN, whichever is found last ends up in lastService and
            // is resolved last.
            lastService = info;
            NsdManager manager = manager();
            if (manager != null) {
                manager.resolveService(info, resolveListener);
            }
        }

        @Override
        public void onServiceLost(NsdServiceInfo info) {
        }
    };

    private ServiceDiscovery() {
    }

    /** Starts the discovery once per process (GpsApp.onCreate). */
    public static void start(Context ctx) {
        // Repeated or concurrent calls return here, so only one discovery is ever running.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        // The application context is kept rather than ctx itself, so the static field holds no
        // Activity.
        context = ctx.getApplicationContext();
        try {
            // Any exception here, including one from a null manager, resets started and is only
            // logged.
            manager().discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        } catch (Exception e) {
            started.set(false);
            Log.w("AcmeLicenseDiscovery", "discovery not started", e);
        }
    }

    /**
     * Looks the NsdManager up again from the stored context on each call.
     */
    private static NsdManager manager() {
        Context ctx = context;
        return ctx == null ? null : (NsdManager) ctx.getSystemService(Context.NSD_SERVICE);
    }
}
