/*
 * Routes clicks on the purchase screen to one of four actions on PurchaseGuideActivity, chosen by
 * the action number given at construction. It reads and writes the activity's view and state
 * fields directly. Each view access throws an uninitialized-property exception if that view is
 * null. The refresh action starts an asynchronous verification. Its result comes back through
 * PurchaseCallback and PurchaseResultRunnable, which re-enable the button the click disabled.
 */
package app.license.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.license.LicenseManager;
import com.seldanex.core.license.ui.PurchaseGuideActivity;
import kotlin.jvm.internal.Intrinsics;


public final class PurchaseClickListener implements View.OnClickListener {
    public final int action;
    public final PurchaseGuideActivity activity;

    public PurchaseClickListener(PurchaseGuideActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    /**
     * Returns the payment panel to idle: the QR box is hidden, the placeholder shown, the QR image
     * and status text cleared, the plan row enabled and any plan selection dropped. Views are
     * touched in order, so a missing view throws after the earlier ones have already changed.
     */
    private void resetPayQr(View view) {
        PurchaseGuideActivity activity = this.activity;
        // Called first, as showOrder does before it posts an order poll, so pending work is
        // invalidated before the panel is cleared.
        activity.invalidatePendingFetches();
        View panel = activity.payQrBox;
        if (panel != null) {
            panel.setVisibility(View.GONE);
            panel = activity.payQrPlaceholder;
            if (panel != null) {
                panel.setVisibility(View.VISIBLE);
                ImageView imageView = activity.payQrImage;
                if (imageView != null) {
                    imageView.setImageDrawable(null);
                    TextView textView = activity.payStatusText;
                    if (textView != null) {
                        textView.setText("");
                        activity.setPlanRowEnabled(true);
                        // The highlight is redrawn only when a plan was selected; a null key skips
                        // it.
                        if (activity.selectedPlanKey != null) {
                            activity.selectedPlanKey = null;
                            activity.highlightSelectedPlan();
                        }
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("payStatusText");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("payQrImage");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("payQrPlaceholder");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("payQrBox");
            throw null;
        }
    }
    
    private void close(View view) {
        this.activity.finish();
    }

    /**
     * The button stays disabled until PurchaseResultRunnable's refresh handler re-enables it, so
     * repeated taps cannot start further verifications meanwhile.
     */
    private void refreshLicense(View view) {
        PurchaseGuideActivity purchaseGuideActivity = this.activity;
        View button = purchaseGuideActivity.refreshButton;
        if (button != null) {
            button.setEnabled(false);
            LicenseManager licenseManager = purchaseGuideActivity.manager;
            if (licenseManager != null) {
                // Action 5 falls to PurchaseCallback's default branch, which posts the result to
                // the refresh handler.
                licenseManager.verifyLicense(new PurchaseCallback(purchaseGuideActivity, 5), true);
                return;
            }
            Intrinsics.throwUninitializedPropertyAccessException("manager");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("refreshButton");
        throw null;
    }

    private void muteExpireReminder(View view) {
        PurchaseGuideActivity purchaseGuideActivity = this.activity;
        LicenseManager licenseManager = purchaseGuideActivity.manager;
        if (licenseManager == null) {
            Intrinsics.throwUninitializedPropertyAccessException("manager");
            throw null;
        }
        // The mute flag is written to the license store's preferences before the in-memory
        // reminder is cleared and its block hidden.
        licenseManager.store.prefs.edit().putBoolean("expire_warn_muted", true).apply();
        purchaseGuideActivity.expireReminder = null;
        View block = purchaseGuideActivity.expireRemindBlock;
        if (block != null) {
            block.setVisibility(View.GONE);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("expireRemindBlock");
            throw null;
        }
    }

    @Override
    public final void onClick(View v) {
        // 0 resets the QR panel, 1 closes the screen, 2 refreshes, and any other value mutes the
        // expiry reminder.
        switch (this.action) {
            case 0:
                resetPayQr(v);
                return;
            case 1:
                close(v);
                return;
            case 2:
                refreshLicense(v);
                return;
            default:
                muteExpireReminder(v);
                return;
        }
    }
}
