/*
 * Handles the GATT server's callbacks: each one logs the request, refreshes the connection's
 * activity through owner.touchConnection and answers through owner.gattServer, while all shared
 * state lives on the BleSharingServer owner. Pairing takes two steps. A write to the pairing
 * characteristic is checked as a token plus receiverId, a single token or a PIN, and its result
 * bytes are parked in pendingAuth for 30 s. The next read of that characteristic hands them back
 * and removes them. All three write forms share pairingFailCount and pairingLockedUntil.
 * Connection changes, descriptor reads, MTU changes and owner notifications are posted to
 * mainHandler.
 */
package app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.SystemClock
import com.seldanex.core.protocol.GattUuids
import com.seldanex.core.protocol.HeartbeatCodec
import com.seldanex.core.protocol.PairingCodec
import java.util.UUID

/**
 * 服务端 GATT 回调，通过 owner 访问服务端状态。
 */
class GattServerCallbacks(@JvmField val owner: BleSharingServer) : BluetoothGattServerCallback() {
    /**
     * Advertising only starts here if retryTask was still pending. Otherwise success just sets
     * serverReady.
     */
    override fun onServiceAdded(status: Int, service: BluetoothGattService) {
        owner.log("svcAdded: status=$status")
        if (status == BluetoothGatt.GATT_SUCCESS) {
            owner.serverReady = true
            // GATT 服务就绪 → 取消等待任务并开始广播
            val pending = owner.retryTask
            if (pending != null) {
                owner.retryTask = null
                // removeCallbacks keeps the queued retryTask from also running later, so
                // advertising is started once, from here; if running is already false, nothing is
                // started.
                owner.mainHandler.removeCallbacks(pending)
                if (owner.running.get()) {
                    owner.log("adv: 服务注册完成 → 开始广播")
                    owner.retryAdvertising()
                }
            }
        } else if (status != BluetoothGatt.GATT_SUCCESS && owner.running.get()) {
            // 注册失败：最多重试 3 次，每次间隔 1s
            if (owner.serviceAddRetries < 3) {
                // Retries at most 3 times, 1 s apart. Nothing here resets serviceAddRetries, so the
                // limit covers every failure counted so far.
                owner.serviceAddRetries++
                val retry = owner.serviceAddRetries
                // The attempt number is captured before posting, so the callback reports this
                // attempt even if serviceAddRetries changes first.
                owner.mainHandler.post { owner.onServiceAddRetry(retry) }
                // Re-registers the services with this same callback instance, so the next
                // onServiceAdded lands here again; once serviceAddRetries has reached 3, later
                // failures are only logged.
                owner.mainHandler.postDelayed({ owner.addServices(this@GattServerCallbacks) }, 1000)
            }
        }
    }

    /** 设备断开日志：存活时长 + 系统配对状态 */
    fun logDisconnect(device: BluetoothDevice?, status: Int, connectedAt: Long?) {
        // Lifetime in seconds with one decimal, e.g. connected 12345 ms ago gives "12.3"; an
        // unknown connect time prints "—".
        val dt = connectedAt?.let { String.format("%.1f", (SystemClock.elapsedRealtime() - it) / 1000.0) } ?: "—"
        // A null device, or a bondState read that throws, falls back to BOND_NONE and is reported
        // as not system-paired.
        val bond = when (runCatching { device?.bondState }.getOrNull() ?: BluetoothDevice.BOND_NONE) {
            BluetoothDevice.BOND_BONDED -> "已系统配对"
            BluetoothDevice.BOND_BONDING -> "系统配对进行中"
            else -> "未系统配对"
        }
        val detail = "接收端断开 · 存活 ${dt}s · 错误码 $status · $bond"
        owner.log("disconnect: $detail")
        // statusCallback is optional and runs on whichever thread called logDisconnect.
        owner.statusCallback?.invoke(detail)
    }

