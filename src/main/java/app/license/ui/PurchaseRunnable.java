/*
 * Runs small tasks on PurchaseGuideActivity, chosen by an action number: loading the cached group
 * QR file, fitting the QR placeholder to the layout, and showing the empty QR hint when no group
 * QR is on screen. The file it reads is the one QrBitmapRunnable's save action writes. A decoded
 * image is handed to QrBitmapRunnable action 0 on the UI thread, which sets groupQrShown. The hint
 * tasks check that same flag.
 */
package app.license.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.seldanex.core.license.ui.PurchaseGuideActivity;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class PurchaseRunnable implements Runnable {
    public final int action;
    public final PurchaseGuideActivity activity;

    public PurchaseRunnable(PurchaseGuideActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    /**
     * Decodes on the calling thread and posts only the display to the UI thread. A missing file,
     * or one BitmapFactory cannot decode, leaves the screen unchanged.
     */
    private void loadCachedQr() {
        PurchaseGuideActivity purchaseGuideActivity = this.activity;
        if (((File) purchaseGuideActivity.groupQrFile.getValue()).exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(((File) purchaseGuideActivity.groupQrFile.getValue()).getAbsolutePath());
            if (bitmap != null) {
                purchaseGuideActivity.runOnUiThread(new QrBitmapRunnable(purchaseGuideActivity, bitmap, 0));
            }
        }
    }
    
    /**
     * When adjustQrPlaceholder returns false, one retry is queued on payPlanRow 160 ms later as
     * action 2, which adjusts without retrying again, so there is at most one retry.
     */
    private void adjustPlaceholderOrRetry() {
        PurchaseGuideActivity activity = this.activity;
        if (!activity.adjustQrPlaceholder()) {
            View view = activity.payPlanRow;
            if (view != null) {
                view.postDelayed(new PurchaseRunnable(activity, 2), 160L);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("payPlanRow");
                throw null;
            }
        }
    }

    private void adjustPlaceholder() {
        PurchaseGuideActivity activity = this.activity;
        activity.adjustQrPlaceholder();
    }

    private void showHintIfNoQr() {
        PurchaseGuideActivity purchaseGuideActivity = this.activity;
        // groupQrShown becomes true once displayGroupQr has shown an image, so the empty hint
        // never replaces a displayed QR.
        if (!purchaseGuideActivity.groupQrShown) {
            purchaseGuideActivity.showQrHint(null);
        }
    }

    /**
     * Behaves the same as showHintIfNoQr; run sends every action above 3 here.
     */
    private void showHintIfNoQrFallback() {
        PurchaseGuideActivity activity = this.activity;
        if (!activity.groupQrShown) {
            activity.showQrHint(null);
        }
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                loadCachedQr();
                return;
            case 1:
                adjustPlaceholderOrRetry();
                return;
            case 2:
                adjustPlaceholder();
                return;
            case 3:
                showHintIfNoQr();
                return;
            default:
                showHintIfNoQrFallback();
                return;
        }
    }
}
