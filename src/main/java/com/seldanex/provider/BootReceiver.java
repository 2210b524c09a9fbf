/*
 * Restarts the location sharing foreground service after the device boots, quick-boots or this app
 * package is replaced. A matching broadcast builds a service intent flagged with extra_boot_start,
 * and LocationSharingService reads that flag to schedule its delayed boot work. Any start failure
 * is logged instead of escaping the receiver.
 */
package com.seldanex.provider;

import app.tasks.StringFormatter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Set;

import app.gallarel.net.NetShareUtils;
import kotlin.collections.SetsKt;

import app.result.ResultWrapper;

/** 开机/重启自启动广播接收器。 */
public final class BootReceiver extends BroadcastReceiver {

    /**
     * Broadcast actions that trigger the service start; any other action is ignored.
     */
    public static final Set<String> bootActions = SetsKt.setOf(new String[]{"android.intent.action.BOOT_COMPLETED", "android.intent.action.LOCKED_BOOT_COMPLETED", "android.intent.action.MY_PACKAGE_REPLACED", "android.intent.action.QUICKBOOT_POWERON"});

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (bootActions.contains(action)) {
            Intent serviceIntent = new Intent(context, LocationSharingService.class);
            serviceIntent.putExtra("extra_boot_start", true);
            Object result;
            try {
                // On API 26+ startForegroundService is used, and the service must then call
                // startForeground, which it does in onCreate. Exceptions such as background-start
                // restrictions are caught here, then inspected through exceptionOf and logged.
                result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? context.startForegroundService(serviceIntent) : context.startService(serviceIntent);
            } catch (Throwable e) {
                result = NetShareUtils.toFailure(e);
            }
            Throwable error = ResultWrapper.exceptionOf(result);
            if (error != null) {
                StringFormatter.log("[server] boot: 启动服务失败 ", error.getMessage(), "GallaRelBLE");
            }
        }
    }
}