    /**
     * Only logs here; the state change itself is handled by DeviceConnectTask on mainHandler. Any
     * state other than STATE_CONNECTED is logged as DISCONNECTED.
     */
    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
        super.onConnectionStateChange(device, status, newState)
        val stateName = if (newState == BluetoothProfile.STATE_CONNECTED) "CONNECTED" else "DISCONNECTED"
        owner.log("conn: ${device.address.takeLast(5)} status=$status newState=$newState ($stateName)")
        owner.mainHandler.post(DeviceConnectTask(this, device, status, newState))
    }
    /**
     * Every read, of any characteristic, refreshes activity and runs dispatchHandshake before the
     * answer is built.
     */
    override fun onCharacteristicReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, characteristic: BluetoothGattCharacteristic) {
        super.onCharacteristicReadRequest(device, requestId, offset, characteristic)
        owner.log("rdChar: ${device.address.takeLast(5)} char=${characteristic.uuid.toString().takeLast(4)} off=$offset")
        owner.touchConnection(device.address)
        BleSharingServer.dispatchHandshake(owner, device.address)
        if (characteristic.uuid == UUID.fromString(GattUuids.CHAR_PAIRING)) {
            // 配对结果投递：pending 未过期则投递结果并一次性消费，否则回退单字节 0x03
            val stored = owner.pendingAuth.remove(device.address)
            // Each entry carries a deadline of write time + 30000 ms, so a read 31 s after the
            // write finds the entry but falls back to RESULT_BAD_FORMAT. The remove above runs
            // even then, so a second read also gets the fallback.
            val unexpired = stored?.takeIf { SystemClock.elapsedRealtime() <= it.second }
            val result = unexpired?.first ?: byteArrayOf(PairingCodec.RESULT_BAD_FORMAT)
            owner.log("rdChar: pairing 结果投递 ${device.address.takeLast(5)} len=${result.size}（${if (stored == null) "无待投递结果" else "一次性消费"}）")
            // An offset equal to the length is allowed and returns an empty slice: with a 1-byte
            // result, offset 1 gives an empty array and offset 2 gives INVALID_OFFSET.
            if (offset < 0 || offset > result.size) {
                owner.gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, 0, null)
            } else {
                owner.gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, result.copyOfRange(offset, result.size))
            }
            return
        }
        // 设备信息特征：每次读取时刷新
        if (characteristic.uuid == UUID.fromString(GattUuids.CHAR_DEVICE_INFO)) {
            // The device info is rebuilt into characteristic.value before the shared offset
            // slicing below, so every read, including one at an offset, slices fresh bytes.
            characteristic.value = owner.buildDeviceInfoBytes()
        }
        // A characteristic with no value answers an empty payload at offset 0.
        val value = characteristic.value ?: byteArrayOf()
        // offset 越界回 INVALID_OFFSET
        if (offset < 0 || offset > value.size) {
            owner.gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, 0, null)
            return
        }
        owner.gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value.copyOfRange(offset, value.size))
    }
    override fun onCharacteristicWriteRequest(
        device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
        preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?
    ) {
        super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value)
        // 心跳特征：每 30s 汇总记一次日志
        if (characteristic.uuid == UUID.fromString(GattUuids.CHAR_HEARTBEAT)) {
            val now = SystemClock.elapsedRealtime()
            // lastHeartbeatLogAt is one field for all devices, so at most one heartbeat line is
            // logged per 30 s overall, whichever device writes.
            if (now - owner.lastHeartbeatLogAt >= 30_000L) {
                owner.lastHeartbeatLogAt = now
                owner.log("wrChar: ${device.address.takeLast(5)} 心跳正常（每 30s 汇总一次）")
            }
        } else {
            owner.log("wrChar: ${device.address.takeLast(5)} char=${characteristic.uuid.toString().takeLast(4)} off=$offset len=${value?.size ?: 0} prepared=$preparedWrite resp=$responseNeeded")
        }
        owner.touchConnection(device.address)
        // Unlike reads, writes run dispatchHandshake only for the heartbeat and pairing
        // characteristics.
        if (characteristic.uuid == UUID.fromString(GattUuids.CHAR_HEARTBEAT) || characteristic.uuid == UUID.fromString(GattUuids.CHAR_PAIRING)) {
            BleSharingServer.dispatchHandshake(owner, device.address)
        }
        // 校验 offset，非 0 时回错误
        if (offset != 0) {
            owner.gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, 0, null)
            return
        }
        when {
            characteristic.uuid == UUID.fromString(GattUuids.CHAR_HEARTBEAT) && value != null -> {
                // The decoded value is discarded; runCatching keeps a malformed heartbeat from
                // throwing, and the write is acknowledged anyway. A heartbeat with a null value
                // falls through to the final branch and is still acknowledged.
                runCatching { HeartbeatCodec.INSTANCE.decode(value) }.getOrElse { 0L }
                owner.gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            }
            // The three payload forms are tried in order (decodeTokenIdWrite, then
            // decodeTokenWrite, then decodePin), and the first one that decodes decides the path.
            characteristic.uuid == UUID.fromString(GattUuids.CHAR_PAIRING) -> {
                // 配对校验：三个分支的 status 收敛到 pending，底部统一应答
                val tokenId = if (value != null) {
                    runCatching { PairingCodec.decodeTokenIdWrite(value) }.getOrNull()
                } else null
                val status: ByteArray = when {
                    tokenId != null -> {
                        // token+receiverId 写
                        val now = SystemClock.elapsedRealtime()
                        // While now < pairingLockedUntil, every attempt answers 0x02 without checking the
                        // credential or changing pairingFailCount.
                        if (now < owner.pairingLockedUntil) {
                            byteArrayOf(PairingCodec.RESULT_LOCKED)
                        } else {
                            // A receiverId that bytesToUuid cannot convert answers
                            // RESULT_BAD_FORMAT without counting as a failure.
                            val recvId = PairingCodec.bytesToUuid(tokenId.second)
                            when {
                                recvId == null -> byteArrayOf(PairingCodec.RESULT_BAD_FORMAT)
                                PairingCodec.tokenToHex(tokenId.first) in owner.trustedTokens -> {
                                    // 续期通过 → 按 receiverId 登记设备（最多保留 8 个 id、16 个地址，先进先出）
                                    owner.pairingFailCount = 0
                                    owner.pairingLockedUntil = 0
                                    owner.addBondedAddress(device.address)
                                    // Ids are dropped from the front of trustedReceiverIds until
                                    // at most 8 remain, and every address mapped to a dropped id
                                    // goes with it. Adding a 9th id therefore removes the first id
                                    // and all of its addresses.
                                    val ids = owner.trustedReceiverIds
                                    ids.add(recvId)
                                    while (ids.size > 8) {
                                        val oldest = ids.firstOrNull() ?: break
                                        ids.remove(oldest)
                                        owner.idByAddress.entries.removeAll { it.value == oldest }
                                    }
                                    owner.idByAddress[device.address] = recvId
                                    // Then address entries are dropped from the front of
                                    // idByAddress until at most 16 remain.
                                    while (owner.idByAddress.size > 16) {
                                        val oldestAddress = owner.idByAddress.keys.firstOrNull() ?: break
                                        owner.idByAddress.remove(oldestAddress)
                                    }
                                    // Persisted after both trims, so the stored ids match the
                                    // trimmed in-memory set.
                                    owner.persistReceiverIds()
                                    val address = device.address
                                    owner.mainHandler.post { owner.onReceiverIdRegistered(address, recvId) }
                                    owner.pairedAtByAddress[device.address] = now
                                    owner.log("token+id: 续期通过 ${device.address.takeLast(5)} → 登记设备 id=${recvId.take(8)}（此后按 id 放行）")
                                    owner.mainHandler.post { owner.onTokenIdRenewed() }
                                    byteArrayOf(PairingCodec.RESULT_SUCCESS)
                                }
                                else -> {
                                    // Five failures in a row set pairingLockedUntil 60 s ahead and reset
                                    // the count. The fifth failure itself already answers 0x02,
                                    // and five more tries are allowed after the minute.
                                    owner.pairingFailCount++
                                    if (owner.pairingFailCount >= 5) {
                                        owner.pairingLockedUntil = now + 60_000L
                                        owner.pairingFailCount = 0
                                    }
                                    owner.log("token+id: 校验失败 ${device.address.takeLast(5)}（累计错误 ${owner.pairingFailCount}）")
                                    if (now < owner.pairingLockedUntil) byteArrayOf(PairingCodec.RESULT_LOCKED) else byteArrayOf(PairingCodec.RESULT_WRONG_PIN)
                                }
                            }
                        }
                    }
                    else -> {
                        // 单 token 写：匹配 trustedTokens 则续期放行；无法解析时按 PIN 处理
                        val tokenHeader = if (value != null) {
                            runCatching { PairingCodec.decodeTokenWrite(value) }.getOrNull()
                        } else null
                        if (tokenHeader != null) {
                            val now = SystemClock.elapsedRealtime()
                            when {
                                // The lockout is checked before the token is compared, so a
                                // trusted token is also refused while locked.
                                now < owner.pairingLockedUntil -> byteArrayOf(PairingCodec.RESULT_LOCKED)
                                PairingCodec.tokenToHex(tokenHeader) in owner.trustedTokens -> {
                                    owner.pairingFailCount = 0; owner.pairingLockedUntil = 0; owner.addBondedAddress(device.address)
                                    owner.pairedAtByAddress[device.address] = now
                                    owner.log("token: 续期通过 ${device.address.takeLast(5)} 新地址入册")
                                    owner.mainHandler.post { owner.onTokenRenewed() }
                                    byteArrayOf(PairingCodec.RESULT_SUCCESS)
                                }
                                else -> {
                                    // pairingFailCount is shared by the token+id, token and PIN
                                    // paths. For example, two bad tokens followed by three wrong
                                    // PINs trigger the 60 s lock.
                                    owner.pairingFailCount++
                                    if (owner.pairingFailCount >= 5) {
                                        owner.pairingLockedUntil = now + 60_000L
                                        owner.pairingFailCount = 0
                                    }
                                    owner.log("token: 校验失败 ${device.address.takeLast(5)}（累计错误 ${owner.pairingFailCount}）")
                                    if (now < owner.pairingLockedUntil) byteArrayOf(PairingCodec.RESULT_LOCKED) else byteArrayOf(PairingCodec.RESULT_WRONG_PIN)
                                }
                            }
                        } else {
                        val now = SystemClock.elapsedRealtime()
                        if (now < owner.pairingLockedUntil) {
                            byteArrayOf(PairingCodec.RESULT_LOCKED)
                        } else {
                            // The PIN is decoded only when neither token form parsed. A payload
                            // that fails this too answers RESULT_BAD_FORMAT and does not add to
                            // pairingFailCount.
                            val pin = if (value != null) runCatching { PairingCodec.decodePin(value) }.getOrNull() else null
                            when {
                                pin == null -> byteArrayOf(PairingCodec.RESULT_BAD_FORMAT)
                                pin == owner.pairingPin -> {
                                    owner.pairingFailCount = 0
                                    owner.pairingLockedUntil = 0
                                    owner.addBondedAddress(device.address)
                                    // A successful PIN check issues a fresh token each time. Its
                                    // hex form joins trustedTokens, and the raw bytes go back to
                                    // the client after the success byte.
                                    val newToken = PairingCodec.generateToken()
                                    val hex = PairingCodec.tokenToHex(newToken)
                                    // Tokens the LAN channel issued meanwhile stay trusted.
                                    owner.prefs.getStringSet("trusted_tokens", null)?.let { owner.trustedTokens.addAll(it) }
                                    owner.trustedTokens.add(hex)
                                    // The whole merged set is written, and toSet passes a snapshot
                                    // rather than the live trustedTokens collection.
                                    owner.prefs.edit()
                                        .putStringSet("trusted_tokens", owner.trustedTokens.toSet()).apply()
                                    owner.pairedAtByAddress[device.address] = now
                                    owner.log("pair: PIN 验证通过 ${device.address.takeLast(5)} · 签发令牌（累计 ${owner.trustedTokens.size}）")
                                    byteArrayOf(PairingCodec.RESULT_SUCCESS) + newToken
                                }
                                else -> {
                                    owner.pairingFailCount++
                                    if (owner.pairingFailCount >= 5) {
                                        owner.pairingLockedUntil = now + 60_000L
                                        owner.pairingFailCount = 0
                                    }
                                    if (now < owner.pairingLockedUntil) byteArrayOf(PairingCodec.RESULT_LOCKED) else byteArrayOf(PairingCodec.RESULT_WRONG_PIN)
                                }
                            }
                        }
                        }
                    }
                }
                // 结果暂存 30s，由后续读取配对特征投递
                owner.pendingAuth[device.address] = Pair(status, SystemClock.elapsedRealtime() + 30_000L)
                // Cleared after every pairing write, so the written token or PIN bytes are not
                // left in the characteristic's value.
                characteristic.value = byteArrayOf()
                // The write is always acknowledged with GATT_SUCCESS and no payload, even for a
                // wrong PIN or a lockout. The outcome is only visible through the following read
                // of the pairing characteristic.
                owner.gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            }
            else -> owner.gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
        }
    }
    /**
     * Unlike characteristic reads, descriptor reads do not run dispatchHandshake.
     */
    override fun onDescriptorReadRequest(device: BluetoothDevice, requestId: Int, offset: Int, descriptor: BluetoothGattDescriptor) {
        super.onDescriptorReadRequest(device, requestId, offset, descriptor)
        owner.log("rdDesc: ${device.address.takeLast(5)} desc=${descriptor.uuid.toString().takeLast(4)} off=$offset")
        owner.touchConnection(device.address)
        // 描述符读取交主线程应答
        // The response to this request is sent later, from the main thread, by GattResponse.
        owner.mainHandler.post { GattResponse.descriptorRead(owner, descriptor, device, offset, requestId) }
    }
    override fun onDescriptorWriteRequest(
        device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
        preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?
    ) {
        super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value)
        val valueStr = value?.joinToString(",") { "%02X".format(it) } ?: "null"
        owner.log("wrDesc: ${device.address.takeLast(5)} desc=${descriptor.uuid.toString().takeLast(4)} off=$offset value=$valueStr prepared=$preparedWrite resp=$responseNeeded")
        // With no server to answer through, the request is dropped before touchConnection, the
        // handshake and any response.
        val server = owner.gattServer ?: return
        owner.touchConnection(device.address)
        // Any CCCD write runs the handshake, before the offset check and before authorization.
        if (descriptor.uuid == UUID.fromString(GattUuids.DESCRIPTOR_CCCD)) {
            BleSharingServer.dispatchHandshake(owner, device.address)
        }
        // 校验 offset，非 0 时回错误
        if (offset != 0) {
            server.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, 0, null)
            return
        }
        // CCCD 写入（开启/关闭通知）：开启时先做鉴权，未授权设备回 GATT_FAILURE
        val isCccd = descriptor.uuid == UUID.fromString(GattUuids.DESCRIPTOR_CCCD)
        // The value must match exactly, so ENABLE_INDICATION_VALUE counts as neither enable nor
        // disable: it is acknowledged, and no callback follows.
        val enableNotify = value?.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == true
        val disableNotify = value?.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) == true
        // Authorization gates only enabling on the CCCD. Disabling, and writes to any other
        // descriptor, are acknowledged without it.
        if (isCccd && enableNotify && !BleSharingServer.authorizeDevice(owner, device)) {
            server.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null)
            owner.mainHandler.post { owner.onUnauthorizedSubscribe() }
            return
        }
        // The acknowledgement is sent before the callbacks are posted. onNotificationsEnabled is
        // queued ahead of onSubscribeAccepted, and mainHandler runs them in that order.
        server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
        if (isCccd && enableNotify) {
            owner.mainHandler.post { owner.onNotificationsEnabled(device) }
            owner.mainHandler.post { owner.onSubscribeAccepted() }
        } else if (isCccd && disableNotify) {
            owner.mainHandler.post { owner.onNotificationsDisabled(device) }
        }
    }
    /**
     * Answers GATT_SUCCESS whether execute is true or false; nothing here applies or discards
     * prepared data.
     */
    override fun onExecuteWrite(device: BluetoothDevice, requestId: Int, execute: Boolean) {
        super.onExecuteWrite(device, requestId, execute)
        owner.log("execWr: ${device.address.takeLast(5)} execute=$execute")
        owner.touchConnection(device.address)
        owner.gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
    }
    // MTU 变更回调
    override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
        super.onMtuChanged(device, mtu)
        owner.log("mtu: ${device.address.takeLast(5)} 协商结果 mtu=$mtu")
        // The negotiated MTU is forwarded to owner.onMtuChanged on mainHandler; this callback
        // keeps no value of its own.
        owner.mainHandler.post { owner.onMtuChanged(device, mtu) }
    }
}
