/*
 * Exercises MainActivity against the backend from the StandIns rule. Helpers write the two consent
 * preferences, grant the required permissions plus background location, and launch the activity,
 * pumping the main looper until its start-up licence line appears. Another helper toggles
 * Bluetooth with a state broadcast. The licence check in these tests refuses, so
 * startBehindTheGate calls SharingManager.start and sharingStarted directly to reach the sharing
 * state. SharingManager keeps static state across tests, so setUp and tearDown stop it and clear
 * rebuildPending.
 */
package com.seldanex.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.seldanex.core.license.ui.PurchaseGuideActivity;
import com.seldanex.core.protocol.LocationFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.toolbox.install.AppUtils;
import app.toolbox.install.SharingManager;
import stubs.backend.Backend;

/** The main screen's job (consent, permissions, licence, share button) and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * StandIns supplies the backend that setUp copies into a field for each test.
     */
    @Rule
    public final StandIns standIns = new StandIns();
    private Backend backend;
    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        backend = standIns.backend;
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth starts enabled, so the Bluetooth-off path runs only where a test switches it
        // off.
        shadowOf(adapter).setEnabled(true);
        // SharingManager is static and outlives each test, so a share or a pending rebuild left by
        // an earlier test would leak into this one.
        SharingManager.stop();
        SharingManager.rebuildPending = false;
    }

    @After
    public void tearDown() {
        SharingManager.stop();
    }

    private void consent() {
        // Without both consent values MainActivity shows its consent dialog and does not build its
        // share button, as withoutConsentNothingStarts checks.
        app.getSharedPreferences("gallarel_eula", 0).edit().putBoolean("agreed_v1", true).apply();
        app.getSharedPreferences("gallarel_privacy", 0).edit().putString("consent_version", "location_sharing_v1").apply();
    }

    private void grantPermissions() {
        // Copied into a new list so that background location can be granted on top of the required
        // set.
        ArrayList<String> all = new ArrayList<>(AppUtils.getRequiredPermissions());
        all.add("android.permission.ACCESS_BACKGROUND_LOCATION");
        shadowOf(app).grantPermissions(all.toArray(new String[0]));
    }

    /** Opens the launcher activity and waits for its start-up licence check to come back. */
    private MainActivity launch() throws InterruptedException {
        return launch(Robolectric.buildActivity(MainActivity.class).setup());
    }

    private MainActivity launch(ActivityController<MainActivity> controller) throws InterruptedException {
        MainActivity activity = controller.get();
        // Waits up to 500 rounds of 20 ms, about 10 s, because the licence reply comes from
        // another thread and only reaches the log once the main looper runs; the loop ends as soon
        // as the line shows.
        for (int i = 0; i < 500 && !activity.logText.getText().toString().contains("授权状态"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity shadow = shadowOf(activity);
        // Drains the started-activity queue so that later asserts see only activities opened after
        // launch.
        while (shadow.getNextStartedActivity() != null) {
            // the purchase guide the refused check opened
        }
        return activity;
    }

    /** Turns Bluetooth off or on and lets the 2 s rebuild run. */
    private void bluetooth(boolean on) {
        shadowOf(adapter).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        // Advancing the looper clock by 2 s runs the delayed rebuild that the state change
        // schedules.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Sharing as it runs once the licence gate has let the tap through. */
    private static void startBehindTheGate(MainActivity activity) {
        // Bypasses the licence gate, which these tests never pass, and puts the screen into its
        // sharing state by hand.
        SharingManager.start(activity, activity);
        activity.sharingStarted();
    }

    @Test
    @Config(qualifiers = "w360dp-h760dp")
    public void sharingShowsItsViewsAndTheEventLogAndTheButtonStopsIt() throws Exception {
        consent();
        grantPermissions();
        MainActivity activity = launch();
        startBehindTheGate(activity);
        assertTrue(SharingManager.sharing);
        assertEquals("停止共享", activity.shareButton.getText().toString());
        assertEquals(View.VISIBLE, activity.pinText.getVisibility());
        // The PIN shown while sharing is a run of 4 to 8 digits.
        assertTrue(activity.pinText.getText().toString().matches("\\d{4,8}"));
        assertEquals(View.VISIBLE, activity.locationCard.getVisibility());
        assertEquals(LocationSharingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // On a phone-size screen the expanded event log still shows its lines while sharing.
        shadowOf(Looper.getMainLooper()).idle();
        // After a layout pass the log's scroll view must be at least five text lines tall; with a
        // 20 px line height that means 100 px or more.
        assertTrue(activity.eventLogScroll.getHeight() >= 5 * activity.logText.getLineHeight());

        activity.shareButton.performClick();
        assertFalse(SharingManager.sharing);
        assertEquals("开始共享", activity.shareButton.getText().toString());
        assertEquals(View.GONE, activity.pinText.getVisibility());
        assertEquals("共享已停止", activity.statusText.getText().toString());
        assertEquals(LocationSharingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutConsentNothingStarts() {
        grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
        // Without consent the share button is never set, and ensurePermissionsIfIdle must neither
        // start sharing nor start the service.
        assertNull(activity.shareButton);
        activity.ensurePermissionsIfIdle();
        assertFalse(SharingManager.sharing);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedLicenceSendsTheTapToThePurchaseGuide() throws Exception {
        consent();
        grantPermissions();
        MainActivity activity = launch();

        activity.shareButton.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PurchaseGuideActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(SharingManager.sharing);
        assertFalse(activity.sharingActive);
    }

    @Test
    public void permissionDeniedForGoodOffersTheSettingsPage() throws Exception {
        consent();
        MainActivity activity = launch();

        activity.shareButton.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 1001 is the request code MainActivity uses when it asks for its permissions.
        assertEquals(1001, request.requestCode);
        // Discards the activity the click started, so the next read sees only the settings page.
        shadowOf(activity).getNextStartedActivity();
        int[] denied = new int[request.requestedPermissions.length];
        // -1 is PackageManager.PERMISSION_DENIED, so every requested permission is reported as
        // denied.
        Arrays.fill(denied, -1);
        activity.onRequestPermissionsResult(1001, request.requestedPermissions, denied);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets any work posted by the click run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(SharingManager.sharing);
    }

    @Test
    public void bluetoothComingBackRebuildsTheShareOnlyThroughTheLicenceGate() throws Exception {
        consent();
        grantPermissions();
        MainActivity activity = launch();
        startBehindTheGate(activity);

        // Bluetooth going off ends the share on screen but leaves it armed, so Bluetooth coming
        // back tries a rebuild.
        bluetooth(false);
        assertFalse(activity.sharingActive);
        assertEquals("开始共享", activity.shareButton.getText().toString());
        // The licence is refused: the rebuild goes to the purchase guide and nothing starts.
        bluetooth(true);
        assertEquals(PurchaseGuideActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SharingManager.sharing);
        assertFalse(activity.sharingActive);
        assertEquals("未开通授权 · 请在授权页开通后再开启共享", activity.statusText.getText().toString());

        // Stopped by the user: disarmed, Bluetooth coming back asks for nothing.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the guide the rebuild opened again
        }
        // Empties the queue first so that the final null check sees only what the second Bluetooth
        // cycle opens.
        startBehindTheGate(activity);
        // A tap on the button stops the share and disarms it, unlike the stop caused by Bluetooth
        // going off.
        activity.shareButton.performClick();
        bluetooth(false);
        bluetooth(true);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(SharingManager.sharing);
    }

    @Test
    public void aRecreatedOrLaterOpenedScreenShowsTheRunningSharesFrames() throws Exception {
        consent();
        grantPermissions();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        startBehindTheGate(launch(controller));

        // A rotation or a theme change recreates the screen while sharing runs on; the licence check done at the
        // start is not done again, so no rebuild opens the purchase guide.
        MainActivity recreated = controller.recreate().recreate().get();
        // Gives posted start-up work about 1 s (50 × 20 ms) to run, long enough for a repeated
        // licence check to open the guide if one happened.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("停止共享", recreated.shareButton.getText().toString());
        // Feeds a frame straight into the tracker's callback; the screen prints latitude and
        // longitude with six decimals, so 31.2 and 121.5 show as 31.200000, 121.500000.
        SharingManager.tracker.getOnFrame().invoke(new LocationFrame(1L, 0L, 31.2, 121.5, 5f, null, 10.0, null, false, 0L, 7, 9, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recreated.locationText.getText().toString().startsWith("31.200000, 121.500000"));

        // Started at boot with no screen: the screen opened later shows its frames too.
        controller.pause().stop().destroy();
        // A null second argument starts sharing with no screen attached.
        SharingManager.start(app, null);
        MainActivity opened = launch();
        SharingManager.tracker.getOnFrame().invoke(new LocationFrame(2L, 0L, 31.3, 121.6, 5f, null, 10.0, null, false, 0L, 7, 9, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(opened.locationText.getText().toString().startsWith("31.300000, 121.600000"));
    }
}
