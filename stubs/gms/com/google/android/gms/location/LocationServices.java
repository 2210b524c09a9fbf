/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices (the Play services
 * app is not available here): hands out the FusedLocationProviderClient stand-in, which works through
 * android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
