/*
 * Adapts Android's LocationListener to a LocationTracker. Each location update goes straight to
 * the tracker's onLocation. The status and provider enable or disable callbacks do nothing beyond
 * null checks on their arguments.
 */
package app.location;

import kotlin.jvm.internal.Intrinsics;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public final class ForwardingLocationListener implements LocationListener {
    public final LocationTracker owner;

    public ForwardingLocationListener(LocationTracker locationTracker) {
        this.owner = locationTracker;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Throws before forwarding if a null location arrives, so onLocation is never handed null.
        Intrinsics.checkNotNullParameter(location, "location");
        this.owner.onLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        Intrinsics.checkNotNullParameter(provider, "provider");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Intrinsics.checkNotNullParameter(provider, "provider");
    }
}
