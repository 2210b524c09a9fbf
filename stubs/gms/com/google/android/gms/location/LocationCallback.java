/*
 * Stand-in for Google Play services' LocationCallback: the FusedLocationProviderClient stand-in
 * calls onLocationResult with each fix.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
