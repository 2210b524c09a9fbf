/*
 * Drives the boot path under Robolectric. boot() hands a boot-completed broadcast to BootReceiver
 * and takes the service intent it started. It runs LocationSharingService from that same intent
 * through create and startCommand, checks for a foreground notification and a held wake lock, then
 * idles the main looper for 3 s. Each test reads the outcome from SharingManager.sharing, the next
 * started activity and whether the service stopped itself. The armed test must write its
 * background preferences before calling boot().
 */
package com.seldanex.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.seldanex.core.license.ui.PurchaseGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.concurrent.TimeUnit;

import app.toolbox.install.SharingManager;

/** After a reboot the service comes up in the foreground; sharing restarts only when armed and licensed. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    /**
     * One Robolectric application serves as the receiver's context, holds the preferences and
     * keeps the shadow queues of started services and activities that the asserts read.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** Delivers the boot broadcast and starts the service the way the system would. */
    LocationSharingService boot() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationSharingService.class.getName(), started.getComponent().getClassName());
        // The receiver has to mark the intent as a boot start; the service is built from this very
        // intent, so it sees the same extra.
        assertTrue(started.getBooleanExtra("extra_boot_start", false));
        ServiceController<LocationSharingService> controller = Robolectric.buildService(LocationSharingService.class, started);
        LocationSharingService service = controller.create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Advancing 3 s of looper time lets the service's posted or delayed work run before the
        // caller inspects whether it stopped or opened an activity.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return service;
    }

    @Test
    public void bootWithoutAutoStartStopsTheService() {
        LocationSharingService service = boot();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(SharingManager.sharing);
        // With auto-share not armed no activity is started at all, so the licence gate is never
        // reached.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void armedBootStartGoesThroughTheLicenceGate() {
        // commit writes synchronously, so both flags are stored before boot() runs the service
        // that reads them.
        app.getSharedPreferences("gallarel_background", 0).edit()
                .putBoolean("auto_share_enabled", true).putBoolean("autostart_armed", true).commit();
        LocationSharingService service = boot();
        // The licence stand-in never grants one: the purchase guide opens instead of sharing.
        assertFalse(SharingManager.sharing);
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(PurchaseGuideActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
