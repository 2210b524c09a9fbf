package app.net;

import kotlin.jvm.internal.Intrinsics;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

/**
 * These callbacks only null-check their arguments. No registration outcome is stored, and a failed
 * registration is not retried from here.
 */
public final class NsdRegistrationListener implements NsdManager.RegistrationListener {
    public final NetShareServer owner;

    public NsdRegistrationListener(NetShareServer netShareServer) {
        this.owner = netShareServer;
    }

    @Override
    public void onServiceRegistered(NsdServiceInfo nsdServiceInfo) {
        Intrinsics.checkNotNullParameter(nsdServiceInfo, "serviceInfo");
        nsdServiceInfo.getServiceName();
    }

    @Override
    public void onRegistrationFailed(NsdServiceInfo nsdServiceInfo, int n) {
        Intrinsics.checkNotNullParameter(nsdServiceInfo, "serviceInfo");
        owner.getClass();
    }

    @Override
    public void onServiceUnregistered(NsdServiceInfo nsdServiceInfo) {
        Intrinsics.checkNotNullParameter(nsdServiceInfo, "serviceInfo");
    }

    @Override
    public void onUnregistrationFailed(NsdServiceInfo nsdServiceInfo, int n) {
        Intrinsics.checkNotNullParameter(nsdServiceInfo, "serviceInfo");
    }
}
