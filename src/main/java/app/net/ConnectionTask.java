/*
 * Maintenance jobs for NetShareServer, chosen by kind. Kind 0 is the heartbeat sweep and kind 1
 * the write-block watchdog; startServer schedules them every 2 s on separate executors. Kinds 2
 * and 3 re-register the NSD service, and NetworkAvailabilityCallback posts them with delays after
 * a network comes back. Kinds 0 and 1 do nothing once serverRunning is false.
 */
package app.net;

import android.util.Log;

import com.seldanex.core.protocol.NetShareProtocol;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * 心跳、写阻塞巡检与网络恢复后重新注册的定时任务。
 */
public final class ConnectionTask implements Runnable {
    public final NetShareServer owner;
    public final int kind;

    @Override
    public final void run() {
        switch (kind) {
            // Runs every 2 s. A session more than 12000 ms past lastFrameAt is closed, and the
            // reason shows whole seconds, e.g. 12500 ms gives 12s.
            case 0: {
                NetShareServer server = this.owner;
                if (server.serverRunning) {
                    long now = System.currentTimeMillis();
                    for (SocketSession socketSession : (List<SocketSession>) CollectionsKt.toList(server.clients)) {
                        if (now - socketSession.lastFrameAt > 12000L) {
                            socketSession.close("心跳超时（" + ((now - socketSession.lastFrameAt) / 1000) + "s 未收到对方心跳）");
                        } else if (socketSession.writeStartTime <= 0L) {
                            socketSession.sendTextAsync(NetShareProtocol.INSTANCE.heartbeatJson(), new WriteFailureHandler(socketSession, 0));
                        }
                    }
                }
                break;
            }
            case 1: {
                NetShareServer server = this.owner;
                if (server.serverRunning) {
                    long now = System.currentTimeMillis();
                    for (SocketSession socketSession : (List<SocketSession>) CollectionsKt.toList(server.clients)) {
                        long writeStart = socketSession.writeStartTime;
                        if (writeStart > 0L) {
                            long blockedMs = now - writeStart;
                            // writeTimeoutMs is 5000 and the sweep runs every 2 s. A write that
                            // has been pending 6200 ms is therefore closed and logged as 6s.
                            if (blockedMs > server.writeTimeoutMs) {
                                Log.w("GallaRelNet", "net: 客户端 " + socketSession.remoteAddress + " 写阻塞超时（" + (blockedMs / 1000) + "s）→ 强制拆链");
                                socketSession.close("写阻塞超时（对端无响应）");
                            }
                        }
                    }
                }
                break;
            }
            case 2:
                // Kinds 2 and 3 run the same re-registration and differ only in the reason text.
                // restoreRegistration uses that text only in its skip warning.
                NetShareServer.restoreRegistration(this.owner, "网络恢复");
                break;
            default:
                NetShareServer.restoreRegistration(this.owner, "\u7f51\u7edc\u6062\u590d\u00b7\u8865\u6ce8\u518c");
                break;
        }
    }

    public ConnectionTask(NetShareServer owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
}
