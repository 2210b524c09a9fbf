package com.seldanex.core.license.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldanex.core.license.model.ExpireReminder;
import com.seldanex.core.license.model.GuideConfig;
import com.seldanex.core.license.model.LicenseState;
import com.seldanex.core.license.model.PlanConfig;
import com.seldanex.core.license.model.ProductConfig;

import app.base.ActivityHost;
import app.functions.ActivityFunction;

import app.license.LicenseAuthority;
import app.license.LicenseManager;
import app.license.LicenseResultHandler;
import app.license.LicenseStore;
import app.license.ProductConfigStore;

import app.license.grant.GrantResult;
import app.license.grant.GrantSuccess;
import app.license.grant.InvalidLicense;
import app.license.grant.LicensePayload;
import app.license.grant.VerifyStatus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.gallarel.net.NetShareUtils;

import app.license.ui.ActionClickListener;
import app.license.ui.DateFormatHolder;
import app.license.ui.LicenseStateSwitchMap;
import app.license.ui.PlanLabels;
import app.license.ui.PurchaseCallback;
import app.license.ui.PurchaseClickListener;
import app.license.ui.PurchaseRunnable;
import app.license.ui.QrBitmapRunnable;

import org.json.JSONObject;

import app.result.Failure;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Triple;
import app.result.ResultWrapper;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;

import license.LicenseClient;

import app.tasks.StringFormatter;

import app.media.TaskHandler;

import androidx.core.content.ContextCompat;

import kotlin.text.StringsKt;

/**
 * 购买/授权引导 Activity
 *
 * 逻辑：
 *   1. 展示授权状态、机器码与授权信息
 *   2. 拉取定价（GET /v1/pay/plans）并展示可选套餐
 *   3. 拉取二维码（GET /v1/group/qrcode）
 */
public final class PurchaseGuideActivity extends ActivityHost {
    /**
     * States in which the license can no longer be used. renderGrantInfo shows a fixed message for
     * them.
     */
    public static final Set unusableStates = SetsKt.setOf(new LicenseState[] { LicenseState.REFUNDED, LicenseState.REVOKED, LicenseState.MIGRATED });

    public LicenseManager LicenseManager_;
    public final LicenseClient LicenseClient_apiClient;
    public final ExecutorService executor;
    public final Handler mainHandler;
    public TextView pageTitle;
    public TextView machineCodeText;
    public ImageView qrImage;
    public TextView qrHint;
    public View statusBlock;
    public TextView statusTitle;
    public TextView statusDesc;
    public Button refreshButton;
    public View expireRemindBlock;
    public TextView expireRemindText;
    public Button muteRemindButton;
    public TextView grantInfoText;
    public View grantBlock;
    public View grantPlaceholder;
    public View stepsBlock;
    public TextView stepsText;
    public ProductConfigStore ProductConfigStore_configStore;
    public ProductConfig ProductConfig_productConfig;
    public View payBlock;
    public LinearLayout payPlanRow;
    public View payQrBox;
    public View payQrPlaceholder;
    public ImageView payQrImage;
    public TextView payStatusText;
    public String selectedPlanKey;
    public ArrayList<PlanConfig> visiblePlans;
    public ExpireReminder ExpireReminder_expireReminder;
    public boolean pendingRefresh;
    /**
     * Incremented by invalidatePendingFetches, so a fetch can be matched against the generation it
     * started in.
     */
    public int fetchGeneration;
    public long pollStartedAt;
    /**
     * Stays false until fetchPlans has either requested plans or found no machine code.
     * renderPlans hides the purchase block until then.
     */
    public boolean plansReady;
    public final Lazy backHandler;

    /**
     * Builds a single-line label that is cut with an ellipsis at the end. Style 1 is
     * Typeface.BOLD, applied over the current typeface.
     */
    public static final TextView makeLabel(final PurchaseGuideActivity activity, final String text, final float sizeSp, final int colorRes, final boolean bold, final int gravity) {
        final TextView textView = new TextView((Context)activity);
        textView.setText((CharSequence)text);
        textView.setTextSize(sizeSp);
        textView.setTextColor(activity.getColor(colorRes));
        textView.setGravity(gravity);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setIncludeFontPadding(false);
        if (bold) {
            final TextView textView2 = textView;
            textView2.setTypeface(textView2.getTypeface(), 1);
        }
        return textView;
    }

    public PurchaseGuideActivity() {
        LicenseClient_apiClient = new LicenseClient();
        // One worker thread, so background tasks run one at a time in submission order.
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        backHandler = LazyKt.lazy(new ActivityFunction(1, this));
    }

