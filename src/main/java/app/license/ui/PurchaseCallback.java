package app.license.ui;

import C1.l_2;

import app.license.ProductConfigStore;
import app.tasks.DispatchTask;
import com.seldanex.core.license.model.ProductConfig;
import com.seldanex.core.license.ui.PurchaseGuideActivity;
import D1.g_2;

import java.util.Set;

/**
 * Action codes do not match PurchaseResultRunnable's. Here 1→2, 2→3, 3→4, 4→0 and 5 or more→1,
 * while 0 saves the product config.
 */
public final class PurchaseCallback implements l_2 {
    public final int action;
    public final PurchaseGuideActivity activity;

    public PurchaseCallback(PurchaseGuideActivity purchaseGuideActivity, int action) {
        this.action = action;
        this.activity = purchaseGuideActivity;
    }

    private Object postPlansResult(Object obj) {
        PurchaseGuideActivity activity = this.activity;
        Set set = PurchaseGuideActivity.unusableStates;
        activity.runOnUiThread(new PurchaseResultRunnable(activity, (t1.c_2) obj, 2));
        return t1.f_2.c;
    }

    private Object postOrderResult(Object obj) {
        PurchaseGuideActivity activity = this.activity;
        Set set = PurchaseGuideActivity.unusableStates;
        activity.runOnUiThread(new PurchaseResultRunnable(activity, (t1.c_2) obj, 3));
        return t1.f_2.c;
    }

    private Object postPollResult(Object obj) {
        PurchaseGuideActivity activity = this.activity;
        Set set = PurchaseGuideActivity.unusableStates;
        activity.runOnUiThread(new PurchaseResultRunnable(activity, (t1.c_2) obj, 4));
        return t1.f_2.c;
    }

    private Object postGroupQrResult(Object obj) {
        PurchaseGuideActivity activity = this.activity;
        Set set = PurchaseGuideActivity.unusableStates;
        activity.runOnUiThread(new PurchaseResultRunnable((t1.c_2) obj, activity));
        return t1.f_2.c;
    }

    private Object postRefreshResult(Object obj) {
        PurchaseGuideActivity activity = this.activity;
        Set set = PurchaseGuideActivity.unusableStates;
        activity.runOnUiThread(new PurchaseResultRunnable(activity, (t1.c_2) obj, 1));
        return t1.f_2.c;
    }

    @Override
    public final Object c(Object obj) {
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

    private Object saveConfig(Object obj) {
        PurchaseGuideActivity activity = this.activity;
        Set set = PurchaseGuideActivity.unusableStates;
        t1.c_2 result = (t1.c_2) obj;
        Object value = result.f;
        if (!(value instanceof t1.b)) {
            ProductConfig cfg = (ProductConfig) value;
            ProductConfigStore configStore = activity.configStore;
            if (configStore != null) {
                // Stored timestamps are whole seconds since the epoch.
                long currentTimeMillis = System.currentTimeMillis() / 1000;
                g_2.e(cfg, "cfg");
                // fetched_at_sec and last_attempt_at_sec get the same second here. The check below
                // updates only last_attempt_at_sec, so fetched_at_sec keeps the time of the last
                // stored config.
                configStore.productPrefs.edit().putString("raw_json", cfg.getRaw()).putLong("fetched_at_sec", currentTimeMillis).putLong("last_attempt_at_sec", currentTimeMillis).apply();
                // The config goes to the UI thread after the preference write is queued.
                activity.runOnUiThread(new DispatchTask(activity, 6, cfg));
            } else {
                g_2.g("configStore");
                throw null;
            }
        }
        // This check runs after the branch above as well. Only a non-null result touches
        // last_attempt_at_sec.
        Throwable error = t1.c_2.a(value);
        if (error != null) {
            ProductConfigStore configStore = activity.configStore;
            if (configStore != null) {
                configStore.productPrefs.edit().putLong("last_attempt_at_sec", System.currentTimeMillis() / 1000).apply();
            } else {
                g_2.g("configStore");
                throw null;
            }
        }
        return t1.f_2.c;
    }
}
