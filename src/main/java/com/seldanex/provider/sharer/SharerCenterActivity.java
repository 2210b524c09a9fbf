/*
 * Shows the backend's sharer center page in a WebView, whose script signs in as this phone's
 * sharer through a bridge registered under the name SharerBridge. onCreate loads the page at once
 * when the phone is already registered; otherwise it first registers with the device model and
 * fingerprint id, and TaskHandler receives the result. When the page reports a failed sign-in,
 * onAuthFailed clears the stored token and hands DispatchTask 14 either Unit on the first failure
 * or a Failure on a later one.
 */
package com.seldanex.provider.sharer;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import app.base.ActivityHost;
import app.crypto.ShareJsBridge;
import app.crypto.SharerApi;
import app.functions.ActivityFunction;
import app.gallarel.net.NetShareUtils;
import app.license.BaseUrlConfig;
import app.media.TaskHandler;
import app.result.ResultWrapper;
import app.tasks.DispatchTask;

import com.seldanex.provider.ButtonClickListener;
import com.seldanex.provider.R;

import fingerprint.DeviceFingerprint;

import kotlin.Unit;

/**
 * 共享端中心：服务端的 H5 页面，经 ShareJsBridge（页面里的 SharerBridge）以本机共享端身份登录。
 * 本机未注册时先注册，结果经 TaskHandler 默认分支与 DispatchTask 14 回到 UI 线程。
 */
public final class SharerCenterActivity extends ActivityHost {

    public WebView webView;
    public TextView statusText;
    public SharerApi sharer;
    /** The page's sign-in failed once and was tried again with a new session. */
    public boolean authRetried;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharer_center);

        webView = (WebView) findViewById(R.id.centerWebView);
        statusText = (TextView) findViewById(R.id.statusText);
        ((Button) findViewById(R.id.btnBack)).setOnClickListener(new ButtonClickListener(0, this));

        sharer = new SharerApi(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The bridge is added before any page loads so the page can call it on its first load.
        webView.addJavascriptInterface(new ShareJsBridge(sharer, new ActivityFunction(2, this)), "SharerBridge");

        if (sharer.isRegistered()) {
            loadCenter();
            return;
        }
        statusText.setText("正在注册共享端身份…");
        String model = Build.MODEL != null ? Build.MODEL : "unknown";
        sharer.register(model, DeviceFingerprint.getDeviceId(this), new TaskHandler(0, this));
    }

    public final void loadCenter() {
        statusText.setText("");
        webView.loadUrl(BaseUrlConfig.getBaseUrl() + "/sharer/center");
    }

    /** The page's sign-in failed (called on the bridge's thread): drop the session and load the page once more. */
    public final void onAuthFailed() {
        // Removing the token and its expiry makes the next sign-in start a new session.
        sharer.store.prefs.edit().remove("token").remove("token_exp").apply();
        // The first failure passes Unit so the page gets another try; every later one passes a
        // Failure carrying the message.
        Object result = authRetried ? NetShareUtils.toFailure(new Exception("登录校验未通过，请稍后重试")) : Unit.INSTANCE;
        authRetried = true;
        runOnUiThread(new DispatchTask(new ResultWrapper(result), 14, this));
    }

    @Override
    public final void onBackPressed() {
        // Back walks the page's own history first and leaves the screen only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
