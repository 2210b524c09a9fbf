/*
 * Shows an in-app installation guide in a WebView and wires the guide's scan-QR button. The page
 * comes from extra_url when that extra is set, otherwise from the built-in guide address. Back
 * presses walk the page history before leaving the activity.
 */
package com.seldanex.provider;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.base.ActivityHost;

/**
 * App 内置 WebView 装机引导页。
 *
 * 默认加载引导页地址，可由 extra_url 指定其他地址。
 */
public final class InstallGuideActivity extends ActivityHost {

    public WebView webView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_guide);

        webView = findViewById(R.id.guideWebView);
        findViewById(R.id.btnGuideScanQr).setOnClickListener(new ButtonClickListener(4, this));

        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage let the guide's scripts and local storage work; overview mode
        // with a wide viewport fits the page to the screen width.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra("extra_url");
        webView.loadUrl(url != null ? url : "https://www.guide-site.example/guide/install.html");
    }

    @Override
    public final void onBackPressed() {
        // Only when there is no earlier page does back close the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