    public static String formatPrice(final double price) {
        // Whole prices print without a decimal part: 30.0 gives "30", 29.9 gives "29.9".
        return (price % 1.0 == 0.0) ? String.valueOf((long)price) : String.valueOf(price);
    }

    public final void renderStatus(final LicenseState state) {
        // A stored grant that fails checks overrides the normal status, but only while the state
        // reads LICENSED.
        final boolean invalid = state == LicenseState.LICENSED && LicenseManager_.isLicenseGrantInvalid();
        pageTitle.setText(invalid ? 2131689580 : 2131689571);
        int i = 2131165365;
        if (invalid) {
            statusTitle.setCompoundDrawablesWithIntrinsicBounds(2131165365, 0, 0, 0);
            statusTitle.setText(2131689577);
            statusTitle.setTextColor(this.getColor(2131034219));
            statusBlock.setBackgroundResource(2131165315);
            final TextView statusDesc = this.statusDesc;
            final String s = LicenseManager_.store.prefs.getString("license_grant", null);
            // The wording depends on whether any non-empty license_grant string is stored at all.
            statusDesc.setText(!((s == null) || s.length() == 0) ? 2131689549 : 2131689550);
            return;
        }
        final int[] switchMap = LicenseStateSwitchMap.$SwitchMap$com$i3651go$core$license$model$LicenseState;
        final Triple info;
        switch (switchMap[state.ordinal()]) {
            case 1:
                info = new Triple(2131689573, 2131689545, 2131034223);
                break;
            case 2:
                info = new Triple(2131689576, 2131689548, 2131034223);
                break;
            case 3:
                info = new Triple(2131689575, 2131689547, 2131034223);
                break;
            case 4:
                info = new Triple(2131689579, 2131689552, 2131034223);
                break;
            case 5:
                info = new Triple(2131689578, 2131689551, 2131034219);
                break;
            case 6:
                info = new Triple(2131689574, 2131689546, 2131034219);
                break;
            default:
                info = new Triple(2131689573, 2131689545, 2131034223);
                break;
        }
        final int titleRes = ((Integer)info.getFirst()).intValue();
        final int descRes = ((Integer)info.getSecond()).intValue();
        final int colorRes = ((Integer)info.getThird()).intValue();
        // The icon is picked by the same state mapping as the texts. Case 5 keeps the icon set
        // before the first switch.
        switch (switchMap[state.ordinal()]) {
            case 5:
                break;
            case 6:
                i = 2131165364;
                break;
            default:
                i = 2131165366;
                break;
        }
        statusTitle.setCompoundDrawablesWithIntrinsicBounds(i, 0, 0, 0);
        statusTitle.setText(titleRes);
        statusTitle.setTextColor(this.getColor(colorRes));
        // The background follows the text colour, so a state's icon, text colour and background
        // stay in step.
        statusBlock.setBackgroundResource(colorRes == 2131034223 ? 2131165317 : 2131165316);
        statusDesc.setText(descRes);
    }

    public final void renderSteps() {
        final ProductConfig productConfig_ = ProductConfig_productConfig;
        GuideConfig guide;
        String steps;
        if (productConfig_ == null || (guide = productConfig_.getGuide()) == null || (steps = guide.getSteps()) == null || StringsKt.isBlank(steps)) {
            steps = null;
        }
        // 0 is View.VISIBLE and 8 is View.GONE. A missing or blank steps text hides the whole
        // block.
        stepsBlock.setVisibility(steps != null ? 0 : 8);
        stepsText.setText((CharSequence)(steps == null ? "" : steps));
    }

    public final void setPlanRowEnabled(final boolean enabled) {
        for (int i = 0, n = payPlanRow.getChildCount(); i < n; ++i) {
            final View child = payPlanRow.getChildAt(i);
            child.setEnabled(enabled);
            child.setClickable(enabled);
            // Disabled rows are dimmed to 45% opacity and stop taking clicks.
            child.setAlpha(enabled ? 1.0f : 0.45f);
        }
    }

    public final void showGrantBlock() {
        grantBlock.setVisibility(0);
        grantPlaceholder.setVisibility(8);
    }

    public final void showQrCode(final Bitmap bitmap) {
        // A null bitmap falls back to the text hint with no machine code.
        if (bitmap == null) {
            showQrHint(null);
            return;
        }
        qrImage.setImageBitmap(bitmap);
        qrImage.setVisibility(0);
        qrHint.setVisibility(8);
        executor.execute(new QrBitmapRunnable(this, bitmap, 3));
    }

