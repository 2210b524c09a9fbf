/*
 * Stand-in for Google Play services' LocationRequest and its Builder: the FusedLocationProviderClient
 * stand-in asks LocationManager for updates at the minimum update interval; the other settings have
 * no LocationManager counterpart and are accepted as they are.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    private final long minUpdateIntervalMillis;

    private LocationRequest(long minUpdateIntervalMillis) {
        this.minUpdateIntervalMillis = minUpdateIntervalMillis;
    }

    public long getMinUpdateIntervalMillis() {
        return minUpdateIntervalMillis;
    }

    public static final class Builder {
        private long minUpdateIntervalMillis;

        public Builder(int priority, long intervalMillis) {
            this.minUpdateIntervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            this.minUpdateIntervalMillis = millis;
            return this;
        }

        public Builder setMaxUpdateDelayMillis(long millis) {
            return this;
        }

        public Builder setMaxUpdateAgeMillis(long millis) {
            return this;
        }

        public Builder setWaitForAccurateLocation(boolean wait) {
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(minUpdateIntervalMillis);
        }
    }
}
