package app.location;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * Passes the newest fix of each fused location result to the tracker.
 */
public final class FusedLocationCallback extends LocationCallback {
    public final LocationTracker owner;

    public FusedLocationCallback(LocationTracker locationTracker) {
        this.owner = locationTracker;
    }

    @Override
    public void onLocationResult(LocationResult result) {
        Location location = result.getLastLocation();
        if (location != null) {
            this.owner.onLocation(location);
        }
    }
}
