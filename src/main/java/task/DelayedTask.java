package task;

import app.toolbox.install.SharingManager;

/**
 * Posted 2 s after Bluetooth comes back on. Kind 3: sharing ran network-only, so it is started again
 * with the BLE part. Kind 4: sharing was suspended when Bluetooth went off, so it is rebuilt. Both go
 * through the licence gate; when it refuses, nothing more starts.
 */
public final class DelayedTask implements Runnable {
    public final int kind;

    public DelayedTask(int kind) {
        this.kind = kind;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 3:
                if (SharingManager.sharing && SharingManager.server == null) {
                    SharingManager.requestStart(SharingManager.context, SharingManager.sink);
                }
                return;
            case 4:
                if (!SharingManager.sharing) {
                    SharingManager.requestStart(SharingManager.context, SharingManager.sink);
                }
                return;
            default:
                return;
        }
    }
}
