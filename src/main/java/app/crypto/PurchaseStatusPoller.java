/*
 * Runnable whose behaviour is chosen by kind. With kind 0 or 1, from the second constructor, it
 * builds a message from a JSON response and an id via SharerApi.errorMessage, wraps it as a
 * Failure in a ResultWrapper and passes it to a Function1 callback. With kind 2, from the first
 * constructor, it reads a fetched PayOrder, updates a PurchaseGuideActivity's status text and
 * controls according to the order state, and reposts a poll runnable after 3 seconds. The generic
 * fields mean different things per constructor, so the casts in run rely on kind.
 */
package app.crypto;

import app.gallarel.net.NetShareUtils;
import kotlin.jvm.functions.Function1;

import android.view.View;
import android.widget.Toast;

import com.seldanex.core.license.model.PayOrder;
import com.seldanex.core.license.ui.PurchaseGuideActivity;

import app.result.Failure;
import app.result.ResultWrapper;

import org.json.JSONObject;

import app.license.LicenseManager;
import app.license.ui.PurchaseCallback;
import tasks.OrderPollRunnable;

/**
 * kind 0/1：把错误响应作为失败的 Result 交给回调；
 * 其余：刷新支付订单状态，并在 3s 后再次投递轮询任务。
 */
public final class PurchaseStatusPoller implements Runnable {
    /**
     * Selects the branch in run: 0 and 1 come from the second constructor, 2 from the first.
     */
    public final int kind;
    public final Object target;
    public final Object owner;
    public final int expectedId;
    public final Object listener;

    /**
     * Polling form: target is the activity, owner the fetch result, listener the next poll
     * runnable, and expectedId the generation this fetch belongs to.
     */
    public PurchaseStatusPoller(int expectedGen, PurchaseGuideActivity activity, ResultWrapper result, OrderPollRunnable callback) {
        this.kind = 2;
        this.expectedId = expectedGen;
        this.target = activity;
        this.owner = result;
        this.listener = callback;
    }

    /**
     * Error form: target is the callback, owner the api, listener the JSON response, and
     * expectedId the id passed to errorMessage.
     */
    public PurchaseStatusPoller(Function1 callback, SharerApi api, JSONObject response, int id, int kind) {
        this.kind = kind;
        this.target = callback;
        this.owner = api;
        this.listener = response;
        this.expectedId = id;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                String msg = SharerApi.errorMessage((JSONObject) this.listener, this.expectedId);
                Failure f = NetShareUtils.toFailure(new Exception(msg));
                ResultWrapper wrapped = new ResultWrapper(f);
                ((Function1) this.target).invoke(wrapped);
                break;
            case 1:
                String msg2 = SharerApi.errorMessage((JSONObject) this.listener, this.expectedId);
                Failure f2 = NetShareUtils.toFailure(new Exception(msg2));
                ResultWrapper wrapped2 = new ResultWrapper(f2);
                ((Function1) this.target).invoke(wrapped2);
                break;
            default:
                PurchaseGuideActivity activity = (PurchaseGuideActivity) this.target;
                // Acts only if no newer fetch has changed the activity's generation and the
                // activity is not finishing; otherwise it returns without reposting, which ends
                // this polling chain.
                if (this.expectedId == activity.fetchGeneration && !activity.isFinishing()) {
                    Object value = ((ResultWrapper) this.owner).value;
                    // A Failure result skips the status update but still reaches the repost below,
                    // so a failed fetch is tried again 3 seconds later.
                    if (!(value instanceof Failure)) {
                        PayOrder order = (PayOrder) value;
                        // States are tested as done, failed, expired, paid, then pending; the
                        // first true one decides the display.
                        if (order.getDone()) {
                            // Done: cancels pending fetches, disables the plan row, shows an
                            // activating message and starts license verification.
                            activity.invalidatePendingFetches();
                            activity.setPlanRowEnabled(false);
                            activity.payStatusText.setText("\u652f\u4ed8\u6210\u529f\uff0c\u6b63\u5728\u6fc0\u6d3b\u2026");
                            LicenseManager lm = activity.manager;
                            lm.verifyLicense(new PurchaseCallback(activity, 3), true);
                        } else if (order.isFailed()) {
                            // Failed: re-enables plan selection and shows a message ending with
                            // the order's out-trade number.
                            activity.invalidatePendingFetches();
                            activity.setPlanRowEnabled(true);
                            activity.payStatusText.setText("\u652f\u4ed8\u6210\u529f，\u4f46\u81ea\u52a8\u6fc0\u6d3b未\u5b8c\u6210。\n\u8bf7\u8054\u7cfb\u5ba2\u670d并提供订单号：" + order.getOutTradeNo());
                        } else if (order.getExpired()) {
                            // Expired: re-enables plan selection, hides the QR box, clears the
                            // status text and shows a long toast.
                            activity.invalidatePendingFetches();
                            activity.setPlanRowEnabled(true);
                            // GONE hides the QR box and frees its layout space.
                            activity.payQrBox.setVisibility(View.GONE);
                            activity.payStatusText.setText("");
                            Toast.makeText(activity, "\u4e8c\u7ef4\u7801已过期，请\u91cd新\u9009择套餐", Toast.LENGTH_LONG).show();
                        } else if (order.isPaid()) {
                            activity.payStatusText.setText("\u5df2收到\u4ed8款，\u6b63\u5728\u6fc0\u6d3b\u2026");
                        } else {
                            // Remaining seconds are expireAt minus the current epoch seconds,
                            // clamped at zero; for example 125 seconds left displays 2 minutes
                            // (125/60) and 5 seconds (125%60) along with the amount.
                            long left = order.getExpireAt() - (System.currentTimeMillis() / 1000);
                            if (left < 0L) left = 0L;
                            activity.payStatusText.setText("\u8bf7\u7528\u652f\u4ed8\u5b9d\u626b\u7801\u652f\u4ed8 ¥" + order.getAmount() + "\n" + (left / 60) + " \u5206 " + (left % 60) + " \u79d2\u5185\u6709\u6548");
                        }
                    }
                    // Reposts for every order state, including done, failed and expired; within
                    // this class only the generation or finishing check above skips it.
                    activity.mainHandler.postDelayed((OrderPollRunnable) this.listener, 3000L);
                }
                break;
        }
    }
}
