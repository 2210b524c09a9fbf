/*
 * Tracks whether this notification listener is currently bound and exposes that through the static
 * connected flag; posted and removed notifications are ignored.
 */
package com.seldanex.provider;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

/**
 * 通知使用权监听服务，记录监听连接状态。
 */
public final class MediaNotificationListener extends NotificationListenerService {

    /**
     * volatile so that readers on other threads see the latest value set by the listener
     * callbacks.
     */
    public static volatile boolean connected = false;

    @Override
    public final void onListenerConnected() {
        connected = true;
    }

    @Override
    public final void onListenerDisconnected() {
        // Cleared on disconnect so readers stop treating the listener as available.
        connected = false;
        Log.w("GallaRelMedia", "通知使用权已断开，车机切曲命令将无法转发（需重新授权）");
    }

    @Override
    public final void onNotificationPosted(StatusBarNotification sbn) {
        // 不处理通知内容
    }

    @Override
    public final void onNotificationRemoved(StatusBarNotification sbn) {
    }
}
