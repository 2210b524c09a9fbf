/*
 * Applies one connection-state event from the GATT server to the shared state kept on the
 * BleSharingServer reached through owner.owner. That state is the device set plus per-address maps
 * of connect time, last activity, subscription, MTU, handshake deadline, verification and pending
 * timeout task. The failure and plain-disconnect paths run the same teardown, cancel the pending
 * handshake timeout, report verification state to peerCallback and may request an advertising
 * refresh once no device is left. The connect path gives a blacklisted device a 5s handshake
 * window, refuses a newcomer while another address is subscribed, or accepts it with a 20s
 * handshake timeout and stops advertising.
 */
package app.ble;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import app.gallarel.net.NetShareUtils;
import app.result.Failure;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.SystemClock;

/**
 * Handles one GATT server connection change for device. A nonzero status takes the failure path.
 * With status 0, newState 2 accepts the link and newState 0 clears it; any other newState does
 * nothing.
 */
public final class DeviceConnectTask implements Runnable {
    /**
     * GATT server callback object; all shared state lives on its owner field, while logDisconnect
     * is called on this object itself.
     */
    public final GattServerCallbacks owner;
    public final BluetoothDevice device;
    public final int newState;
    public final int status;

    /**
     * Takes status before newState, the reverse of the field declaration order, so callers must
     * pass the GATT status third and the new state fourth.
     */
    public DeviceConnectTask(GattServerCallbacks owner, BluetoothDevice device, int status, int newState) {
        this.owner = owner;
        this.device = device;
        this.status = status;
        this.newState = newState;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Starts true and is only ever cleared, when countVerified() is 0 or less, so each
        // peerCallback call below receives countVerified() > 0; every path invokes that callback
        // at most once.
        boolean verified = true;
        // GATT_SUCCESS is 0, so any other status takes the failure path, whatever newState says.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // Failed status: drop every trace of the device
            Long connectTime = owner.owner.connectTimes.get(device.getAddress());
            // wasConnected is false when the device was never accepted or was already removed;
            // together with newState it decides below whether the peer callback fires.
            boolean wasConnected = owner.owner.bleDevices.remove(device);
            // These maps are keyed by address string, unlike bleDevices, which holds the device
            // objects.
            owner.owner.connectTimes.remove(device.getAddress());
            owner.owner.lastActivityAt.remove(device.getAddress());
            owner.owner.subscribed.remove(device.getAddress());
            owner.owner.mtuByAddress.remove(device.getAddress());
            BleSharingServer server = owner.owner;
            String address = device.getAddress();
            Intrinsics.checkNotNullExpressionValue(address, "getAddress(...)");
            server.handshakeDeadlines.remove(address);
            server.verifiedAddrs.remove(address);
            // remove hands back the pending handshake timeout runnable; removing it from the main
            // handler stops it firing for a device that has already been torn down.
            Runnable timeoutTask = server.timeoutTasks.remove(address);
            if (timeoutTask != null) {
                server.mainHandler.removeCallbacks(timeoutTask);
            }
            BleSharingServer.updateHasClients(owner.owner);
            String gattAddress = device.getAddress();
            Intrinsics.checkNotNullExpressionValue(gattAddress, "getAddress(...)");
            server.disconnectGatt(gattAddress);
            // connectTime was read before its entry was removed above, so logDisconnect still gets
            // the connect time, or null for a device that was never accepted.
            owner.logDisconnect(device, status, connectTime);
            Function2 connectionListener = owner.owner.connectionErrorCallback;
            if (connectionListener != null) {
                String ackAddress = device.getAddress();
                Intrinsics.checkNotNullExpressionValue(ackAddress, "getAddress(...)");
                // Fires on every failed status, before the peer callback, with the address and the
                // nonzero status.
                connectionListener.invoke(ackAddress, status);
            }
            // Example: a failed event with newState 2 for a device never added gives wasConnected
            // false and newState not 0, so peerCallback is skipped; the same failure with newState
            // 0 still fires it.
            if (newState == BluetoothProfile.STATE_DISCONNECTED || wasConnected) {
                Function1 resultCallback = owner.owner.peerCallback;
                if (resultCallback != null) {
                    if (server.countVerified() <= 0) {
                        verified = false;
                    }
                    resultCallback.invoke(verified);
                }
            }
            // Advertising restarts only once no device is left, the server is running and
            // restartHoldUntil has passed. A refused extra connection pushes restartHoldUntil 2s
            // ahead, so its own drop does not trigger a restart.
            if (owner.owner.bleDevices.isEmpty() && owner.owner.running.get() && newState == BluetoothProfile.STATE_DISCONNECTED && SystemClock.elapsedRealtime() >= owner.owner.restartHoldUntil) {
                Function1 statusCallback = server.statusCallback;
                if (statusCallback != null) {
                    statusCallback.invoke("接收端断开 · 立即重启广播供车机重连（nudge）");
                }
                // The status message goes out before requestRefresh, and both are skipped while
                // bleDevices still holds another device.
                server.requestRefresh();
            }
        } else if (newState != BluetoothProfile.STATE_DISCONNECTED) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Long blacklistEntry = owner.owner.blacklistUntil.get(device.getAddress());
                // blacklistUntil holds a blacklist expiry in elapsedRealtime ms. A missing entry
                // reads as 0, so the device is not blocked.
                long blockedUntil = blacklistEntry != null ? blacklistEntry.longValue() : 0L;
                long now = SystemClock.elapsedRealtime();
                // Example: an entry of now + 12000 puts 12 in the log's remaining-seconds field
                // and keeps the device on the short path; an entry equal to now no longer blocks.
                if (blockedUntil > now) {
                    // Blacklisted device only gets a short window to prove itself
                    owner.owner.bleDevices.add(device);
                    Long connectedAt = Long.valueOf(now);
                    owner.owner.connectTimes.put(device.getAddress(), connectedAt);
                    // The device is recorded as connected so the watchdog and teardown see it, but
                    // its address leaves verifiedAddrs so an earlier verification does not carry
                    // over.
                    owner.owner.verifiedAddrs.remove(device.getAddress());
                    BleSharingServer server = owner.owner;
                    String address = device.getAddress();
                    Intrinsics.checkNotNullExpressionValue(address, "getAddress(...)");
                    server.log("conn: " + StringsKt.takeLast(address, 5) + " 在黑名单内（剩余 " + ((blockedUntil - now) / 1000) + "s）→ 只给 5s 自证窗口");
                    owner.owner.scheduleHandshakeTimeout(device, 5000L);
                } else {
                    // The block has expired or never existed, so the entry is dropped before
                    // normal admission.
                    owner.owner.blacklistUntil.remove(device.getAddress());
                    // Refusal needs both a non-empty subscribed set and an address outside it:
                    // with nobody subscribed, or when the subscribed address itself reconnects,
                    // the device is admitted.
                    if (!owner.owner.subscribed.isEmpty() && !owner.owner.subscribed.contains(device.getAddress())) {
                        // A subscribed client already holds the link: refuse extra connections
                        BleSharingServer server = owner.owner;
                        String address = device.getAddress();
                        Intrinsics.checkNotNullExpressionValue(address, "getAddress(...)");
                        server.log("conn: 已有已订阅客户端 → 立即拒绝额外连接（" + StringsKt.takeLast(address, 5) + "）防抢占连接名额");
                        owner.owner.restartHoldUntil = SystemClock.elapsedRealtime() + 2000;
                        // The refused device is never added to bleDevices or the address maps, so
                        // only the link itself needs cancelling.
                        server.cancelConnection(server.gattServer, device);
                    } else {
                        owner.owner.bleDevices.add(device);
                        Long connectedAt = Long.valueOf(now);
                        owner.owner.connectTimes.put(device.getAddress(), connectedAt);
                        // Normal admissions get 20000ms to finish the handshake, four times the
                        // blacklisted window.
                        owner.owner.scheduleHandshakeTimeout(device, 20000L);
                        BleSharingServer server = owner.owner;
                        String address = device.getAddress();
                        // Read after the add, so the logged count includes this device.
                        int size = owner.owner.bleDevices.size();
                        Object name;
                        // If getName throws, the throwable goes through NetShareUtils.toFailure, and a Failure
                        // result is logged as unknown instead of being cast to String.
                        try {
                            name = device.getName();
                        } catch (Throwable th) {
                            name = NetShareUtils.toFailure(th);
                        }
                        if (name instanceof Failure) {
                            name = null;
                        }
                        // name now holds either the String from getName or null, and null is
                        // logged as unknown.
                        String str = (String) name;
                        server.log("conn: 接收端接入 " + address + " · 当前已连接 " + size + " 台 · 名称=" + (str == null ? "未知" : str));
                        if (owner.owner.bleDevices.size() > 1) {
                            server.log("⚠ 多接收端并发（" + server.bleDevices.size() + " 台）· v1 为 1 对 1，请检查是否同时存在两个 App 实例");
                            String newAddress = device.getAddress();
                            Intrinsics.checkNotNullExpressionValue(newAddress, "getAddress(...)");
                            // Runs only when more than one device is present after this add,
                            // passing the newcomer's address and a reason label.
                            BleSharingServer.evictStaleLinks(owner.owner, newAddress, "新接入");
                        }
                        // Clearing staleReported re-arms the watchdog's one-shot stale report for the
                        // new link.
                        owner.owner.staleReported = false;
                        // Advertising is stopped only if it was started; the teardown branches
                        // call requestRefresh once bleDevices is empty again.
                        if (owner.owner.advStarted) {
                            owner.owner.stopAdvertising();
                            owner.owner.log("adv: 连接已建立 → 停止广播（防第二台设备抢占连接名额/干扰）");
                            Function1 statusCallback = owner.owner.statusCallback;
                            if (statusCallback != null) {
                                statusCallback.invoke("接收端接入 · 广播已停止（断开后自动恢复）");
                            }
                        }
                        // Reports verification state on every accepted connect, by the same rule
                        // as the teardown paths.
                        Function1 resultCallback = owner.owner.peerCallback;
                        if (resultCallback != null) {
                            if (server.countVerified() <= 0) {
                                verified = false;
                            }
                            resultCallback.invoke(verified);
                        }
                    }
                }
            }
        } else {
            // Regular disconnect
            Long connectTime = owner.owner.connectTimes.get(device.getAddress());
            // The removal result is ignored here: unlike the failure path, a plain disconnect
            // always reaches peerCallback.
            owner.owner.bleDevices.remove(device);
            owner.owner.connectTimes.remove(device.getAddress());
            owner.owner.lastActivityAt.remove(device.getAddress());
            owner.owner.subscribed.remove(device.getAddress());
            owner.owner.mtuByAddress.remove(device.getAddress());
            BleSharingServer server = owner.owner;
            String address = device.getAddress();
            Intrinsics.checkNotNullExpressionValue(address, "getAddress(...)");
            server.handshakeDeadlines.remove(address);
            server.verifiedAddrs.remove(address);
            Runnable timeoutTask = server.timeoutTasks.remove(address);
            if (timeoutTask != null) {
                server.mainHandler.removeCallbacks(timeoutTask);
            }
            BleSharingServer.updateHasClients(owner.owner);
            String gattAddress = device.getAddress();
            Intrinsics.checkNotNullExpressionValue(gattAddress, "getAddress(...)");
            server.disconnectGatt(gattAddress);
            owner.logDisconnect(device, status, connectTime);
            Function1 resultCallback = server.peerCallback;
            if (resultCallback != null) {
                if (server.countVerified() <= 0) {
                    verified = false;
                }
                resultCallback.invoke(verified);
            }
            // newState is already 0 here, so only the device count, running flag and restartHoldUntil
            // gate the restart.
            if (owner.owner.bleDevices.isEmpty() && owner.owner.running.get() && SystemClock.elapsedRealtime() >= owner.owner.restartHoldUntil) {
                Function1 statusCallback = server.statusCallback;
                if (statusCallback != null) {
                    statusCallback.invoke("接收端断开 · 立即重启广播供车机重连（nudge）");
                }
                server.requestRefresh();
            }
        }
    }
}