    public final void showQrHint(final String machineCode) {
        qrImage.setVisibility(8);
        qrHint.setVisibility(0);
        // With no machine code the fallback message is formatted with an empty argument.
        qrHint.setText(machineCode != null ? ((CharSequence)this.getString(2131689569, new Object[] { machineCode })) : ((CharSequence)this.getString(2131689564, new Object[] { "" })));
    }

    /**
     * Bumping the counter puts every fetch started before this call into an older generation.
     * removeCallbacksAndMessages(null) drops every pending post on mainHandler, not only fetch
     * results.
     */
    public final void invalidatePendingFetches() {
        ++fetchGeneration;
        mainHandler.removeCallbacksAndMessages((Object)null);
    }

    /** 让支付二维码占位与套餐列表等高；列表尚未布局时返回 false。 */
    public final boolean adjustQrPlaceholder() {
        boolean b;
        // A height of 0 means the list has not been laid out yet. The placeholder is then left
        // alone and the caller learns so from the false result.
        if (payPlanRow.getHeight() > 0) {
            int h = payPlanRow.getHeight();
            final int minimumHeight = payQrPlaceholder.getMinimumHeight();
            // The placeholder never shrinks below its own minimum height.
            if (h < minimumHeight) {
                h = minimumHeight;
            }
            final ViewGroup.LayoutParams layoutParams = payQrPlaceholder.getLayoutParams();
            // Layout params are reassigned only on a real change, which avoids triggering a
            // relayout every time.
            if (layoutParams.height != h) {
                layoutParams.height = h;
                payQrPlaceholder.setLayoutParams(layoutParams);
            }
            b = true;
        }
        else {
            b = false;
        }
        return b;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(2131427360);
        // Below 900 dp of screen width the side views are hidden and the horizontal padding drops
        // to 12 dp.
        if (this.getResources().getConfiguration().screenWidthDp < 900) {
            final View viewById = this.findViewById(2131230954);
            if (viewById != null) {
                viewById.setVisibility(8);
            }
            final View viewById2 = this.findViewById(2131230955);
            if (viewById2 != null) {
                viewById2.setVisibility(8);
            }
            final View viewById3 = this.findViewById(2131230953);
            if (viewById3 != null) {
                viewById3.setPadding(this.dpToPx(12), viewById3.getPaddingTop(), this.dpToPx(12), viewById3.getPaddingBottom());
            }
        }
        // The license manager gets the application context, which outlives this Activity.
        final Context applicationContext = this.getApplicationContext();
        LicenseManager_ = new LicenseManager(applicationContext);
        final Context applicationContext2 = this.getApplicationContext();
        LicenseAuthority.refreshStatus(applicationContext2);
        statusBlock = this.findViewById(2131231238);
        statusTitle = (TextView)this.findViewById(2131231241);
        statusDesc = (TextView)this.findViewById(2131231239);
        pageTitle = (TextView)this.findViewById(2131231117);
        machineCodeText = (TextView)this.findViewById(2131231011);
        qrImage = (ImageView)this.findViewById(2131231153);
        qrHint = (TextView)this.findViewById(2131231152);
        refreshButton = (Button)this.findViewById(2131231162);
        expireRemindBlock = this.findViewById(2131230922);
        expireRemindText = (TextView)this.findViewById(2131230923);
        muteRemindButton = (Button)this.findViewById(2131231072);
        TextView viewById4 = (TextView)this.findViewById(2131230946);
        grantInfoText = (TextView)this.findViewById(2131230945);
        grantBlock = this.findViewById(2131230944);
        grantPlaceholder = this.findViewById(2131230947);
        stepsBlock = this.findViewById(2131231242);
        stepsText = (TextView)this.findViewById(2131231243);
        ProductConfigStore_configStore = new ProductConfigStore(this);
        payBlock = this.findViewById(2131231126);
        payPlanRow = (LinearLayout)this.findViewById(2131231128);
        payQrBox = this.findViewById(2131231129);
        payQrPlaceholder = this.findViewById(2131231131);
        payQrImage = (ImageView)this.findViewById(2131231130);
        payStatusText = (TextView)this.findViewById(2131231132);
        ((Button)this.findViewById(2131231127)).setOnClickListener(new PurchaseClickListener(this, 0));
        ((Button)this.findViewById(2131230814)).setOnClickListener(new PurchaseClickListener(this, 1));
        // 到期提醒：未静音、剩余不超过 60 天；最后一周每次提醒，否则每 7 天最多提醒一次
        final LicenseManager licenseManager_ = LicenseManager_;
        final LicenseStore store = licenseManager_.store;
        ExpireReminder expire_reminder;
        if (!store.prefs.getBoolean("expire_warn_muted", false)) {
            final SharedPreferences prefs = store.prefs;
            final long expireTs = prefs.getLong("license_expire_ts", 0L);
            if (expireTs > 0L) {
                final long now = licenseManager_.timeTracker.currentServerTimeSec();
                final long remaining = expireTs - now;
                // 5184000 s is 60 days. A license that has already expired, or that expires more
                // than 60 days from now, gets no reminder.
                if (remaining > 0L && remaining <= 5184000L) {
                    final boolean inFinalWeek = remaining <= 604800L;
                    // 604800 s is 7 days. In the final week the reminder shows every time. Before
                    // that it shows only if the last one was at least 7 days ago. With no stored
                    // last_expire_warn_at the default 0 makes the gap huge, so the first reminder
                    // always shows.
                    if (inFinalWeek || now - prefs.getLong("last_expire_warn_at", 0L) >= 604800L) {
                        // Rounds the remaining seconds up to whole days, so any part of a day
                        // counts as a full one: 90000 s gives (90000 + 86399) / 86400 = 2 days,
                        // and exactly 86400 s gives 1.
                        final long remainingDays = (remaining + 86399) / 86400;
                        expire_reminder = new ExpireReminder(expireTs, remainingDays, inFinalWeek);
                    }
                    else {
                        expire_reminder = null;
                    }
                }
                else {
                    expire_reminder = null;
                }
            }
            else {
                expire_reminder = null;
            }
        }
        else {
            expire_reminder = null;
        }
        ExpireReminder_expireReminder = expire_reminder;
        // The reminder counts as given once it is decided here. The timestamp is stored before
        // anything is rendered, so the 7-day throttle starts now.
        if (expire_reminder != null) {
            final LicenseManager licenseManager_2 = LicenseManager_;
            final long now = licenseManager_2.timeTracker.currentServerTimeSec();
            licenseManager_2.store.prefs.edit().putLong("last_expire_warn_at", now).apply();
        }
        final ProductConfigStore configStore = ProductConfigStore_configStore;
        final String rawJson = configStore.prefs.getString("raw_json", null);
        ProductConfig productConfig_;
        if (rawJson == null) {
            productConfig_ = null;
        }
        else {
            Object result;
            try {
                result = ProductConfig.Companion.parse(new JSONObject(rawJson));
            }
            catch (Throwable e) {
                result = NetShareUtils.toFailure(e);
            }
            ResultWrapper.exceptionOf(result);
            // An unreadable or unparsable cached config is treated as absent rather than failing
            // onCreate.
            productConfig_ = (ProductConfig)(result instanceof Failure ? null : result);
        }
        ProductConfig_productConfig = productConfig_;
        // plansReady is still false here, so this pass hides the purchase block until the pricing
        // fetch settles.
        renderPlans();
        renderSteps();
        executor.execute(new PurchaseRunnable(this, 0));
        this.renderStatus(LicenseManager_.getLicenseState());
        renderExpireReminder();
        // 配置缓存为空或超过 48 小时时重新拉取；已有缓存且 10 分钟内尝试过则跳过
        final long nowSec = System.currentTimeMillis() / 1000;
        final long fetchedAt = configStore.prefs.getLong("fetched_at_sec", 0L);
        // 172800 s is 48 hours. A missing fetched_at_sec (0) always counts as stale.
        if (fetchedAt <= 0L || nowSec - fetchedAt >= 172800L) {
            // The 10-minute (600 s) back-off only applies when a cached config exists. With an
            // empty cache every onCreate requests the config again.
            final boolean recentlyAttempted = ProductConfigStore_configStore.prefs.getLong("fetched_at_sec", 0L) > 0L
                    && System.currentTimeMillis() / 1000 - ProductConfigStore_configStore.prefs.getLong("last_attempt_at_sec", 0L) < 600L;
            if (!recentlyAttempted) {
                final PurchaseCallback configCallback = new PurchaseCallback(this, 0);
                LicenseClient_apiClient.submit("/v1/config/product", new TaskHandler(LicenseClient_apiClient, configCallback));
            }
        }
        this.fetchPlans();
        final String machineCode = LicenseManager_.getMachineCode();
        String formatted;
        if (machineCode != null) {
            formatted = StringsKt.replace(machineCode, "-", "", false).toUpperCase(Locale.ROOT);
            // Dashes are stripped and letters uppercased first. A 9-character code starting with C
            // or S becomes "C-1234-5678". An 8-character code becomes "ABCD-EFGH". Codes of any
            // other length are shown undashed.
            if (formatted.length() == 9 && StringsKt.indexOf("CS", formatted.charAt(0), 0, false) >= 0) {
                final char prefix = formatted.charAt(0);
                final String s3 = formatted.substring(1, 5);
                final String substring = formatted.substring(5);
                formatted = prefix + "-" + s3 + "-" + substring;
            }
            else if (formatted.length() == 8) {
                final String s2 = formatted.substring(0, 4);
                final String substring3 = formatted.substring(4);
                formatted = s2 + "-" + substring3;
            }
            if (formatted == null) {
                formatted = "—";
            }
        }
        else {
            formatted = "—";
        }
        final String label = this.getString(2131689566);
        final String s4 = label.concat(formatted);
        final SpannableString spannableString = new SpannableString((CharSequence)s4);
        // Only the label prefix is recoloured. Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text
        // inserted at either edge does not take the colour.
        spannableString.setSpan((Object)new ForegroundColorSpan(ContextCompat.getColor((Context)this, 2131034221)), 0, label.length(), 33);
        this.machineCodeText.setText((CharSequence)spannableString);
        refreshButton.setOnClickListener(new PurchaseClickListener(this, 2));
        muteRemindButton.setOnClickListener(new PurchaseClickListener(this, 3));
        final String deviceFingerprint = LicenseManager_.store.getDeviceFingerprint();
        final PurchaseCallback qrCallback = new PurchaseCallback(this, 4);
        final LicenseClient apiClient = LicenseClient_apiClient;
        // The fingerprint parameter is added only when a fingerprint exists.
        apiClient.submit("/v1/group/qrcode".concat((deviceFingerprint == null) ? "" : ("?device_fp=".concat(deviceFingerprint))), new LicenseResultHandler(qrCallback, 1, apiClient));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Pending main-thread posts are dropped before the executor stops. shutdown lets tasks
        // already queued finish, but any later execute call on it is rejected with
        // RejectedExecutionException.
        invalidatePendingFetches();
        executor.shutdown();
    }

