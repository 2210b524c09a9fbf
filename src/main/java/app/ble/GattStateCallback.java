package app.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import D1.Intrinsics;
import J1.j_2;
import app.gallarel.net.c_2;

public final class GattStateCallback extends BluetoothGattCallback {
    public final String address;
    public final BleSharingServer owner;

    public GattStateCallback(BleSharingServer bleSharingServer, String str) {
        this.owner = bleSharingServer;
        this.address = str;
    }

    @Override // android.bluetooth.BluetoothGattCallback
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Intrinsics.e(gatt, "g");
        String str = this.address;
        Intrinsics.b(str);
        BleSharingServer bleSharingServer = this.owner;
        bleSharingServer.log("aclHolder: " + j_2.h1(str, 5) + " status=" + status + " newState=" + newState);
        // On disconnect (newState 0) the handle is closed, because an unclosed BluetoothGatt keeps
        // holding its client registration. Follow-up work is posted to mainHandler, off the binder
        // callback thread.
        if (newState == 0) {
            try {
                gatt.close();
            } catch (Throwable th) {
                c_2.k(th);
            }
            bleSharingServer.mainHandler.post(new AclCloseTask(bleSharingServer, str, 6));
        }
    }
}
