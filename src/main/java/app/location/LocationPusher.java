package app.location;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * The app's location push pacing by receiver presence (GpsApp.getLocationPusher): BleStatusHandler
 * marks the receiver (dis)connected; with an interval set, a disconnect arms a pending task after
 * that interval, and a connect drops it.
 */
public final class LocationPusher {
    public boolean receiverConnected;
    public long interval;
    public Runnable pendingTask;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public final void schedule(final long interval) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // A task replaced or dropped meanwhile, or a receiver back, does nothing.
                if (pendingTask != this || receiverConnected) {
                    return;
                }
                pendingTask = null;
                Log.w("GallaRelLoc", "接收端已断开 " + interval + "ms");
            }
        };
        this.pendingTask = task;
        this.handler.postDelayed(task, interval);
    }
}
