/*
 * Turns the results of license and purchase requests into screen updates, as one Function1 whose
 * action number picks the handler. Action 0 saves a fetched product config into the config store's
 * preferences on the calling thread. Every other action wraps the ResultWrapper in a
 * PurchaseResultRunnable and posts it to the activity's UI thread: 1 becomes runnable action 2
 * (plans), 2 becomes 3 (order), 3 becomes 4 (poll), 4 becomes the group-QR action, and any other
 * value becomes 1 (refresh). Each handler returns Unit.
 */
package app.license.ui;

import app.result.Failure;
import app.result.ResultWrapper;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.license.ProductConfigStore;
import app.tasks.DispatchTask;
import com.seldanex.core.license.model.ProductConfig;
import com.seldanex.core.license.ui.PurchaseGuideActivity;
import kotlin.jvm.internal.Intrinsics;


public final class PurchaseCallback implements Function1 {
    /**
     * Fixed at construction; invoke switches on it, and any value outside 0 to 4 takes the refresh
     * path.
     */
    public final int action;
    public final PurchaseGuideActivity activity;

    public PurchaseCallback(PurchaseGuideActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    /**
     * Runnable action 2 converts the PayPlans and renders the plan row again.
     */
    private Object postPlansResult(Object obj) {
        PurchaseGuideActivity activity = this.activity;
        activity.runOnUiThread(new PurchaseResultRunnable(activity, (ResultWrapper) obj, 2));
        return Unit.INSTANCE;
    }

    /**
     * Runnable action 3 shows the payment QR and schedules order polling.
     */
    private Object postOrderResult(Object obj) {
        PurchaseGuideActivity activity = this.activity;
        activity.runOnUiThread(new PurchaseResultRunnable(activity, (ResultWrapper) obj, 3));
        return Unit.INSTANCE;
    }

    /**
     * Runnable action 4 finishes the activity once the license is active with a valid grant.
     */
    private Object postPollResult(Object obj) {
        PurchaseGuideActivity activity = this.activity;
        activity.runOnUiThread(new PurchaseResultRunnable(activity, (ResultWrapper) obj, 4));
        return Unit.INSTANCE;
    }

    /**
     * The two-argument constructor fixes the runnable's action at 0, which shows the group QR.
     */
    private Object postGroupQrResult(Object obj) {
        PurchaseGuideActivity activity = this.activity;
        activity.runOnUiThread(new PurchaseResultRunnable((ResultWrapper) obj, activity));
        return Unit.INSTANCE;
    }

    /**
     * Runnable action 1 re-enables the refresh button and reports the new state;
     * PurchaseClickListener's refresh click builds this callback with action 5, which lands here.
     */
    private Object postRefreshResult(Object obj) {
        PurchaseGuideActivity activity = this.activity;
        activity.runOnUiThread(new PurchaseResultRunnable(activity, (ResultWrapper) obj, 1));
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.action) {
            case 0:
                return saveConfig(obj);
            case 1:
                return postPlansResult(obj);
            case 2:
                return postOrderResult(obj);
            case 3:
                return postPollResult(obj);
            case 4:
                return postGroupQrResult(obj);
            default:
                return postRefreshResult(obj);
        }
    }

    /**
     * Runs on whatever thread invokes the callback; only the DispatchTask is posted to the UI
     * thread. A non-Failure value is cast to ProductConfig, and the error block below depends on
     * what exceptionOf reports.
     */
    private Object saveConfig(Object obj) {
        PurchaseGuideActivity activity = this.activity;
        ResultWrapper result = (ResultWrapper) obj;
        Object value = result.value;
        if (!(value instanceof Failure)) {
            ProductConfig cfg = (ProductConfig) value;
            ProductConfigStore configStore = activity.configStore;
            if (configStore != null) {
                // Both timestamps get the same whole-second value, for example 1234567 ms becomes
                // 1234 s, so fetched_at_sec and last_attempt_at_sec match after a success.
                long nowSec = System.currentTimeMillis() / 1000;
                Intrinsics.checkNotNullParameter(cfg, "cfg");
                configStore.prefs.edit().putString("raw_json", cfg.getRaw()).putLong("fetched_at_sec", nowSec).putLong("last_attempt_at_sec", nowSec).apply();
                // The config goes to the UI thread only after the preferences edit has been queued
                // with apply.
                activity.runOnUiThread(new DispatchTask(activity, 6, cfg));
            } else {
                // A null configStore means the property was never assigned; the save throws rather
                // than being skipped.
                Intrinsics.throwUninitializedPropertyAccessException("configStore");
                throw null;
            }
        }
        Throwable error = ResultWrapper.exceptionOf(value);
        if (error != null) {
            ProductConfigStore configStore = activity.configStore;
            if (configStore != null) {
                // A failure moves only last_attempt_at_sec, leaving raw_json and fetched_at_sec
                // from the last success as they were.
                configStore.prefs.edit().putLong("last_attempt_at_sec", System.currentTimeMillis() / 1000).apply();
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("configStore");
                throw null;
            }
        }
        return Unit.INSTANCE;
    }
}
