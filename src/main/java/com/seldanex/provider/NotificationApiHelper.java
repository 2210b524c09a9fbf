package com.seldanex.provider;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The notification channel of the location sharing service and a builder on it.
 */
public final class NotificationApiHelper {
    public static final String CHANNEL_ID = "gallarel_location";

    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, "位置共享", NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
