/*
 * Runs the foreground service that keeps location sharing alive, shown by an ongoing notification
 * with id 1001. onCreate enters the foreground right away, preferring the location service type on
 * Android 11+. It drops to an untyped foreground service when permission is missing or the typed
 * call throws, then holds a partial wake lock. onStartCommand schedules one delayed task when the
 * start came from BootReceiver, and onDestroy releases the wake lock.
 */
package com.seldanex.provider;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.ServiceCompat;

import app.gallarel.net.NetShareUtils;

import app.result.Failure;
import kotlin.Unit;
import app.result.ResultWrapper;

import androidx.core.content.ContextCompat;

/** 定位共享前台服务。 */
public final class LocationSharingService extends Service {

    /**
     * Main-thread handler used to post the delayed boot task.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set on the first boot-flagged start so that repeated start commands to the same service
     * instance do not schedule the task again.
     */
    public boolean bootStarted;
    public PowerManager.WakeLock wakeLock;

    /**
     * Creates the channel before building the notification; NotificationManager allows creating a
     * channel again, so the fallback path can call this a second time.
     */
    public final Notification buildNotification() {
        NotificationChannel channel = NotificationApiHelper.createChannel();
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(channel);
        return NotificationApiHelper.createBuilder(this).setContentTitle("星随 源端").setContentText("正在为车机提供位置 · BLE").setSmallIcon(android.R.drawable.ic_menu_mylocation).setOngoing(true).build();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Either fine or coarse location counts; without one of them the typed call is not
            // attempted.
            boolean hasLocationPermission = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
            Object fallbackResult = Unit.INSTANCE;
            boolean startedWithType = false;
            if (!hasLocationPermission) {
                Log.w("GallaRelBLE", "定位权限未授予，前台服务降级为无 type（不崩溃，待用户重新授权）");
            } else {
                Object typedResult;
                try {
                    // A throw here is caught and converted so the code below can fall back instead
                    // of crashing.
                    ServiceCompat.startForeground(this, 1001, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                    typedResult = Unit.INSTANCE;
                } catch (Throwable e) {
                    typedResult = NetShareUtils.toFailure(e);
                }
                if (typedResult instanceof Failure) {
                    Log.w("GallaRelBLE", "定位前台服务带 type 启动失败（ROM 权限状态漂移），降级为无 type");
                } else {
                    startedWithType = true;
                }
            }
            // 未能带 type 启动时，退回无 type 的前台服务
            if (!startedWithType) {
                try {
                    startForeground(1001, buildNotification());
                } catch (Throwable e) {
                    fallbackResult = NetShareUtils.toFailure(e);
                }
                // If the untyped call also fails, it is only logged and onCreate goes on to the
                // wake lock step.
                Throwable error = ResultWrapper.exceptionOf(fallbackResult);
                if (error != null) {
                    Log.w("GallaRelBLE", "无 type 前台服务仍失败：" + error.getClass().getSimpleName() + ": " + error.getMessage());
                }
            }
        } else {
            // Below Android 11 there is no typed call and no catch, so an exception here
            // propagates out of onCreate.
            startForeground(1001, buildNotification());
        }
        try {
            PowerManager.WakeLock lock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GallaRel:location_sharing");
            // Not reference counted, so the single release in onDestroy frees it.
            lock.setReferenceCounted(false);
            // The 14,400,000 ms timeout (4 hours) lets the lock lapse even if onDestroy never
            // runs; if obtaining it fails, the error is swallowed and wakeLock stays null.
            lock.acquire(14400000L);
            this.wakeLock = lock;
        } catch (Throwable e) {
            NetShareUtils.toFailure(e);
        }
    }

    @Override
    public final void onDestroy() {
        try {
            PowerManager.WakeLock lock = this.wakeLock;
            // Releases only a lock still held, since after the 4-hour timeout it may already have
            // lapsed.
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        } catch (Throwable e) {
            NetShareUtils.toFailure(e);
        }
        this.wakeLock = null;
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null because START_STICKY recreates the service without redelivering
        // the original intent; the boot task is posted 3000 ms later, at most once per instance.
        if (intent != null && intent.getBooleanExtra("extra_boot_start", false) && !bootStarted) {
            bootStarted = true;
            this.handler.postDelayed(new DispatchRunnable(13, this), 3000L);
        }
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

}
