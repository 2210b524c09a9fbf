/*
 * Applies the outcome of one asynchronous license or purchase request to PurchaseGuideActivity on
 * the UI thread, where PurchaseCallback posts it. The action number picks the handler: group QR,
 * license refresh, plan list, new order or order poll. Each handler treats a non-Failure value as
 * success and casts it to the type that request yields, then asks ResultWrapper.exceptionOf for an
 * error and handles that separately. Handlers throw an uninitialized-property exception when a
 * view or the manager they need is null. A usable order starts the polling loop, and a refresh or
 * poll that finds an active license with a valid grant finishes the activity with RESULT_OK.
 */
package app.license.ui;

import app.result.Failure;
import app.result.ResultWrapper;
import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.license.LicenseManager;
import app.license.grant.LicensePayload;
import app.tasks.StepTask;
import app.tasks.StringFormatter;
import com.seldanex.core.license.model.GroupQrResponse;
import com.seldanex.core.license.model.LicenseError;
import com.seldanex.core.license.model.LicenseModelsKt;
import com.seldanex.core.license.model.LicenseState;
import com.seldanex.core.license.model.PayOrder;
import com.seldanex.core.license.model.PayPlan;
import com.seldanex.core.license.ui.PurchaseGuideActivity;
import com.seldanex.provider.R;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import tasks.OrderPollRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public final class PurchaseResultRunnable implements Runnable {
    public final int action;
    public final PurchaseGuideActivity activity;
    public final ResultWrapper result;

    /**
     * Used for the group-QR result; the action is fixed at 0.
     */
    public PurchaseResultRunnable(ResultWrapper result, PurchaseGuideActivity activity) {
        this.action = 0;
        this.result = result;
        this.activity = activity;
    }

    /**
     * PurchaseCallback passes actions 1 to 4 through this constructor.
     */
    public PurchaseResultRunnable(PurchaseGuideActivity activity, ResultWrapper result, int action) {
        this.action = action;
        this.activity = activity;
        this.result = result;
    }

    private void showGroupQr() {
        PurchaseGuideActivity purchaseGuideActivity = this.activity;
        Object value = this.result.value;
        if (!(value instanceof Failure)) {
            GroupQrResponse response = (GroupQrResponse) value;
            String qrcodeImageB64 = response.getQrcodeImageB64();
            String qrcodeUrl = response.getQrcodeUrl();
            Executor executor = purchaseGuideActivity.executor;
            // The inline base64 image is preferred over the URL, and either one is loaded on
            // executor. With neither, the hint shows the fallback WeChat id.
            if (qrcodeImageB64 != null && qrcodeImageB64.length() != 0) {
                executor.execute(new BitmapLoadTask(1, purchaseGuideActivity, qrcodeImageB64));
            } else if (qrcodeUrl != null && qrcodeUrl.length() != 0) {
                executor.execute(new BitmapLoadTask(0, purchaseGuideActivity, qrcodeUrl));
            } else {
                purchaseGuideActivity.showQrHint(response.getFallbackWechatId());
            }
        }
        // On error the empty hint appears only if no group QR image is on screen yet, so a QR
        // shown earlier, for example from the cached file, stays visible.
        if (ResultWrapper.exceptionOf(value) != null && !purchaseGuideActivity.groupQrShown) {
            purchaseGuideActivity.showQrHint(null);
        }
    }

    /**
     * Handles the result of the refresh button's verifyLicense call. The button is re-enabled
     * before the result is examined, so it comes back on for both success and failure.
     */
    private void showRefreshResult() {
        // Default error text, kept when the throwable is not a LicenseError and has no message.
        String errorText = "网络异常";
        PurchaseGuideActivity purchaseGuideActivity = this.activity;
        View view = purchaseGuideActivity.refreshButton;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("refreshButton");
            throw null;
        }
        view.setEnabled(true);
        Object value = this.result.value;
        handled: {
            if (!(value instanceof Failure)) {
                LicenseState state = (LicenseState) value;
                purchaseGuideActivity.renderStatus(state);
                purchaseGuideActivity.renderExpireReminder();
                // On success the status, expiry reminder and plan list are all refreshed before
                // any toast or finish.
                purchaseGuideActivity.fetchPlans();
                LicenseState licensed = LicenseState.LICENSED;
                if (state == licensed) {
                    LicenseManager licenseManager = purchaseGuideActivity.manager;
                    if (licenseManager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("manager");
                        throw null;
                    }
                    // LICENSED with a valid grant shows a short toast, sets RESULT_OK and
                    // finishes. The break skips the other toasts, but the error check below still
                    // runs.
                    if (!licenseManager.isLicenseGrantInvalid()) {
                        Toast.makeText(purchaseGuideActivity, R.string.license_toast_activated, Toast.LENGTH_SHORT).show();
                        purchaseGuideActivity.setResult(Activity.RESULT_OK);
                        purchaseGuideActivity.finish();
                        break handled;
                    }
                }
                // Reached for LICENSED only when the grant is invalid. The long toast then picks
                // its text by whether a non-empty license_grant is stored.
                if (state == licensed) {
                    LicenseManager licenseManager = purchaseGuideActivity.manager;
                    if (licenseManager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("manager");
                        throw null;
                    }
                    String grant = licenseManager.store.prefs.getString("license_grant", null);
                    Toast.makeText(purchaseGuideActivity, grant != null && grant.length() != 0 ? R.string.license_toast_resync_grant : R.string.license_toast_resync_nogrant, Toast.LENGTH_LONG)
                            .show();
                } else {
                    LicenseManager licenseManager = purchaseGuideActivity.manager;
                    if (licenseManager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("manager");
                        throw null;
                    }
                    // States other than LICENSED show the remaining trial days when the status
                    // string is TRIAL and the trial is active; otherwise the toast names the
                    // state.
                    if (Intrinsics.areEqual(licenseManager.getStatus(), "TRIAL") && licenseManager.isTrialActive()) {
                        LicenseManager trialManager = purchaseGuideActivity.manager;
                        if (trialManager == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("manager");
                            throw null;
                        }
                        boolean isTrial = Intrinsics.areEqual(trialManager.getStatus(), "TRIAL");
                        // Stays 0 unless the status is TRIAL and the trial is active, which the
                        // enclosing check already requires.
                        long days = 0L;
                        if (isTrial && trialManager.isTrialActive()) {
                            // The grant's expiresAt is preferred, then trial_expire_ts with a
                            // default of 0. For example, 90000 s left gives (90000+86399)/86400 =
                            // 2, and exactly 86400 s gives 1.
                            LicensePayload trialGrant = trialManager.getTrialGrant();
                            // remaining whole days, rounded up
                            days = ((trialGrant != null ? trialGrant.expiresAt : trialManager.store.prefs.getLong("trial_expire_ts", 0L))
                                    - trialManager.timeTracker.currentServerTimeSec() + 86399) / 86400;
                        }
                        Toast.makeText(purchaseGuideActivity, "试用中（剩余 " + days + " 天）· 可正常使用，激活后长期有效", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(purchaseGuideActivity, "当前状态：" + state + "，请确认管理员已激活", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        // A LicenseError uses its friendly text; any other throwable uses its message when that is
        // not null, else the default.
        Throwable error = ResultWrapper.exceptionOf(value);
        if (error != null) {
            if (error instanceof LicenseError) {
                errorText = LicenseModelsKt.getFriendlyText((LicenseError) error);
            } else {
                String message = error.getMessage();
                if (message != null) {
                    errorText = message;
                }
            }
            Toast.makeText(purchaseGuideActivity, "刷新失败：" + errorText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the fetched plan list. Nothing happens once the activity is finishing, so a late
     * result never renders into a closing screen.
     */
    private void applyPlans() {
        PurchaseGuideActivity purchaseGuideActivity = this.activity;
        if (!purchaseGuideActivity.isFinishing()) {
            Object value = this.result.value;
            if (!(value instanceof Failure)) {
                Iterable iterable = (List) value;
                // Each PayPlan is converted with toPlanConfig. When the value is a Failure, payPlans
                // keeps its previous list, yet plansLoaded is set and renderPlans still runs.
                ArrayList list = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                for (PayPlan plan : (Iterable<PayPlan>) iterable) {
                    list.add(plan.toPlanConfig());
                }
                purchaseGuideActivity.visiblePlans = list;
            }
            purchaseGuideActivity.plansReady = true;
            purchaseGuideActivity.renderPlans();
        }
    }

    /**
     * Handles the order-creation result; a finishing activity skips it entirely. The plan row is
     * re-enabled first, for success and failure alike.
     */
    private void showOrder() {
        String errorText = "网络异常";
        PurchaseGuideActivity purchaseGuideActivity = this.activity;
        if (purchaseGuideActivity.isFinishing()) {
            return;
        }
        purchaseGuideActivity.setPlanRowEnabled(true);
        Object value = this.result.value;
        if (!(value instanceof Failure)) {
            PayOrder order = (PayOrder) value;
            // An order counts as usable only if both the QR content and the trade number are
            // non-empty. Otherwise the panel is reset as on an error, and a toast reports the
            // missing QR.
            if (order.getQrContent().length() == 0 || order.getOutTradeNo().length() == 0) {
                View view = purchaseGuideActivity.payQrBox;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("payQrBox");
                    throw null;
                }
                view.setVisibility(View.GONE);
                View placeholder = purchaseGuideActivity.payQrPlaceholder;
                if (placeholder == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("payQrPlaceholder");
                    throw null;
                }
                placeholder.setVisibility(View.VISIBLE);
                TextView statusText = purchaseGuideActivity.payStatusText;
                if (statusText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("payStatusText");
                    throw null;
                }
                statusText.setText("");
                if (purchaseGuideActivity.selectedPlanKey != null) {
                    purchaseGuideActivity.selectedPlanKey = null;
                    purchaseGuideActivity.highlightSelectedPlan();
                }
                Toast.makeText(purchaseGuideActivity, "下单失败：服务端未返回二维码", Toast.LENGTH_LONG).show();
            } else {
                // The QR box becomes visible at once, before the PNG decode on executor has
                // finished.
                View view = purchaseGuideActivity.payQrBox;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("payQrBox");
                    throw null;
                }
                view.setVisibility(View.VISIBLE);
                String amountText = StringFormatter.concat("请用支付宝扫码支付 ¥", order.getAmount());
                String qrPngB64 = order.getQrPngB64();
                // The PNG is decoded on executor by a task given the base64 and amount text.
                // Without it, the QR image is hidden and the status asks for a refresh.
                if (qrPngB64 != null && qrPngB64.length() != 0) {
                    StepTask decodeTask = new StepTask(purchaseGuideActivity, qrPngB64, amountText, 4);
                    purchaseGuideActivity.executor.execute(decodeTask);
                } else {
                    ImageView qrImage = purchaseGuideActivity.payQrImage;
                    if (qrImage == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("payQrImage");
                        throw null;
                    }
                    qrImage.setVisibility(View.GONE);
                    TextView statusText = purchaseGuideActivity.payStatusText;
                    if (statusText == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("payStatusText");
                        throw null;
                    }
                    statusText.setText("无法显示支付二维码，请点「刷新授权状态」后重试");
                }
                String outTradeNo = order.getOutTradeNo();
                // Pending fetches are invalidated and fetchGeneration is incremented before the new
                // poll is posted. The poll carries this generation and the trade number and first
                // runs after 3000 ms.
                purchaseGuideActivity.invalidatePendingFetches();
                int generation = ++purchaseGuideActivity.fetchGeneration;
                // Recorded in milliseconds when the poll is scheduled, 3000 ms before its first
                // run.
                purchaseGuideActivity.pollStartedAt = System.currentTimeMillis();
                OrderPollRunnable pollRunnable = new OrderPollRunnable(generation, purchaseGuideActivity, outTradeNo);
                purchaseGuideActivity.mainHandler.postDelayed(pollRunnable, 3000L);
            }
        }
        Throwable error = ResultWrapper.exceptionOf(value);
        if (error != null) {
            if (error instanceof LicenseError) {
                LicenseError licenseError = (LicenseError) error;
                // A code is shown raw only when it neither starts with "HTTP_" nor is blank.
                // Otherwise the friendly text is used.
                if (!StringsKt.startsWith(licenseError.getCode(), "HTTP_", false) && !StringsKt.isBlank(licenseError.getCode())) {
                    errorText = licenseError.getCode();
                } else {
                    errorText = LicenseModelsKt.getFriendlyText(licenseError);
                }
            } else {
                String message = error.getMessage();
                if (message != null) {
                    errorText = message;
                }
            }
            // The error path hides the QR box, shows the placeholder, clears the status text and
            // drops the selection; pending fetches are not invalidated here.
            View view = purchaseGuideActivity.payQrBox;
            if (view == null) {
                Intrinsics.throwUninitializedPropertyAccessException("payQrBox");
                throw null;
            }
            view.setVisibility(View.GONE);
            View placeholder = purchaseGuideActivity.payQrPlaceholder;
            if (placeholder == null) {
                Intrinsics.throwUninitializedPropertyAccessException("payQrPlaceholder");
                throw null;
            }
            placeholder.setVisibility(View.VISIBLE);
            TextView statusText = purchaseGuideActivity.payStatusText;
            if (statusText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("payStatusText");
                throw null;
            }
            statusText.setText("");
            if (purchaseGuideActivity.selectedPlanKey != null) {
                purchaseGuideActivity.selectedPlanKey = null;
                purchaseGuideActivity.highlightSelectedPlan();
            }
            Toast.makeText(purchaseGuideActivity, "下单失败：" + errorText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles one order-poll result; a finishing activity ignores it.
     */
    private void showPollResult() {
        PurchaseGuideActivity purchaseGuideActivity = this.activity;
        if (purchaseGuideActivity.isFinishing()) {
            return;
        }
        Object value = this.result.value;
        handled: {
            if (!(value instanceof Failure)) {
                LicenseState state = (LicenseState) value;
                purchaseGuideActivity.renderStatus(state);
                purchaseGuideActivity.renderExpireReminder();
                purchaseGuideActivity.fetchPlans();
                // Only LICENSED with a valid grant ends the purchase flow. Any other successful
                // state keeps the screen open and sets a status text that points to the refresh
                // button.
                if (state == LicenseState.LICENSED) {
                    LicenseManager licenseManager = purchaseGuideActivity.manager;
                    if (licenseManager == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("manager");
                        throw null;
                    }
                    if (!licenseManager.isLicenseGrantInvalid()) {
                        // Same outcome as the refresh path, except that this toast is long rather
                        // than short.
                        Toast.makeText(purchaseGuideActivity, R.string.license_toast_activated, Toast.LENGTH_LONG).show();
                        purchaseGuideActivity.setResult(Activity.RESULT_OK);
                        purchaseGuideActivity.finish();
                        break handled;
                    }
                }
                TextView statusText = purchaseGuideActivity.payStatusText;
                if (statusText == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("payStatusText");
                    throw null;
                }
                statusText.setText("已开通，正在同步授权凭证，请稍候点「刷新授权状态」");
            }
        }
        // An error sets a different status text instead of showing a toast.
        if (ResultWrapper.exceptionOf(value) != null) {
            TextView statusText = purchaseGuideActivity.payStatusText;
            if (statusText == null) {
                Intrinsics.throwUninitializedPropertyAccessException("payStatusText");
                throw null;
            }
            statusText.setText("已开通，请点「刷新授权状态」完成同步");
        }
    }

    @Override
    public final void run() {
        // 0 is the group QR, 1 refresh, 2 plans, 3 order, and any other value the poll handler.
        switch (this.action) {
            case 0:
                showGroupQr();
                break;
            case 1:
                showRefreshResult();
                break;
            case 2:
                applyPlans();
                break;
            case 3:
                showOrder();
                break;
            default:
                showPollResult();
                break;
        }
    }
}
