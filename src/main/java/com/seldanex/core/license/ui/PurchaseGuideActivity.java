/*
 * Shows the license page: the status card, the formatted machine code, details of the stored
 * grant, an optional expiry reminder, setup steps and a list of paid plans. onCreate binds the
 * views and works out the reminder. It loads the cached product config from preferences and
 * renders everything once, then sends requests for the product config (only when stale), the plans
 * and the group QR, each with its own callback object. The render methods share productConfig,
 * visiblePlans, plansReady and selectedPlanKey, and renderPlans is reached from several of them.
 * onDestroy clears the main-thread handler and shuts down the single background executor.
 */
package com.seldanex.core.license.ui;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldanex.provider.R;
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
     * renderGrantInfo checks states in this set before verifying anything, so a refunded, revoked
     * or migrated license shows the unusable-grant text even when the stored grant would verify.
     */
    public static final Set unusableStates = SetsKt.setOf(new LicenseState[] { LicenseState.REFUNDED, LicenseState.REVOKED, LicenseState.MIGRATED });

    /**
     * Assigned in onCreate, so every method below that reads it must run after onCreate.
     */
    public LicenseManager manager;
    public final LicenseClient apiClient;
    /**
     * Background tasks run one at a time, in the order they are submitted; once onDestroy shuts it
     * down, any further execute call is rejected.
     */
    public final ExecutorService executor;
    /**
     * Bound to the main looper. invalidatePendingFetches drops everything queued on it, not only
     * fetch work.
     */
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
    public ProductConfigStore configStore;
    public ProductConfig productConfig;
    public View payBlock;
    public LinearLayout payPlanRow;
    public View payQrBox;
    public View payQrPlaceholder;
    public ImageView payQrImage;
    public TextView payStatusText;
    /**
     * Matched against each plan row's String tag. renderPlans sets it back to null when the key is
     * not among the plans it just listed.
     */
    public String selectedPlanKey;
    /**
     * When non-null it takes precedence over the visible plans of productConfig in renderPlans.
     */
    public ArrayList<PlanConfig> visiblePlans;
    public ExpireReminder expireReminder;
    public boolean groupQrShown;
    /**
     * Raised by one on each invalidatePendingFetches call.
     */
    public int fetchGeneration;
    public long pollStartedAt;
    /**
     * renderPlans keeps the pay block hidden until this is true. fetchPlans sets it directly when
     * there is no machine code to query with.
     */
    public boolean plansReady;
    /**
     * The constructor only wraps an ActivityFunction; the value is computed on first access.
     */
    public final Lazy groupQrFile;

    /**
     * Builds a single-line label that is cut with an ellipsis at the end. Bold is applied over the
     * current typeface.
     */
    public static final TextView makeLabel(final PurchaseGuideActivity activity, final String text, final float sizeSp, final int colorRes, final boolean bold, final int gravity) {
        final TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextSize(sizeSp);
        textView.setTextColor(activity.getColor(colorRes));
        textView.setGravity(gravity);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setIncludeFontPadding(false);
        if (bold) {
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
        }
        return textView;
    }

    /**
     * Runs before onCreate, so only the client, the executor, the main-thread handler and the lazy
     * wrapper exist at this point. The handler uses the main looper whatever thread constructs the
     * activity.
     */
    public PurchaseGuideActivity() {
        apiClient = new LicenseClient();
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        groupQrFile = LazyKt.lazy(new ActivityFunction(1, this));
    }

    /**
     * Whole amounts drop the fraction and others keep it: 30.0 gives "30" and 29.9 gives "29.9".
     * NaN leaves a non-zero remainder and prints as "NaN".
     */
    public static String formatPrice(final double price) {
        return (price % 1.0 == 0.0) ? String.valueOf((long)price) : String.valueOf(price);
    }

    /**
     * A LICENSED state whose grant the manager reports invalid takes the resync branch and returns
     * early. Every other state is mapped to a title, description and colour, then to an icon.
     */
    public final void renderStatus(final LicenseState state) {
        final boolean invalid = state == LicenseState.LICENSED && manager.isLicenseGrantInvalid();
        pageTitle.setText(invalid ? R.string.license_title_resync : R.string.license_title);
        int icon = R.drawable.license_icon_trial;
        if (invalid) {
            statusTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.license_icon_trial, 0, 0, 0);
            statusTitle.setText(R.string.license_status_resync);
            statusTitle.setTextColor(this.getColor(R.color.license_ok));
            statusBlock.setBackgroundResource(R.drawable.license_status_invalid);
            final TextView statusDesc = this.statusDesc;
            // Reads the raw grant string, so the resync description depends only on whether a
            // grant text is stored at all, not on its content.
            final String grant = manager.store.prefs.getString("license_grant", null);
            statusDesc.setText(!((grant == null) || grant.length() == 0) ? R.string.license_desc_resync_grant : R.string.license_desc_resync_nogrant);
            return;
        }
        // The switch map turns the enum ordinal into the case numbers used below, so reordering
        // the enum does not change which branch a state takes.
        final int[] switchMap = LicenseStateSwitchMap.$SwitchMap$com$i3651go$core$license$model$LicenseState;
        final Triple info;
        switch (switchMap[state.ordinal()]) {
            case 1:
                info = new Triple(R.string.license_status_expired, R.string.license_desc_expired, R.color.license_alert);
                break;
            case 2:
                info = new Triple(R.string.license_status_refunded, R.string.license_desc_refunded, R.color.license_alert);
                break;
            case 3:
                info = new Triple(R.string.license_status_migrated, R.string.license_desc_migrated, R.color.license_alert);
                break;
            case 4:
                info = new Triple(R.string.license_status_unregistered, R.string.license_desc_unregistered, R.color.license_alert);
                break;
            case 5:
                info = new Triple(R.string.license_status_trial, R.string.license_desc_trial, R.color.license_ok);
                break;
            case 6:
                info = new Triple(R.string.license_status_licensed, R.string.license_desc_licensed, R.color.license_ok);
                break;
            default:
                info = new Triple(R.string.license_status_expired, R.string.license_desc_expired, R.color.license_alert);
                break;
        }
        // The Triple holds boxed Integers, so each value is unboxed before being passed to the
        // view setters.
        final int titleRes = ((Integer)info.getFirst()).intValue();
        final int descRes = ((Integer)info.getSecond()).intValue();
        final int colorRes = ((Integer)info.getThird()).intValue();
        // The second switch on the same map picks the icon. Case 5 keeps the trial icon set at the
        // top, case 6 uses the licensed icon and every other case, including default, uses the
        // other icon.
        switch (switchMap[state.ordinal()]) {
            case 5:
                break;
            case 6:
                icon = R.drawable.license_icon_licensed;
                break;
            default:
                icon = R.drawable.license_icon_other;
                break;
        }
        statusTitle.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        statusTitle.setText(titleRes);
        statusTitle.setTextColor(this.getColor(colorRes));
        // The background follows the colour, so any state given the alert colour gets the alert
        // background. For example, case 2 gives the refunded texts, the alert colour and the alert
        // background.
        statusBlock.setBackgroundResource(colorRes == R.color.license_alert ? R.drawable.license_status_alert : R.drawable.license_status_ok);
        statusDesc.setText(descRes);
    }

    public final void renderSteps() {
        final ProductConfig config = productConfig;
        GuideConfig guide;
        String steps;
        // Steps become null when the config, its guide or its steps text is missing, or when the
        // text is only whitespace.
        if (config == null || (guide = config.getGuide()) == null || (steps = guide.getSteps()) == null || StringsKt.isBlank(steps)) {
            steps = null;
        }
        // A missing or blank steps text hides the whole block.
        stepsBlock.setVisibility(steps != null ? View.VISIBLE : View.GONE);
        // An empty string replaces any text left from an earlier call.
        stepsText.setText(steps == null ? "" : steps);
    }

    /**
     * Applies to each child of payPlanRow, which renderPlans fills with one row per plan. Disabled
     * rows are also made unclickable and dimmed to 45% opacity.
     */
    public final void setPlanRowEnabled(final boolean enabled) {
        for (int i = 0, n = payPlanRow.getChildCount(); i < n; ++i) {
            final View child = payPlanRow.getChildAt(i);
            child.setEnabled(enabled);
            child.setClickable(enabled);
            child.setAlpha(enabled ? 1.0f : 0.45f);
        }
    }

    public final void showGrantBlock() {
        grantBlock.setVisibility(View.VISIBLE);
        grantPlaceholder.setVisibility(View.GONE);
    }

    /**
     * A null bitmap falls back to the hint with a null code, which picks the "none" message.
     * Otherwise the image is shown and a QrBitmapRunnable carrying the same bitmap is queued on
     * the background executor.
     */
    public final void showQrCode(final Bitmap bitmap) {
        if (bitmap == null) {
            showQrHint(null);
            return;
        }
        qrImage.setImageBitmap(bitmap);
        qrImage.setVisibility(View.VISIBLE);
        qrHint.setVisibility(View.GONE);
        executor.execute(new QrBitmapRunnable(this, bitmap, 3));
    }

    /**
     * With a code, the WeChat hint is formatted with it. Without one, the "none" hint is formatted
     * with an empty argument.
     */
    public final void showQrHint(final String machineCode) {
        qrImage.setVisibility(View.GONE);
        qrHint.setVisibility(View.VISIBLE);
        qrHint.setText(machineCode != null ? this.getString(R.string.license_group_qr_wechat, new Object[] { machineCode }) : this.getString(R.string.license_group_qr_none, new Object[] { "" }));
    }

    public final void invalidatePendingFetches() {
        ++fetchGeneration;
        // A null token removes every pending callback and message on the main-thread handler.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /** 让支付二维码占位与套餐列表等高；列表尚未布局时返回 false。 */
    public final boolean adjustQrPlaceholder() {
        // The placeholder height becomes the larger of the row height and its own minimum: a 300px
        // row with a 400px minimum gives 400px. The layout params are set again only when the
        // height changes. A row of height 0 has not been laid out yet, so the method returns false
        // and leaves the placeholder alone.
        boolean laidOut;
        if (payPlanRow.getHeight() > 0) {
            int height = payPlanRow.getHeight();
            final int minimumHeight = payQrPlaceholder.getMinimumHeight();
            if (height < minimumHeight) {
                height = minimumHeight;
            }
            final ViewGroup.LayoutParams layoutParams = payQrPlaceholder.getLayoutParams();
            if (layoutParams.height != height) {
                layoutParams.height = height;
                payQrPlaceholder.setLayoutParams(layoutParams);
            }
            laidOut = true;
        }
        else {
            laidOut = false;
        }
        return laidOut;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_purchase_guide);
        // Screens under 900dp wide hide both side columns and cut the horizontal content padding
        // to 12dp. Each lookup is null-checked, so a layout without one of these views is
        // tolerated.
        if (this.getResources().getConfiguration().screenWidthDp < 900) {
            final View sideStart = this.findViewById(R.id.guideSideStart);
            if (sideStart != null) {
                sideStart.setVisibility(View.GONE);
            }
            final View sideEnd = this.findViewById(R.id.guideSideEnd);
            if (sideEnd != null) {
                sideEnd.setVisibility(View.GONE);
            }
            final View content = this.findViewById(R.id.guideContent);
            if (content != null) {
                content.setPadding(this.dpToPx(12), content.getPaddingTop(), this.dpToPx(12), content.getPaddingBottom());
            }
        }
        // Built from the application context. Every manager read below depends on it, so it must
        // come before them.
        manager = new LicenseManager(this.getApplicationContext());
        // Status is refreshed before renderStatus reads the license state further down.
        LicenseAuthority.refreshStatus(this.getApplicationContext());
        statusBlock = this.findViewById(R.id.statusBlock);
        statusTitle = (TextView)this.findViewById(R.id.statusTitle);
        statusDesc = (TextView)this.findViewById(R.id.statusDesc);
        pageTitle = (TextView)this.findViewById(R.id.pageTitle);
        machineCodeText = (TextView)this.findViewById(R.id.machineCodeText);
        qrImage = (ImageView)this.findViewById(R.id.qrImage);
        qrHint = (TextView)this.findViewById(R.id.qrHint);
        refreshButton = (Button)this.findViewById(R.id.refreshButton);
        expireRemindBlock = this.findViewById(R.id.expireRemindBlock);
        expireRemindText = (TextView)this.findViewById(R.id.expireRemindText);
        muteRemindButton = (Button)this.findViewById(R.id.muteRemindButton);
        TextView grantLabel = (TextView)this.findViewById(R.id.grantLabel);
        grantInfoText = (TextView)this.findViewById(R.id.grantInfoText);
        grantBlock = this.findViewById(R.id.grantBlock);
        grantPlaceholder = this.findViewById(R.id.grantPlaceholder);
        stepsBlock = this.findViewById(R.id.stepsBlock);
        stepsText = (TextView)this.findViewById(R.id.stepsText);
        configStore = new ProductConfigStore(this);
        payBlock = this.findViewById(R.id.payBlock);
        payPlanRow = (LinearLayout)this.findViewById(R.id.payPlanRow);
        payQrBox = this.findViewById(R.id.payQrBox);
        payQrPlaceholder = this.findViewById(R.id.payQrPlaceholder);
        payQrImage = (ImageView)this.findViewById(R.id.payQrImage);
        payStatusText = (TextView)this.findViewById(R.id.payStatusText);
        ((Button)this.findViewById(R.id.payChooseAgain)).setOnClickListener(new PurchaseClickListener(this, 0));
        ((Button)this.findViewById(R.id.purchaseClose)).setOnClickListener(new PurchaseClickListener(this, 1));
        // 到期提醒：未静音、剩余不超过 60 天；最后一周每次提醒，否则每 7 天最多提醒一次
        final LicenseManager licenseManager = manager;
        final LicenseStore store = licenseManager.store;
        ExpireReminder reminder;
        if (!store.prefs.getBoolean("expire_warn_muted", false)) {
            final SharedPreferences prefs = store.prefs;
            final long expireTs = prefs.getLong("license_expire_ts", 0L);
            if (expireTs > 0L) {
                // With 10 days left (864000s) the reminder is not in the final week, so it is
                // created only if the last warning is at least 7 days old. With 3 days left it is
                // created every time.
                final long now = licenseManager.timeTracker.currentServerTimeSec();
                final long remaining = expireTs - now;
                if (remaining > 0L && remaining <= 5184000L) {
                    final boolean inFinalWeek = remaining <= 604800L;
                    if (inFinalWeek || now - prefs.getLong("last_expire_warn_at", 0L) >= 604800L) {
                        // Ceiling division, so any part of a day counts as a whole day: 90000s
                        // gives (90000 + 86399) / 86400 = 2.
                        final long remainingDays = (remaining + 86399) / 86400;
                        reminder = new ExpireReminder(expireTs, remainingDays, inFinalWeek);
                    }
                    else {
                        reminder = null;
                    }
                }
                else {
                    reminder = null;
                }
            }
            else {
                reminder = null;
            }
        }
        else {
            reminder = null;
        }
        expireReminder = reminder;
        // The timestamp is stored only when a reminder is shown, so the 7-day throttle counts from
        // the last display. Final-week reminders ignore it.
        if (reminder != null) {
            final long now = licenseManager.timeTracker.currentServerTimeSec();
            licenseManager.store.prefs.edit().putLong("last_expire_warn_at", now).apply();
        }
        final ProductConfigStore configStore = this.configStore;
        // The cached JSON is parsed here. Malformed JSON or a parse error becomes a Failure, which
        // leaves productConfig null, so the page renders as if nothing were cached.
        final String rawJson = configStore.prefs.getString("raw_json", null);
        ProductConfig cachedConfig;
        if (rawJson == null) {
            cachedConfig = null;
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
            cachedConfig = (ProductConfig)(result instanceof Failure ? null : result);
        }
        productConfig = cachedConfig;
        // plansReady is still false at this point, so this first call hides the pay block unless
        // the payment QR box is already visible.
        renderPlans();
        renderSteps();
        executor.execute(new PurchaseRunnable(this, 0));
        this.renderStatus(manager.getLicenseState());
        // Also re-runs renderPlans and renderGrantInfo before showing or hiding the reminder.
        renderExpireReminder();
        // 配置缓存为空或超过 48 小时时重新拉取；已有缓存且 10 分钟内尝试过则跳过
        final long nowSec = System.currentTimeMillis() / 1000;
        final long fetchedAt = configStore.prefs.getLong("fetched_at_sec", 0L);
        // A zero timestamp counts as stale. The skip also needs a stored timestamp, so the first
        // fetch is never skipped. A config fetched 3 days ago with an attempt 5 minutes ago is
        // skipped; the same config with an attempt 20 minutes ago is fetched again.
        if (fetchedAt <= 0L || nowSec - fetchedAt >= 172800L) {
            final boolean recentlyAttempted = configStore.prefs.getLong("fetched_at_sec", 0L) > 0L
                    && System.currentTimeMillis() / 1000 - configStore.prefs.getLong("last_attempt_at_sec", 0L) < 600L;
            if (!recentlyAttempted) {
                final PurchaseCallback configCallback = new PurchaseCallback(this, 0);
                apiClient.submit("/v1/config/product", new TaskHandler(apiClient, configCallback));
            }
        }
        // The plans are requested on every onCreate, whatever happened to the config request.
        this.fetchPlans();
        final String machineCode = manager.getMachineCode();
        String formatted;
        if (machineCode != null) {
            // Dashes are stripped and letters upper-cased. Nine characters starting with C or S
            // are regrouped as 1-4-4, so "s1234-5678" becomes "S-1234-5678". Eight characters are
            // regrouped as 4-4, so "abcd-efgh" becomes "ABCD-EFGH". Any other length stays as the
            // stripped text.
            formatted = StringsKt.replace(machineCode, "-", "", false).toUpperCase(Locale.ROOT);
            if (formatted.length() == 9 && StringsKt.indexOf("CS", formatted.charAt(0), 0, false) >= 0) {
                final char prefix = formatted.charAt(0);
                final String middle = formatted.substring(1, 5);
                final String tail = formatted.substring(5);
                formatted = prefix + "-" + middle + "-" + tail;
            }
            else if (formatted.length() == 8) {
                final String head = formatted.substring(0, 4);
                final String tail = formatted.substring(4);
                formatted = head + "-" + tail;
            }
            if (formatted == null) {
                formatted = "—";
            }
        }
        else {
            formatted = "—";
        }
        final String label = this.getString(R.string.license_machine_code);
        // The span covers only the label's length, so the code after it keeps the view's default
        // colour.
        final String text = label.concat(formatted);
        final SpannableString spannableString = new SpannableString(text);
        // Only the label prefix is recoloured, and text inserted at either edge does not take the
        // colour.
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.license_text_primary)), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.machineCodeText.setText(spannableString);
        refreshButton.setOnClickListener(new PurchaseClickListener(this, 2));
        muteRemindButton.setOnClickListener(new PurchaseClickListener(this, 3));
        final String deviceFingerprint = manager.store.getDeviceFingerprint();
        final PurchaseCallback qrCallback = new PurchaseCallback(this, 4);
        final LicenseClient client = apiClient;
        // The fingerprint is appended only when non-null; otherwise the path has no query string.
        client.submit("/v1/group/qrcode".concat((deviceFingerprint == null) ? "" : ("?device_fp=".concat(deviceFingerprint))), new LicenseResultHandler(qrCallback, 1, client));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy: it clears the handler queue and raises fetchGeneration.
        // shutdown then lets queued tasks finish but accepts no new ones.
        invalidatePendingFetches();
        executor.shutdown();
    }

    /**
     * Each row whose String tag equals selectedPlanKey gets the selected background and every
     * other row gets the plain one. A null key, or a child without a String tag, is always drawn
     * plain.
     */
    public final void highlightSelectedPlan() {
        for (int i = 0, n = payPlanRow.getChildCount(); i < n; ++i) {
            final View child = payPlanRow.getChildAt(i);
            final Object tag = child.getTag();
            final String key = (tag instanceof String) ? ((String)tag) : null;
            child.setBackgroundResource((key != null && key.equals(selectedPlanKey)) ? R.drawable.purchase_plan_row_selected : R.drawable.purchase_plan_row);
        }
    }

    public final int dpToPx(final int dp) {
        // The cast truncates: 12dp at density 2.625 is 31.5, which becomes 31px.
        return (int)(dp * this.getResources().getDisplayMetrics().density);
    }

    /**
     * Takes seconds since the epoch and multiplies by 1000 for Date. Zero or negative values show
     * the placeholder string. Also used for the grant's issue time.
     */
    public final String formatExpireDate(final long expireTs) {
        String text;
        if (expireTs <= 0L) {
            text = this.getString(R.string.license_placeholder);
        }
        else {
            final Object value = DateFormatHolder.formatter.get();
            text = ((SimpleDateFormat)value).format(new Date(expireTs * 1000L));
        }
        return text;
    }

    /**
     * With a machine code it requests the plans, URL-encoding the code and, when non-empty, the
     * device fingerprint. Without one it marks the plans ready and renders, and renderPlans then
     * hides the pay block for lack of a machine code.
     */
    public final void fetchPlans() {
        try {
            final String machineCode = manager.getMachineCode();
            if (machineCode != null && machineCode.length() != 0) {
                final String deviceFingerprint = manager.store.getDeviceFingerprint();
                final PurchaseCallback purchaseCallback = new PurchaseCallback(this, 1);
                final LicenseClient client = apiClient;
                String query = StringFormatter.concat("?machine_code=", URLEncoder.encode(machineCode, "UTF-8"));
                if (deviceFingerprint != null) {
                    final String fingerprint = deviceFingerprint.length() > 0 ? deviceFingerprint : null;
                    if (fingerprint != null) {
                        final String enc = URLEncoder.encode(fingerprint, "UTF-8");
                        query = query + "&device_fingerprint=" + enc;
                    }
                }
                client.submit("/v1/pay/plans" + query, new TaskHandler(5, purchaseCallback));
                return;
            }
            plansReady = true;
            renderPlans();
        }
        catch (UnsupportedEncodingException thrown) {
            // UTF-8 is a charset every Java platform must support, so this path is not expected to
            // run. sneakyThrow rethrows the checked exception without declaring it.
            throw sneakyThrow(thrown);
        }
    }

    public final void renderExpireReminder() {
        renderPlans();
        renderGrantInfo();
        final ExpireReminder reminder = expireReminder;
        if (reminder == null) {
            expireRemindBlock.setVisibility(View.GONE);
        }
        else {
            expireRemindBlock.setVisibility(View.VISIBLE);
            final TextView expireRemindText = this.expireRemindText;
            String text;
            // Both strings take the formatted expiry date and the rounded-up day count; only the
            // wording differs in the final week.
            if (reminder.getInFinalWeek()) {
                text = this.getString(R.string.license_remind_final, new Object[] { this.formatExpireDate(reminder.getExpireTs()), Long.valueOf(reminder.getRemainingDays()) });
            }
            else {
                text = this.getString(R.string.license_remind, new Object[] { this.formatExpireDate(reminder.getExpireTs()), Long.valueOf(reminder.getRemainingDays()) });
            }
            expireRemindText.setText(text);
        }
    }

    /**
     * There are three outcomes: an unusable state shows a fixed message, a verified grant shows
     * its details, and a failed check either hides the block (empty grant) or shows the failure
     * label.
     */
    public final void renderGrantInfo() {
        final LicenseState licenseState = manager.getLicenseState();
        if (PurchaseGuideActivity.unusableStates.contains(licenseState)) {
            this.showGrantBlock();
            grantInfoText.setText(this.getString(R.string.license_grant_unusable));
            return;
        }
        final LicenseManager licenseManager = manager;
        final LicenseStore store = licenseManager.store;
        final String grant = store.prefs.getString("license_grant", null);
        final String fingerprint = store.getDeviceFingerprint();
        // The stored grant is checked against this device's fingerprint. Any result that is not
        // GrantSuccess is treated as an InvalidLicense below.
        final GrantResult result = licenseManager.licensedVerifier.verify(grant, fingerprint);
        if (result instanceof GrantSuccess) {
            final LicensePayload payload = ((GrantSuccess)result).payload;
            this.showGrantBlock();
            String validity;
            if (payload.isPerpetual()) {
                validity = this.getString(R.string.license_grant_perpetual);
            }
            else {
                final String expireDate = this.formatExpireDate(payload.expiresAt);
                long daysLeft = 0L;
                // The day count is only computed for LICENSED. Other states show 0, and an unknown
                // expiry shows Long.MAX_VALUE. For example, 1.5 days left (129600s) rounds up to
                // 2.
                if (licenseManager.getLicenseState() == LicenseState.LICENSED) {
                    if (licenseManager.isLicenseExpiryUnknown()) {
                        daysLeft = Long.MAX_VALUE;
                    }
                    else {
                        final long secondsLeft = licenseManager.store.prefs.getLong("license_expire_ts", 0L) - licenseManager.timeTracker.currentServerTimeSec();
                        if (secondsLeft > 0L) {
                            daysLeft = (secondsLeft + 86399) / 86400;
                        }
                    }
                }
                validity = this.getString(R.string.license_grant_validity, new Object[] { expireDate, Long.valueOf(daysLeft) });
            }
            final String planKey = payload.planKey;
            String planLine;
            if (planKey != null) {
                final ProductConfig config = this.productConfig;
                PlanConfig planConfig;
                String name;
                // The configured plan name is trimmed first. When it is missing or blank,
                // PlanLabels is looked up by the trimmed, upper-cased key, and failing that the
                // raw key is shown.
                if (config != null && (planConfig = config.planOf(planKey)) != null) {
                    name = planConfig.getName();
                }
                else {
                    name = null;
                }
                String shownName = (name != null) ? StringsKt.trim(name).toString() : null;
                if (shownName == null || shownName.length() == 0) {
                    final String upperKey = StringsKt.trim(planKey).toString().toUpperCase(Locale.ROOT);
                    final String label = (String)((Map)PlanLabels.plans).get(upperKey);
                    shownName = (label != null) ? label : planKey;
                }
                planLine = this.getString(R.string.license_grant_plan, new Object[] { shownName });
            }
            else {
                planLine = null;
            }
            final TextView grantInfoText = this.grantInfoText;
            String holder = payload.holder;
            // Missing holder, machine code and device name each fall back to the placeholder
            // string, so the info template always gets five non-null arguments.
            if (holder == null) {
                holder = this.getString(R.string.license_placeholder);
            }
            final String issuedDate = this.formatExpireDate(payload.issuedAt);
            String machineCode = payload.machineCode;
            if (machineCode == null) {
                machineCode = this.getString(R.string.license_placeholder);
            }
            String deviceName = payload.deviceName;
            if (deviceName == null) {
                deviceName = this.getString(R.string.license_placeholder);
            }
            final String[] lines = { this.getString(R.string.license_grant_info, new Object[] { holder, issuedDate, validity, machineCode, deviceName }), planLine };
            final List<String> shownLines = new ArrayList<String>();
            // The plan line is null when the payload has no plan key. The loop drops it, so the
            // text is then the info line alone; otherwise the two lines are joined with a newline.
            for (int index = 0; index < 2; ++index) {
                final String line = lines[index];
                if (line != null) {
                    shownLines.add(line);
                }
            }
            grantInfoText.setText(CollectionsKt.joinToString(shownLines, "\n", "", "", -1, "...", null));
        }
        else {
            final InvalidLicense invalidLicense = (InvalidLicense)result;
            // An EMPTY status means there is no grant to describe, so the placeholder replaces the
            // block. Every other status shows the block with that status's label.
            if (invalidLicense.status == VerifyStatus.EMPTY) {
                grantBlock.setVisibility(View.GONE);
                grantPlaceholder.setVisibility(View.VISIBLE);
                return;
            }
            this.showGrantBlock();
            grantInfoText.setText(this.getString(R.string.license_grant_invalid, new Object[] { invalidLicense.status.label }));
        }
    }

    public final void renderPlans() {
        // While the payment QR box is visible the method returns at once, leaving the plan rows
        // and the pay block as they are.
        if (payQrBox.getVisibility() == View.VISIBLE) {
            return;
        }
        // The pay block stays hidden while the expiry is unknown, while the grant is invalid and
        // while the plans are not ready, in that order.
        if (manager.isLicenseExpiryUnknown()) {
            payBlock.setVisibility(View.GONE);
            return;
        }
        if (manager.isLicenseGrantInvalid()) {
            payBlock.setVisibility(View.GONE);
            return;
        }
        if (!this.plansReady) {
            payBlock.setVisibility(View.GONE);
            return;
        }
        // Plan source order: the visiblePlans field, then the product config's visible plans, then
        // an empty list.
        List visiblePlans = this.visiblePlans;
        if (visiblePlans == null) {
            final ProductConfig config = this.productConfig;
            visiblePlans = (config != null) ? config.getVisiblePlans() : null;
            if (visiblePlans == null) {
                visiblePlans = CollectionsKt.emptyList();
            }
        }
        if (!visiblePlans.isEmpty()) {
            final String machineCode = manager.getMachineCode();
            if (machineCode != null && machineCode.length() != 0) {
                payBlock.setVisibility(View.VISIBLE);
                // The rows are rebuilt from scratch on every call, so listeners and tags always
                // match the current list.
                payPlanRow.removeAllViews();
                int index = 0;
                final Iterator iterator = visiblePlans.iterator();
                while (iterator.hasNext()) {
                    final Object next = iterator.next();
                    final int nextIndex = index + 1;
                    // The index only goes negative after an int overflow, which this check turns
                    // into an exception.
                    if (index < 0) {
                        throw new ArithmeticException("Index overflow has happened.");
                    }
                    final PlanConfig planConfig = (PlanConfig)next;
                    final LinearLayout planRow = new LinearLayout(this);
                    planRow.setOrientation(LinearLayout.HORIZONTAL);
                    planRow.setGravity(16);
                    planRow.setBackgroundResource(R.drawable.purchase_plan_row);
                    planRow.setPadding(this.dpToPx(24), this.dpToPx(23), this.dpToPx(24), this.dpToPx(23));
                    planRow.setMinimumHeight(this.dpToPx(92));
                    planRow.setClickable(true);
                    planRow.setFocusable(true);
                    // The plan key stored as the tag is what highlightSelectedPlan and the
                    // selection check compare against.
                    planRow.setTag(planConfig.getKey());
                    planRow.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                    final int screenWidthDp = this.getResources().getConfiguration().screenWidthDp;
                    // Under 900dp the name and price take weights 4 and 6, otherwise 6 and 4. The
                    // duration label is added only on wider screens.
                    final boolean narrow = screenWidthDp < 900;
                    final String promotionName = planConfig.getPromotionName();
                    final String promotion = StringsKt.trim((promotionName != null) ? promotionName : "").toString();
                    // The badge needs both a discount flag and a promotion name that is not blank
                    // after trimming.
                    if (planConfig.getHasDiscount() && promotion.length() > 0) {
                        final TextView promoBadge = makeLabel(this, promotion, 12.0f, android.R.color.white, true, 17);
                        promoBadge.setBackgroundResource(R.drawable.purchase_discount_tag);
                        promoBadge.setPadding(this.dpToPx(7), this.dpToPx(3), this.dpToPx(7), this.dpToPx(3));
                        final LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
                        badgeParams.setMarginEnd(this.dpToPx(10));
                        planRow.addView(promoBadge, badgeParams);
                    }
                    final TextView nameLabel = makeLabel(this, planConfig.getName(), 25.0f, R.color.license_text_primary, true, 8388611);
                    nameLabel.setSingleLine(true);
                    final LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, -2, narrow ? 4.0f : 6.0f);
                    nameParams.setMarginEnd(this.dpToPx(12));
                    planRow.addView(nameLabel, nameParams);
                    final LinearLayout priceRow = new LinearLayout(this);
                    priceRow.setOrientation(LinearLayout.HORIZONTAL);
                    priceRow.setGravity(8388693);
                    if (planConfig.getHasDiscount()) {
                        // A discounted plan shows its price in the alert colour followed by the
                        // struck-through original. A missing original price falls back to the
                        // current price.
                        final TextView priceLabel = makeLabel(this, StringFormatter.concat("¥", formatPrice(planConfig.getPrice())), narrow ? 24.0f : 28.0f, R.color.license_alert, true, 8388613);
                        priceRow.addView(priceLabel);
                        final Double originalPrice = planConfig.getOriginalPrice();
                        final TextView originalPriceLabel = makeLabel(this, StringFormatter.concat("¥", formatPrice((originalPrice != null) ? originalPrice.doubleValue() : planConfig.getPrice())), 13.0f, R.color.license_text_secondary, false, 8388613);
                        // The strike-through flag is ORed in so the other paint flags remain.
                        originalPriceLabel.setPaintFlags(originalPriceLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        final LinearLayout.LayoutParams originalPriceParams = new LinearLayout.LayoutParams(-2, -2);
                        originalPriceParams.setMarginStart(this.dpToPx(6));
                        priceRow.addView(originalPriceLabel, originalPriceParams);
                    }
                    else {
                        final TextView priceLabel = makeLabel(this, StringFormatter.concat("¥", formatPrice(planConfig.getPrice())), narrow ? 24.0f : 25.0f, R.color.license_ok, true, 8388613);
                        priceRow.addView(priceLabel);
                    }
                    if (!narrow) {
                        final TextView durationLabel = makeLabel(this, planConfig.isPerpetual() ? "永久有效" : (planConfig.getDays() + " 天"), 13.0f, R.color.license_text_secondary, false, 8388613);
                        final LinearLayout.LayoutParams durationParams = new LinearLayout.LayoutParams(-2, -2);
                        durationParams.setMarginStart(this.dpToPx(8));
                        priceRow.addView(durationLabel, durationParams);
                    }
                    final LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(0, -2, narrow ? 6.0f : 4.0f);
                    planRow.addView(priceRow, priceParams);
                    planRow.setOnClickListener(new ActionClickListener(this, planConfig, 0));
                    // The row was given LinearLayout params above, so the cast succeeds. Every row
                    // except the last gets a 10dp bottom margin: with three plans, indexes 0 and 1
                    // get 10dp and index 2 gets 0.
                    final ViewGroup.LayoutParams rowParams = planRow.getLayoutParams();
                    final LinearLayout.LayoutParams linearParams = (rowParams instanceof LinearLayout.LayoutParams) ? ((LinearLayout.LayoutParams)rowParams) : null;
                    if (linearParams != null) {
                        int bottomMargin;
                        if (index == visiblePlans.size() - 1) {
                            bottomMargin = 0;
                        }
                        else {
                            bottomMargin = this.dpToPx(10);
                        }
                        linearParams.bottomMargin = bottomMargin;
                    }
                    // addView without params keeps the margins just set on the row's own params.
                    payPlanRow.addView(planRow);
                    index = nextIndex;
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
                // Queued on the row's message queue, so it runs after this rebuild returns, not
                // inside it.
                payPlanRow.post(new PurchaseRunnable(this, 1));
                return;
            }
        }
        // Reached when the plan list is empty or the machine code is missing or empty.
        payBlock.setVisibility(View.GONE);
    }

    /** 不包装地重新抛出受检异常。 */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged and
        // the method never returns. The RuntimeException return type lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }
}
