package tasks;

import android.net.Uri;

import com.seldanex.core.license.ui.PurchaseGuideActivity;

import app.license.LicenseResultHandler;
import app.license.ui.PurchaseResultCallback;

/**
 * One poll of a payment order's status (GET /v1/pay/order?out_trade_no=…). PurchaseStatusPoller shows the answer
 * and posts this again 3 s later; a poll of an older fetch generation, or of a finishing screen, does nothing.
 */
public final class OrderPollRunnable implements Runnable {
    public final int generation;
    public final PurchaseGuideActivity activity;
    public final String outTradeNo;

    public OrderPollRunnable(int generation, PurchaseGuideActivity activity, String outTradeNo) {
        this.generation = generation;
        this.activity = activity;
        this.outTradeNo = outTradeNo;
    }

    @Override
    public void run() {
        if (generation != activity.fetchGeneration || activity.isFinishing()) {
            return;
        }
        activity.apiClient.submit("/v1/pay/order?out_trade_no=" + Uri.encode(outTradeNo),
                new LicenseResultHandler(new PurchaseResultCallback(activity, generation, this), 3, outTradeNo));
    }
}
