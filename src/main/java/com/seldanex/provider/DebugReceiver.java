/*
 * Handles a debug injection broadcast that toggles test behaviour in the network and BLE sharing
 * servers. The intent's key selects the target: slowclient sets the slow-client marker and nopush
 * toggles frame pushing. Any other key is stored in BleSharingServer's test flags, and the first
 * live BLE server is then nudged on its main handler. All of this is skipped unless the app is
 * built debuggable.
 */
package com.seldanex.provider;

import kotlin.text.StringsKt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.Set;

import app.ble.DispatchTask;
import app.ble.BleSharingServer;

import app.net.NetShareServer;

import kotlin.collections.CollectionsKt;

/** 调试注入广播接收器，仅在可调试构建中生效。 */
public final class DebugReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null || !action.equals("com.seldanex.provider.DEBUG_INJECT")) {
            return;
        }
        // FLAG_DEBUGGABLE follows the build's debuggable setting, so release builds fall through
        // to the warning at the end.
        boolean isDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (isDebuggable) {
            String stringExtra = intent.getStringExtra("key");
            String key = stringExtra == null ? "" : stringExtra;
            if (StringsKt.isBlank(key)) {
                Log.w("GallaRelBLE", "[provider] debug: 缺 key 参数");
                return;
            }
            // Omitting on means enable; send on=false to clear a setting.
            boolean on = intent.getBooleanExtra("on", true);
            if (key.equals("slowclient")) {
                String addr = intent.getStringExtra("addr");
                if (addr == null) {
                    addr = "";
                }
                String marker = on ? StringsKt.isBlank(addr) ? "192.168.0." : addr : null;
                NetShareServer.slowClientTarget = marker;
                Log.w("GallaRelNet", "注入: 慢客户端标记 = " + (marker == null ? "已解除" : marker));
                return;
            }
            if (key.equals("nopush")) {
                NetShareServer.framePushDisabled = on;
                Log.w("GallaRelNet", "注入: 停止推位置帧 = " + on + "（心跳与状态帧不受影响）");
                return;
            }
            Set instances = BleSharingServer.liveInstances;
            BleSharingServer.testFlags.put(key, on);
            BleSharingServer server;
            // The instance set is read under its own monitor; with no live server the flag is only
            // stored.
            synchronized (instances) {
                server = (BleSharingServer) CollectionsKt.firstOrNull(instances);
            }
            if (server != null) {
                server.mainHandler.post(new DispatchTask(server, 13));
                return;
            }
            return;
        }
        Log.w("GallaRelBLE", "[provider] debug: DebugReceiver 仅在 DEBUG 构建生效，忽略");
    }
}
