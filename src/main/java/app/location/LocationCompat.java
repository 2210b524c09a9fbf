/*
 * Static helpers that wrap a few platform and collection calls. They build an ordered, non-null,
 * immutable spliterator over a collection, register a GNSS status callback with a LocationManager,
 * and apply putIfAbsent to string and central-directory-entry maps.
 */
package app.location;

import android.location.GnssStatus.Callback;
import android.location.LocationManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Spliterator;
import java.util.Spliterators;

import adb.CentralDirEntry;

/**
 * 定位相关的兼容调用。
 */
public abstract class LocationCompat {

    /** 特征值 1296 = ORDERED | NONNULL | IMMUTABLE。 */
    public static Spliterator toSpliterator(Collection collection) {
        return Spliterators.spliterator(collection, Spliterator.ORDERED | Spliterator.NONNULL | Spliterator.IMMUTABLE);
    }

    public static void registerGnssCallback(LocationManager locationManager, Callback callback) {
        // This overload takes no handler and delivers callbacks on the caller's Looper, so it has
        // to be called from a Looper thread.
        locationManager.registerGnssStatusCallback(callback);
    }

    public static void putIfAbsentString(HashMap map, String key, String value) {
        // putIfAbsent keeps the first value stored for a key, and later duplicates are ignored.
        map.putIfAbsent(key, value);
    }

    public static void putIfAbsentResult(LinkedHashMap map, String key, CentralDirEntry value) {
        map.putIfAbsent(key, value);
    }
}
