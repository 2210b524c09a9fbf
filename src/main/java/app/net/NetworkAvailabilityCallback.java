/*
 * Listens for the default network becoming available. While the server is running on a bound port,
 * it schedules two NSD re-registrations through the server's handler.
 */
package app.net;

import kotlin.jvm.internal.Intrinsics;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;

public final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {
    public final NetShareServer owner;

    @Override
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        if (this.owner.serverRunning) {
            int port = this.owner.port;
            if (port > 0) {
                ((Handler) this.owner.scheduler.getValue()).postDelayed(new ConnectionTask(this.owner, 2), 1500L);
                ((Handler) this.owner.scheduler.getValue()).postDelayed(new ConnectionTask(this.owner, 3), 6000L);
            }
        }
    }

    public NetworkAvailabilityCallback(NetShareServer owner) {
        this.owner = owner;
    }
}
