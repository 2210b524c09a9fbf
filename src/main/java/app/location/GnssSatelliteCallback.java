/*
 * Counts, per GNSS constellation, how many satellites in one status snapshot were used in the
 * current fix. It then writes the five counts and an elapsed-realtime stamp into the owning
 * LocationTracker. Each callback sets every counter afresh from its own snapshot, so nothing
 * accumulates across callbacks.
 */
package app.location;

import kotlin.jvm.internal.Intrinsics;

import android.location.GnssStatus;
import android.os.SystemClock;

/**
 * 统计参与定位的各星座卫星数，并记录更新时间。
 */
public final class GnssSatelliteCallback extends GnssStatus.Callback {
    public final LocationTracker owner;

    public GnssSatelliteCallback(LocationTracker locationTracker) {
        this.owner = locationTracker;
    }

    public final void onSatelliteStatusChanged(GnssStatus status) {
        Intrinsics.checkNotNullParameter(status, "status");
        int satelliteCount = status.getSatelliteCount();
        int gps = 0;
        int beidou = 0;
        int glonass = 0;
        int galileo = 0;
        int other = 0;
        for (int i = 0; i < satelliteCount; ++i) {
            // Satellites that are in view but not used in the fix are skipped. For example, a
            // snapshot with 12 visible and 7 used adds up to 7 across the counters.
            if (!status.usedInFix(i)) continue;
            int type = status.getConstellationType(i);
            // The nested checks test GPS, GLONASS, BeiDou and Galileo in turn. Any other
            // constellation type, such as SBAS, QZSS or unknown, lands in other.
            if (type != GnssStatus.CONSTELLATION_GPS) {
                if (type != GnssStatus.CONSTELLATION_GLONASS) {
                    if (type != GnssStatus.CONSTELLATION_BEIDOU) {
                        if (type != GnssStatus.CONSTELLATION_GALILEO) {
                            ++other;
                            continue;
                        }
                        ++galileo;
                        continue;
                    }
                    ++beidou;
                    continue;
                }
                ++glonass;
                continue;
            }
            ++gps;
        }
        LocationTracker tracker = this.owner;
        // The tracker's five counters fill a frame's satGps, satBeidou, satGlonass, satGalileo and
        // satOther in their declaration order (NetShareUtils.buildLocationFrame).
        tracker.setGpsSatellites(gps);
        tracker.setBeidouSatellites(beidou);
        tracker.setGlonassSatellites(glonass);
        tracker.setGalileoSatellites(galileo);
        tracker.setOtherSatellites(other);
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so age
        // checks against this stamp stay monotonic.
        tracker.setGnssStatusElapsed(SystemClock.elapsedRealtime());
    }
}
