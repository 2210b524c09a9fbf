/*
 * Handles taps on the promo QR screen, picking the branch by an action id: 0 closes the screen, 1
 * refreshes the QR, 2 shares the promo link, and any other id submits a referral code. The bind
 * request is queued on the SharerApi executor as an ApiRequest, and its result reaches
 * PromoBindCallback mode 0 through a TaskHandler. Every throwable raised inside onClick is
 * rethrown unchanged.
 */
package app.toolbox.install;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.seldanex.provider.PromoQrActivity;

import app.crypto.PromoLink;
import app.crypto.SharerApi;
import app.media.TaskHandler;
import license.ApiRequest;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class PromoActionListener implements View.OnClickListener {

    public final int actionId;
    public final PromoQrActivity activity;

    public PromoActionListener(PromoQrActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        try {
            PromoQrActivity activity = this.activity;
            switch (actionId) {
                case 0:
                    activity.finish();
                    return;
                case 1:
                    // 刷新 also retries a registration that failed.
                    activity.registrationAttempted = false;
                    activity.refreshPromoQr();
                    return;
                case 2:
                    PromoLink promoLink = activity.promoLink;
                    String landingUrl = promoLink != null ? promoLink.landingUrl : null;
                    // Sharing needs a landing URL. When promoLink is null or its URL is empty,
                    // only a toast is shown and nothing is sent.
                    if (landingUrl == null || landingUrl.length() == 0) {
                        Toast.makeText(activity, "\u8FD8\u6CA1\u62FF\u5230\u63A8\u5E7F\u94FE\u63A5\uFF0C\u8BF7\u5148\u5237\u65B0", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    PromoLink promoLink2 = activity.promoLink;
                    // A server-supplied shareText that is non-empty after trimming is used as is.
                    // Otherwise a built-in pitch ending with the landing URL is assembled.
                    String shareText = promoLink2 != null ? StringsKt.trim(promoLink2.shareText).toString() : null;
                    if (shareText == null || shareText.length() == 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("车机没信号，也能照样跑导航。\n");
                        sb.append("星随让手机当卫星、车机干活：不用换车机、不用拆中控、不用 U 盘，手机定位实时共享给车机，高德悬浮版照常用。\n");
                        sb.append("免费试用 7 天，先装了再说：\n");
                        sb.append(landingUrl);
                        shareText = sb.toString();
                        Intrinsics.checkNotNullExpressionValue(shareText, "toString(...)");
                    }
                    // An ACTION_SEND intent with text/plain and EXTRA_TEXT, wrapped in a chooser
                    // so the user picks the target app each time.
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    activity.startActivity(Intent.createChooser(intent, "\u5206\u4EAB\u63A8\u5E7F\u94FE\u63A5"));
                    return;
                default:
                    EditText editText = activity.inputField;
                    if (editText == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("refInput");
                        throw null;
                    }
                    // The code is trimmed and upper-cased with Locale.ROOT, so " ab12 " becomes
                    // "AB12" whatever the device language. An empty result shows a toast and sends
                    // nothing.
                    String refCode = StringsKt.trim(editText.getText().toString()).toString().toUpperCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(refCode, "toUpperCase(...)");
                    if (refCode.length() == 0) {
                        Toast.makeText(activity, "\u8BF7\u8F93\u5165\u63A8\u8350\u4EBA\u63A8\u8350\u7801", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    TextView textView = activity.statusText;
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("statusText");
                        throw null;
                    }
                    // The status is set to an in-progress text before the request is queued.
                    // PromoBindCallback mode 0 later replaces it with the outcome.
                    textView.setText("\u7ED1\u5B9A\u4E2D\u2026");
                    SharerApi sharerApi = activity.sharer;
                    if (sharerApi == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("sharer");
                        throw null;
                    }
                    PromoBindCallback callback = new PromoBindCallback(activity, 0);
                    // The body is a JSON object with the single key ref_code, for example
                    // {"ref_code":"AB12"}. JSONObject.put can throw the checked JSONException,
                    // which the outer catch rethrows.
                    String body = new JSONObject().put("ref_code", refCode).toString();
                    Intrinsics.checkNotNullExpressionValue(body, "toString(...)");
                    // The POST to /v1/operator/promo-bind runs on the sharer's executor rather
                    // than on the tapping thread. Its result is wrapped by a TaskHandler around
                    // the mode-0 callback.
                    sharerApi.executor.execute(new ApiRequest(sharerApi, "/v1/operator/promo-bind", body, new TaskHandler(10, callback), 1));
                    return;
            }
        } catch (Throwable throwable) {
            // sneakyThrow never returns, so this throw statement only lets the catch block end
            // without a value while the original throwable propagates.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions (e.g. from JSONObject.put) without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
