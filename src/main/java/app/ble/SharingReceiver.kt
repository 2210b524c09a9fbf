package app.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The BLE server's receivers: kind 0 follows bond changes, kind 1 the adapter state.
 */
class SharingReceiver(val server: BleSharingServer, val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (kind == 0) {
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
            if (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED) {
                server.addBondedAddress(device.address)
                server.log("bond: ${device.address.takeLast(5)} 系统配对完成 → 加入已授权列表")
            }
        } else {
            server.log("adapter: 蓝牙状态 → ${intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)}")
        }
    }
}
