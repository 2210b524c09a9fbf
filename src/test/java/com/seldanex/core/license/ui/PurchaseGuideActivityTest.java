/*
 * Robolectric test of the licence path. MainActivity starts with consents already given, the
 * backend refuses the licence, and the activity opens PurchaseGuideActivity for a result. The test
 * then builds the guide from that same intent. It checks the status, machine code, plan buttons
 * and group QR hint, then picks a plan and watches the payment QR and its countdown. await polls,
 * idling the main looper and sleeping, because the guide's network answers arrive on other
 * threads.
 */
package com.seldanex.core.license.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.seldanex.core.license.model.LicenseState;
import com.seldanex.provider.MainActivity;

import org.junit.Before;
import com.seldanex.provider.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.license.LicenseManager;
import stubs.backend.Backend;

/** The licence job: the app starts, the stand-in refuses, the purchase guide shows plans and an unpaid order. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseGuideActivityTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = standIns.backend;
        // Marks the EULA and privacy consent as given so MainActivity reaches its licence check.
        app.getSharedPreferences("gallarel_eula", 0).edit().putBoolean("agreed_v1", true).commit();
        app.getSharedPreferences("gallarel_privacy", 0).edit().putString("consent_version", "location_sharing_v1").commit();
    }


    @Test
    public void startIsRefusedAndTheGuideShowsPlansAndAnUnpaidOrder() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the await lambda store what it found.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // peek leaves the intent in the shadow's queue, unlike getNextStartedActivity.
        await(() -> (started[0] = shadowOf(main).peekNextStartedActivityForResult()) != null);
        // A fresh manager reads the state the refused check stored.
        LicenseManager manager = new LicenseManager(app);
        assertEquals(LicenseState.EXPIRED, manager.getLicenseState());
        assertFalse(manager.allowsSharing());
        // MainActivity also logs the expired status, in its own wording.
        assertTrue(main.logText.getText().toString().contains("授权状态：已到期"));
        assertEquals(PurchaseGuideActivity.class.getName(), started[0].intent.getComponent().getClassName());

        // Built from the captured intent, so the guide gets exactly the extras MainActivity sent.
        PurchaseGuideActivity guide = Robolectric.buildActivity(PurchaseGuideActivity.class, started[0].intent).setup().get();
        // The plans and the group QR answer arrive separately.
        await(() -> guide.payPlanRow.getChildCount() == 2 && guide.stepsBlock.getVisibility() == View.VISIBLE
                && guide.qrHint.getText().toString().contains("gallarel-help"));
        assertEquals("已到期", guide.statusTitle.getText().toString());
        assertTrue(guide.machineCodeText.getText().toString().startsWith("机器码：C-"));
        assertTrue(guide.qrHint.getText().toString().contains("gallarel-help"));

        // Picking the first plan creates an order whose payment QR is loaded asynchronously.
        guide.payPlanRow.getChildAt(0).performClick();
        await(() -> guide.payQrImage.getDrawable() != null);
        assertEquals(View.VISIBLE, guide.payQrBox.getVisibility());
        // The status names the payment method and the first plan's price of 30.00.
        assertEquals("请用支付宝扫码支付 ¥30.00", guide.payStatusText.getText().toString());

        // Three seconds of main-looper time let the countdown replace the initial status.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> guide.payStatusText.getText().toString().endsWith("秒内有效"));
        // An unpaid order keeps the guide open and leaves the licence expired.
        assertFalse(guide.isFinishing());
        assertEquals(LicenseState.EXPIRED, manager.getLicenseState());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds, each idling the main looper before a 10 ms sleep.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the condition never became true.
        assertTrue(done.getAsBoolean());
    }
}