    public final void highlightSelectedPlan() {
        for (int i = 0, n = payPlanRow.getChildCount(); i < n; ++i) {
            final View child = payPlanRow.getChildAt(i);
            final Object tag = child.getTag();
            final String key = (tag instanceof String) ? ((String)tag) : null;
            // Rows whose tag is not a String are never highlighted.
            child.setBackgroundResource((key != null && key.equals(selectedPlanKey)) ? 2131165313 : 2131165312);
        }
    }

    public final int dpToPx(final int dp) {
        // The result is truncated, not rounded: 10 dp at density 2.625 gives 26 px.
        return (int)(dp * this.getResources().getDisplayMetrics().density);
    }

    /**
     * Timestamps are in seconds and are scaled to milliseconds for Date. A value of 0 or less
     * shows a fixed placeholder text instead of a date.
     */
    public final String formatExpireDate(final long expireTs) {
        String s;
        if (expireTs <= 0L) {
            s = this.getString(2131689560);
        }
        else {
            final ThreadLocal threadLocal = DateFormatHolder.formatter;
            // SimpleDateFormat is not thread-safe, so each thread takes its own instance from the
            // ThreadLocal.
            final Object value = DateFormatHolder.formatter.get();
            s = ((SimpleDateFormat)value).format(new Date(expireTs * 1000L));
        }
        return s;
    }

