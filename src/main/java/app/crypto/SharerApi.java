package app.crypto;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.license.BaseUrlConfig;
import app.license.LicenseResultHandler;
import app.license.LicenseStore;

import kotlin.jvm.functions.Function1;

import license.ApiRequest;
import license.ErrorResultTask;
import license.LicenseClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 共享端身份：注册（机器码 mc 与设备密钥，经 KeystoreCipher 加密存于 gallarel_sharer_creds），
 * 用设备密钥签名的请求（X-Sharer-Mc/Ts/Nonce/Sig），以及共享端中心页面用的会话 token。
 */
public final class SharerApi {
    public static final String REGISTER_PATH = "/v1/sharer/register";
    public static final String SESSION_PATH = "/v1/sharer/session";

    private static final SecureRandom RANDOM = new SecureRandom();

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final LicenseClient client = new LicenseClient();
    public final LicenseStore store;

    public SharerApi(Context context) {
        this.store = new LicenseStore(context, 1);
    }

    public boolean isRegistered() {
        return store.getMachineCode() != null && store.getSecret() != null;
    }

    /** 注册为共享端；LicenseResultHandler kind 6 保存凭据，并把 ShareRegisterResult 交给 callback（主线程）。 */
    public void register(String model, String deviceId, Function1 callback) {
        Map<String, String> fields = new HashMap<>();
        fields.put("device_id", deviceId);
        fields.put("device_model", model);
        String body = new JSONObject(fields).toString();
        client.executor.execute(new ApiRequest(client, REGISTER_PATH, new LicenseResultHandler(callback, 6, this), body));
    }

    /**
     * 会话 {mc, token}：缓存的 token 未过期时直接用，否则向服务端换新的（阻塞，勿在主线程调用）。
     * 未注册或服务端拒绝时返回 null。
     */
    public synchronized ShareAuth createSession() {
        String mc = store.getMachineCode();
        if (mc == null || store.getSecret() == null) return null;
        String token = store.prefs.getString("token", null);
        // A token within a minute of its expiry is renewed rather than handed out.
        if (token != null && store.prefs.getLong("token_exp", 0L) > System.currentTimeMillis() / 1000 + 60) {
            return new ShareAuth(mc, token);
        }
        try {
            HttpURLConnection conn = open("POST", SESSION_PATH, "{}");
            int code = conn.getResponseCode();
            JSONObject json = readJson(conn, code);
            token = json != null ? json.optString("token", "") : "";
            if (code / 100 != 2 || token.isEmpty()) return null;
            store.prefs.edit().putString("token", token).putLong("token_exp", json.optLong("token_exp", 0L)).apply();
            return new ShareAuth(mc, token);
        } catch (Exception e) {
            return null;
        }
    }

    /** HMAC-SHA256(设备密钥, method\npath\nts\nnonce\nsha256hex(body))，十六进制。 */
    public ShareSig sign(String method, String path, String body) throws Exception {
        String secret = store.getSecret();
        if (secret == null) throw new IllegalStateException("NOT_REGISTERED");
        byte[] random = new byte[16];
        RANDOM.nextBytes(random);
        String nonce = hex(random);
        int ts = (int) (System.currentTimeMillis() / 1000);
        byte[] bodyHash = MessageDigest.getInstance("SHA-256").digest((body != null ? body : "").getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String text = method + "\n" + path + "\n" + ts + "\n" + nonce + "\n" + hex(bodyHash);
        return new ShareSig(nonce, ts, hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))));
    }

    /** 发出一个签名请求（body 为 null 时不带请求体）。 */
    public HttpURLConnection open(String method, String path, String body) throws Exception {
        ShareSig sig = sign(method, path, body);
        HttpURLConnection conn = (HttpURLConnection) new URL(BaseUrlConfig.getBaseUrl() + path).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        conn.setRequestMethod(method);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("X-Sharer-Mc", store.getMachineCode());
        conn.setRequestProperty("X-Sharer-Ts", String.valueOf(sig.ts));
        conn.setRequestProperty("X-Sharer-Nonce", sig.nonce);
        conn.setRequestProperty("X-Sharer-Sig", sig.sig);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return conn;
    }

    /**
     * 在调用线程上发出签名请求，结果投递到主线程：2xx 的 JSON 对象交给 ResultDispatcher，
     * 其余交给 PurchaseStatusPoller（errorMessage），异常交给 ErrorResultTask。kind 0 为 GET，1 为 POST。
     */
    public void call(String method, String path, String body, Function1 callback, int kind) {
        try {
            HttpURLConnection conn = open(method, path, body);
            int code = conn.getResponseCode();
            JSONObject json = readJson(conn, code);
            if (code / 100 == 2 && json != null) {
                mainHandler.post(new ResultDispatcher(callback, json, kind));
            } else {
                mainHandler.post(new PurchaseStatusPoller(callback, this, json, code, kind));
            }
        } catch (Exception e) {
            mainHandler.post(new ErrorResultTask(callback, e, kind == 0 ? 3 : 2));
        }
    }

    /** 服务端错误文本：detail，其次 error、message，都没有时为 HTTP_<code>。 */
    public static String errorMessage(JSONObject json, int httpCode) {
        if (json != null) {
            for (String key : new String[] {"detail", "error", "message"}) {
                String text = json.optString(key, "");
                if (!text.isEmpty() && !"null".equals(text)) return text;
            }
        }
        return "HTTP_" + httpCode;
    }

    /** The answer's JSON object, or null when the body is none. */
    private static JSONObject readJson(HttpURLConnection conn, int code) {
        try (InputStream in = code / 100 == 2 ? conn.getInputStream() : conn.getErrorStream()) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            conn.disconnect();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
