/*
 * Client-side GATT callback bound to one address: every connection-state change is logged with its
 * status and new state, and on a disconnect the BluetoothGatt is closed and a ToastTask with mode
 * 6 is posted to the server's main handler.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import app.gallarel.net.NetShareUtils;

public final class GattStateCallback extends BluetoothGattCallback {
    public final String address;
    public final BleSharingServer owner;

    public GattStateCallback(BleSharingServer owner, String address) {
        this.owner = owner;
        this.address = address;
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Intrinsics.checkNotNullParameter(gatt, "g");
        String address = this.address;
        Intrinsics.checkNotNull(address);
        BleSharingServer server = this.owner;
        server.log("aclHolder: " + StringsKt.takeLast(address, 5) + " status=" + status + " newState=" + newState);
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            try {
                // Any exception from close is passed to toFailure and discarded, so the ToastTask
                // is still posted.
                gatt.close();
            } catch (Throwable th) {
                NetShareUtils.toFailure(th);
            }
            server.mainHandler.post(new ToastTask(server, address, 6));
        }
    }
}