    /**
     * Without a machine code no request is made. plansReady is still set so renderPlans settles,
     * and it then hides the block anyway.
     */
    public final void fetchPlans() {
        try {
            final String machineCode = LicenseManager_.getMachineCode();
            if (machineCode != null && machineCode.length() != 0) {
                final String deviceFingerprint = LicenseManager_.store.getDeviceFingerprint();
                final PurchaseCallback purchaseCallback = new PurchaseCallback(this, 1);
                final LicenseClient client = LicenseClient_apiClient;
                // Both query values are URL-encoded. The fingerprint is added only when it is
                // non-empty.
                String e = StringFormatter.concat("?machine_code=", URLEncoder.encode(machineCode, "UTF-8"));
                if (deviceFingerprint != null) {
                    final String deviceFingerprint2 = deviceFingerprint.length() > 0 ? deviceFingerprint : null;
                    if (deviceFingerprint2 != null) {
                        final String enc = URLEncoder.encode(deviceFingerprint2, "UTF-8");
                        e = e + "&device_fingerprint=" + enc;
                    }
                }
                client.submit("/v1/pay/plans" + e, new TaskHandler(5, purchaseCallback));
                return;
            }
            plansReady = true;
            renderPlans();
        }
        catch (UnsupportedEncodingException thrown) {
            // UTF-8 is always supported by the JVM, so this branch is not expected to run. The
            // checked exception is rethrown without being declared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Also re-renders the plan list and the grant details, so one call refreshes every
     * license-dependent block.
     */
    public final void renderExpireReminder() {
        renderPlans();
        renderGrantInfo();
        final ExpireReminder expireReminder_ = ExpireReminder_expireReminder;
        if (expireReminder_ == null) {
            expireRemindBlock.setVisibility(8);
        }
        else {
            expireRemindBlock.setVisibility(0);
            final TextView expireRemindText = this.expireRemindText;
            String text;
            if (expireReminder_.getInFinalWeek()) {
                text = this.getString(2131689562, new Object[] { this.formatExpireDate(expireReminder_.getExpireTs()), Long.valueOf(expireReminder_.getRemainingDays()) });
            }
            else {
                text = this.getString(2131689561, new Object[] { this.formatExpireDate(expireReminder_.getExpireTs()), Long.valueOf(expireReminder_.getRemainingDays()) });
            }
            expireRemindText.setText((CharSequence)text);
        }
    }

    public final void renderGrantInfo() {
        final LicenseState licenseState = LicenseManager_.getLicenseState();
        // Refunded, revoked and migrated licenses show a fixed message and skip grant verification
        // entirely.
        if (PurchaseGuideActivity.unusableStates.contains(licenseState)) {
            this.showGrantBlock();
            grantInfoText.setText((CharSequence)this.getString(2131689558));
            return;
        }
        final LicenseManager licenseManager_2 = LicenseManager_;
        final LicenseStore store = licenseManager_2.store;
        final String grant = store.prefs.getString("license_grant", null);
        final String fingerprint = store.getDeviceFingerprint();
        final GrantResult result = licenseManager_2.licensedVerifier.verify(grant, fingerprint);
        if (result instanceof GrantSuccess) {
            final LicensePayload payload = ((GrantSuccess)result).payload;
            this.showGrantBlock();
            String str3;
            if (payload.isPerpetual()) {
                str3 = this.getString(2131689556);
            }
            else {
                final String formatExpireDate = this.formatExpireDate(payload.expiresAt);
                final LicenseManager licenseManager_4 = LicenseManager_;
                long i = 0L;
                // Days left is 0 unless the state is LICENSED, and Long.MAX_VALUE when the expiry
                // is unknown. Otherwise it is rounded up like the reminder: 3600 s left gives 1
                // day, and an expired license stays 0.
                if (licenseManager_4.getLicenseState() == LicenseState.LICENSED) {
                    if (licenseManager_4.isLicenseExpiryUnknown()) {
                        i = Long.MAX_VALUE;
                    }
                    else {
                        final long n = licenseManager_4.store.prefs.getLong("license_expire_ts", 0L) - licenseManager_4.timeTracker.currentServerTimeSec();
                        if (n > 0L) {
                            i = (n + 86399) / 86400;
                        }
                    }
                }
                str3 = this.getString(2131689554, new Object[] { formatExpireDate, Long.valueOf(i) });
            }
            final String s = str3;
            final String planKey = payload.planKey;
            String s2;
            if (planKey != null) {
                final ProductConfig ProductConfig_ = this.ProductConfig_productConfig;
                PlanConfig planConfig;
                String name;
                if (ProductConfig_ != null && (planConfig = ProductConfig_.planOf(planKey)) != null) {
                    name = planConfig.getName();
                }
                else {
                    name = null;
                }
                // The plan name comes from the product config, trimmed. If that is missing or
                // blank, the label for the trimmed, uppercased key is used. If there is no label,
                // the raw key is shown.
                String planName2 = (name != null) ? StringsKt.trim(name).toString() : null;
                if (planName2 == null || planName2.length() == 0) {
                    final String upperKey = StringsKt.trim(planKey).toString().toUpperCase(Locale.ROOT);
                    final String planName = (String)((Map)PlanLabels.plans).get(upperKey);
                    planName2 = (planName != null) ? planName : planKey;
                }
                s2 = this.getString(2131689557, new Object[] { planName2 });
            }
            else {
                s2 = null;
            }
            final TextView grantInfoText = this.grantInfoText;
            String str4 = payload.holder;
            // A missing holder, machine code or device name falls back to the same placeholder
            // text as a missing date.
            if (str4 == null) {
                str4 = this.getString(2131689560);
            }
            final String expireDate2 = this.formatExpireDate(payload.issuedAt);
            String string = payload.machineCode;
            if (string == null) {
                string = this.getString(2131689560);
            }
            String device_name = payload.deviceName;
            if (device_name == null) {
                device_name = this.getString(2131689560);
            }
            // The plan line is dropped when the payload has no plan key, so the text is then a
            // single line with no trailing newline.
            final String[] array = { this.getString(2131689553, new Object[] { str4, expireDate2, s, string, device_name }), s2 };
            final List<String> filterNotNull = new ArrayList<String>();
            for (int n4 = 0; n4 < 2; ++n4) {
                final String e = array[n4];
                if (e != null) {
                    filterNotNull.add(e);
                }
            }
            grantInfoText.setText((CharSequence)CollectionsKt.joinToString(filterNotNull, "\n", "", "", -1, "...", null));
        }
        else {
            final InvalidLicense invalidLicense = (InvalidLicense)result;
            // Only an empty grant shows the placeholder. Every other verify failure shows its
            // status label inside the grant block.
            if (invalidLicense.status == VerifyStatus.EMPTY) {
                grantBlock.setVisibility(8);
                grantPlaceholder.setVisibility(0);
                return;
            }
            this.showGrantBlock();
            grantInfoText.setText((CharSequence)this.getString(2131689555, new Object[] { invalidLicense.status.label }));
        }
    }

    public final void renderPlans() {
        // A visible payment QR box freezes the plan list, so a later re-render cannot replace the
        // plans under a QR the user is looking at.
        if (payQrBox.getVisibility() == 0) {
            return;
        }
        // The purchase block stays hidden while the expiry is unknown, while the grant is invalid,
        // or until the plan fetch has settled (plansReady).
        if (LicenseManager_.isLicenseExpiryUnknown()) {
            payBlock.setVisibility(8);
            return;
        }
        if (LicenseManager_.isLicenseGrantInvalid()) {
            payBlock.setVisibility(8);
            return;
        }
        if (!this.plansReady) {
            payBlock.setVisibility(8);
            return;
        }
        // Plans from the pricing fetch win. Without them the cached product config's visible plans
        // are used, and failing both an empty list hides the block.
        List visiblePlans = this.visiblePlans;
        if (visiblePlans == null) {
            final ProductConfig ProductConfig_ = this.ProductConfig_productConfig;
            visiblePlans = (ProductConfig_ != null) ? ProductConfig_.getVisiblePlans() : null;
            if (visiblePlans == null) {
                visiblePlans = CollectionsKt.emptyList();
            }
        }
        if (!visiblePlans.isEmpty()) {
            final String machineCode = LicenseManager_.getMachineCode();
            // The rows are only built when a machine code exists. Otherwise the block is hidden
            // even if plans are present.
            if (machineCode != null && machineCode.length() != 0) {
                payBlock.setVisibility(0);
                payPlanRow.removeAllViews();
                int index = 0;
                final Iterator iterator = visiblePlans.iterator();
                while (iterator.hasNext()) {
                    final Object next = iterator.next();
                    final int roman = index + 1;
                    // Guards the int row index. Past Integer.MAX_VALUE it would wrap negative.
                    if (index < 0) {
                        throw new ArithmeticException("Index overflow has happened.");
                    }
                    final PlanConfig planConfig = (PlanConfig)next;
                    final LinearLayout planRow = new LinearLayout((Context)this);
                    planRow.setOrientation(0);
                    planRow.setGravity(16);
                    planRow.setBackgroundResource(2131165312);
                    planRow.setPadding(this.dpToPx(24), this.dpToPx(23), this.dpToPx(24), this.dpToPx(23));
                    planRow.setMinimumHeight(this.dpToPx(92));
                    planRow.setClickable(true);
                    planRow.setFocusable(true);
                    planRow.setTag((Object)planConfig.getKey());
                    planRow.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                    final int screenWidthDp = this.getResources().getConfiguration().screenWidthDp;
                    // On screens narrower than 900 dp the name and price columns split 4:6 instead
                    // of 6:4, and the duration label is left out.
                    final boolean b2 = screenWidthDp < 900;
                    final String promotionName = planConfig.getPromotionName();
                    final String string = StringsKt.trim((promotionName != null) ? promotionName : "").toString();
                    if (planConfig.getHasDiscount() && string.length() > 0) {
                        final TextView view = makeLabel(this, string, 12.0f, android.R.color.white, true, 17);
                        view.setBackgroundResource(2131165311);
                        view.setPadding(this.dpToPx(7), this.dpToPx(3), this.dpToPx(7), this.dpToPx(3));
                        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                        layoutParams.setMarginEnd(this.dpToPx(10));
                        planRow.addView((View)view, layoutParams);
                    }
                    final TextView view2 = makeLabel(this, planConfig.getName(), 25.0f, 2131034221, true, 8388611);
                    view2.setSingleLine(true);
                    final LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, -2, b2 ? 4.0f : 6.0f);
                    layoutParams2.setMarginEnd(this.dpToPx(12));
                    planRow.addView((View)view2, layoutParams2);
                    final LinearLayout priceRow = new LinearLayout((Context)this);
                    priceRow.setOrientation(0);
                    priceRow.setGravity(8388693);
                    if (planConfig.getHasDiscount()) {
                        final TextView view3 = makeLabel(this, StringFormatter.concat("¥", formatPrice(planConfig.getPrice())), b2 ? 24.0f : 28.0f, 2131034223, true, 8388613);
                        priceRow.addView((View)view3);
                        final Double originalPrice = planConfig.getOriginalPrice();
                        // When no original price is given, the struck-through price repeats the
                        // current price.
                        final TextView view4 = makeLabel(this, StringFormatter.concat("¥", formatPrice((originalPrice != null) ? originalPrice.doubleValue() : planConfig.getPrice())), 13.0f, 2131034222, false, 8388613);
                        // 0x10 is Paint.STRIKE_THRU_TEXT_FLAG and is ORed in so the other paint
                        // flags remain.
                        view4.setPaintFlags(view4.getPaintFlags() | 0x10);
                        final LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-2, -2);
                        layoutParams3.setMarginStart(this.dpToPx(6));
                        priceRow.addView((View)view4, layoutParams3);
                    }
                    else {
                        final TextView view5 = makeLabel(this, StringFormatter.concat("¥", formatPrice(planConfig.getPrice())), b2 ? 24.0f : 25.0f, 2131034219, true, 8388613);
                        priceRow.addView((View)view5);
                    }
                    if (!b2) {
                        final TextView view6 = makeLabel(this, planConfig.isPerpetual() ? "永久有效" : (planConfig.getDays() + " 天"), 13.0f, 2131034222, false, 8388613);
                        final LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-2, -2);
                        layoutParams4.setMarginStart(this.dpToPx(8));
                        priceRow.addView((View)view6, layoutParams4);
                    }
                    final LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(0, -2, b2 ? 6.0f : 4.0f);
                    planRow.addView((View)priceRow, layoutParams5);
                    planRow.setOnClickListener(new ActionClickListener(this, planConfig, 0));
                    final ViewGroup.LayoutParams layoutParams6 = planRow.getLayoutParams();
                    final LinearLayout.LayoutParams layoutParams7 = (layoutParams6 instanceof LinearLayout.LayoutParams) ? ((LinearLayout.LayoutParams)layoutParams6) : null;
                    if (layoutParams7 != null) {
                        int bottomMargin;
                        // Only the last row has no bottom margin. Every gap between rows is 10 dp.
                        if (index == visiblePlans.size() - 1) {
                            bottomMargin = 0;
                        }
                        else {
                            bottomMargin = this.dpToPx(10);
                        }
                        layoutParams7.bottomMargin = bottomMargin;
                    }
                    payPlanRow.addView((View)planRow);
                    index = roman;
                }
                // 已选套餐不在当前列表中时清除选择
                if (this.selectedPlanKey != null) {
                    boolean found = false;
                    for (final Object plan : visiblePlans) {
                        if (Objects.equals(((PlanConfig)plan).getKey(), this.selectedPlanKey)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        this.selectedPlanKey = null;
                    }
                }
                this.highlightSelectedPlan();
                payPlanRow.post(new PurchaseRunnable(this, 1));
                return;
            }
        }
        payBlock.setVisibility(8);
    }

    /** 不包装地重新抛出受检异常。 */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
