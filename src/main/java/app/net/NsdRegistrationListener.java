/*
 * Registration listener that NsdManager calls for the share service. Every callback only
 * null-checks its service info and otherwise ignores the outcome, so registration results are not
 * recorded anywhere.
 */
package app.net;

import kotlin.jvm.internal.Intrinsics;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

public final class NsdRegistrationListener implements NsdManager.RegistrationListener {
    public final NetShareServer owner;

    /**
     * A new instance is created for each registration attempt, because NsdManager expects a
     * distinct listener for each registerService call.
     */
    public NsdRegistrationListener(NetShareServer owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceRegistered(NsdServiceInfo serviceInfo) {
        Intrinsics.checkNotNullParameter(serviceInfo, "serviceInfo");
    }

    @Override
    public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Intrinsics.checkNotNullParameter(serviceInfo, "serviceInfo");
    }

    @Override
    public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
        Intrinsics.checkNotNullParameter(serviceInfo, "serviceInfo");
    }

    @Override
    public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Intrinsics.checkNotNullParameter(serviceInfo, "serviceInfo");
    }
}
