/*
 * Receives ResultWrapper results as a Kotlin Function1 and updates the promo QR screen, picking
 * the branch by the mode given at construction. Mode 0 reports the referral bind outcome in the
 * status line and a toast. Mode 1 re-posts the wrapper to the UI thread inside a DispatchTask.
 * Every other mode applies a loaded PromoLink: it stores it on the activity, fills the note, code,
 * URL and APK-status labels, and renders the QR SVG in a WebView. Modes 0 and 2 change views
 * directly, so they must run on the main thread.
 */
package app.toolbox.install;

import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldanex.provider.PromoQrActivity;
import com.seldanex.provider.R;

import app.crypto.PromoLink;
import app.result.Failure;
import app.result.ResultWrapper;
import app.tasks.DispatchTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class PromoBindCallback implements Function1 {

    public final int mode;
    public final PromoQrActivity activity;

    public PromoBindCallback(PromoQrActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        PromoQrActivity activity = this.activity;
        int mode = this.mode;
        ResultWrapper resultWrapper = (ResultWrapper) obj;
        switch (mode) {
            case 0:
                // The value field holds either the value or a Failure. The value branch and the
                // error branch are checked separately.
                Object bindValue = resultWrapper.value;
                if (!(bindValue instanceof Failure)) {
                    // A success value is cast to Boolean. true shows the bound text, and false
                    // shows the not-bound text in both the status line and the toast.
                    boolean bound = ((Boolean) bindValue).booleanValue();
                    TextView statusText = activity.statusText;
                    if (statusText == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("statusText");
                        throw null;
                    }
                    statusText.setText(bound ? "\u7ED1\u5B9A\u6210\u529F" : "\u672A\u7ED1\u5B9A\uFF08\u53EF\u80FD\u5DF2\u7ED1\u5B9A\u8FC7\u63A8\u8350\u4EBA\uFF0C\u6216\u63A8\u8350\u7801\u65E0\u6548\uFF09");
                    Toast.makeText(activity, bound ? "\u7ED1\u5B9A\u6210\u529F" : "\u672A\u7ED1\u5B9A\uFF1A\u53EF\u80FD\u5DF2\u7ED1\u5B9A\u8FC7\u63A8\u8350\u4EBA\u6216\u63A8\u8350\u7801\u65E0\u6548", Toast.LENGTH_SHORT).show();
                }
                // When exceptionOf yields a Throwable, its message is appended to the failure
                // prefix in both places. A null message appears as the text "null" through string
                // concatenation.
                Throwable bindError = ResultWrapper.exceptionOf(bindValue);
                if (bindError != null) {
                    TextView statusText = activity.statusText;
                    if (statusText == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("statusText");
                        throw null;
                    }
                    statusText.setText("\u7ED1\u5B9A\u5931\u8D25\uFF1A" + bindError.getMessage());
                    Toast.makeText(activity, "\u7ED1\u5B9A\u5931\u8D25\uFF1A" + bindError.getMessage(), Toast.LENGTH_SHORT).show();
                }
                return Unit.INSTANCE;
            case 1:
                // No view work happens here. The wrapper goes to the UI thread as DispatchTask
                // action 9 together with the activity.
                activity.runOnUiThread(new DispatchTask(resultWrapper, 9, activity));
                return Unit.INSTANCE;
            default:
                Object loadValue = resultWrapper.value;
                if (!(loadValue instanceof Failure)) {
                    PromoLink promoLink = (PromoLink) loadValue;
                    // promoLink is stored before any view access, so the share action can use the
                    // link even if a later step throws.
                    activity.promoLink = promoLink;
                    TextView qrLabel = activity.qrLabel;
                    if (qrLabel == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("promoNote");
                        throw null;
                    }
                    // A note that is blank after trimming is replaced with the promo_note_default
                    // string resource.
                    String note = StringsKt.trim(promoLink.promoNote).toString();
                    if (note.length() <= 0) {
                        note = null;
                    }
                    if (note == null) {
                        note = activity.getString(R.string.promo_note_default);
                        Intrinsics.checkNotNullExpressionValue(note, "getString(...)");
                    }
                    qrLabel.setText(note);
                    TextView qrUrlText = activity.qrUrlText;
                    if (qrUrlText == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("refText");
                        throw null;
                    }
                    // The label is the fixed prefix followed by refCode, so "AB12" is shown right
                    // after the prefix.
                    qrUrlText.setText("推荐码：".concat(promoLink.refCode));
                    TextView qrTipText = activity.qrTipText;
                    if (qrTipText == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("urlText");
                        throw null;
                    }
                    qrTipText.setText(promoLink.landingUrl);
                    TextView statusText = activity.statusText;
                    if (statusText == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("statusText");
                        throw null;
                    }
                    // apkReady picks between a ready message and a warning that people scanning
                    // the code will only reach the landing page.
                    statusText.setText(promoLink.apkReady ? "安装包已就绪，扫码即可下载" : "⚠ 服务器尚未放置源端 APK，别人扫码只能看到落地页，无法下载");
                    String qrSvg = promoLink.qrSvg;
                    // When the SVG is blank, a text hint replaces the QR. Otherwise the
                    // hint is hidden and the SVG is shown in the WebView.
                    if (StringsKt.isBlank(qrSvg)) {
                        TextView qrHint = activity.qrHint;
                        if (qrHint == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("qrHint");
                            throw null;
                        }
                        qrHint.setText("二维码不可用\n请直接使用下方链接分享");
                    } else {
                        TextView qrHint = activity.qrHint;
                        if (qrHint == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("qrHint");
                            throw null;
                        }
                        qrHint.setVisibility(View.GONE);
                        // The SVG is wrapped in a page with zero margin, a white background and
                        // flex centring, so the QR sits in the middle of the WebView.
                        String html = "<html><body style='margin:0;padding:0;background:#fff;display:flex;justify-content:center;align-items:center;height:100%'>" + qrSvg + "</body></html>";
                        WebView webView = activity.qrWeb;
                        if (webView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("qrWeb");
                            throw null;
                        }
                        // The page is UTF-8 encoded and then Base64 encoded (flag 1 is
                        // Base64.NO_PADDING). Loading it with the "base64" encoding keeps
                        // characters such as '#' in "#fff" from being read as URL syntax.
                        byte[] bytes = html.getBytes(Charsets.UTF_8);
                        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                        webView.loadData(Base64.encodeToString(bytes, 1), "text/html; charset=utf-8", "base64");
                    }
                }
                // On a load failure the QR hint shows a failure text and the status line shows the
                // error message. Labels filled by an earlier successful load keep their old text.
                Throwable loadError = ResultWrapper.exceptionOf(loadValue);
                if (loadError != null) {
                    TextView qrHint = activity.qrHint;
                    if (qrHint == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("qrHint");
                        throw null;
                    }
                    qrHint.setText("加载失败");
                    TextView statusText = activity.statusText;
                    if (statusText == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("statusText");
                        throw null;
                    }
                    statusText.setText("错误：" + loadError.getMessage());
                }
                return Unit.INSTANCE;
        }
    }
}
