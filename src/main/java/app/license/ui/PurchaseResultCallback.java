/*
 * Adapts a Kotlin one-argument callback: invoke casts its argument to ResultWrapper, posts a
 * PurchaseStatusPoller built from the code, activity, result and listener to the activity's UI
 * thread, and then returns Unit at once. The poller runs later, so invoke never waits for it.
 */
package app.license.ui;

import app.result.ResultWrapper;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import app.crypto.PurchaseStatusPoller;
import tasks.OrderPollRunnable;

import com.seldanex.core.license.ui.PurchaseGuideActivity;

/**
 * Receives a result on a worker thread and re-posts its handling onto the UI thread.
 */
public final class PurchaseResultCallback implements Function1 {
    public final PurchaseGuideActivity activity;
    public final int code;
    public final OrderPollRunnable listener;

    public PurchaseResultCallback(
        final PurchaseGuideActivity activity, final int code, final OrderPollRunnable listener) {
        this.activity = activity;
        this.code = code;
        this.listener = listener;
    }

    @Override
    public final Object invoke(final Object result) {
        // An argument that is not a ResultWrapper throws ClassCastException here, before anything
        // is posted.
        final ResultWrapper r = (ResultWrapper) result;
        final OrderPollRunnable listener = this.listener;
        final int code = this.code;
        final PurchaseGuideActivity activity = this.activity;
        activity.runOnUiThread(new PurchaseStatusPoller(code, activity, r, listener));
        return Unit.INSTANCE;
    }
}
