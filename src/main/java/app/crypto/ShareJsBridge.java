/*
 * JavaScript bridge exposing SharerApi to a WebView page. getAuth and sign return JSON strings
 * built from a ShareAuth or ShareSig, with "{}" as the empty reply, and onAuthResult lets the page
 * report its auth outcome so the host callback runs when it fails. Only the @JavascriptInterface
 * methods are callable from page script.
 */
package app.crypto;

import android.util.Log;
import android.webkit.JavascriptInterface;

import app.functions.ActivityFunction;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShareJsBridge {

    public final SharerApi sharer;
    public final ActivityFunction authListener;

    public ShareJsBridge(SharerApi sharer, ActivityFunction authListener) {
        this.sharer = sharer;
        this.authListener = authListener;
    }

    /** 取会话：{mc, token}。 */
    @JavascriptInterface
    public String getAuth() throws JSONException {
        ShareAuth session = sharer.createSession();
        // A null session becomes "{}", so the page still receives valid JSON, just without mc or
        // token keys.
        if (session == null) return "{}";
        return new JSONObject().put("mc", session.mc).put("token", session.token).toString();
    }

    /** 返回 {nonce, ts, sig}。 */
    @JavascriptInterface
    public String sign(String method, String path, String body) {
        try {
            ShareSig signature = sharer.sign(method, path, body);
            return new JSONObject().put("nonce", signature.nonce).put("ts", signature.ts).put("sig", signature.sig).toString();
        } catch (Exception e) {
            Log.w("GallaRelShare", "共享端签名失败：" + e.getMessage(), e);
            return "{}";
        }
    }

    /** JS 鉴权结果回传，原生层仅在 fail/noauth 时回调。 */
    @JavascriptInterface
    public void onAuthResult(String result, String detail) {
        // Unknown result strings do nothing and detail is never read; a null result makes this
        // string switch throw NullPointerException.
        switch (result) {
            case "ok":   break;
            case "fail":
            case "noauth":
                // 鉴权失败时通知宿主
                authListener.invoke();
                break;
        }
    }
}
