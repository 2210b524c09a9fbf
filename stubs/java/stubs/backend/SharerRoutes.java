/*
 * Stand-in for the app's backend: the sharer endpoints (see Backend.java). Registered sharers are kept in
 * <dataDir>/sharers.json (machine code -> device, secret, referral binding); sessions and used nonces in memory.
 * Signed requests carry X-Sharer-Mc/-Ts/-Nonce/-Sig: hex HMAC-SHA256 with the device secret over
 * method\npath\nts\nnonce\nsha256hex(body), as app.crypto.SharerApi makes them.
 */
package stubs.backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class SharerRoutes {
    private static final long SESSION_SECONDS = 1800;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Backend backend;
    private final File file;
    private final JSONObject sharers;
    /** token -> {mc, exp} */
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();

    private SharerRoutes(Backend backend) throws Exception {
        this.backend = backend;
        this.file = new File(backend.dataDir, "sharers.json");
        this.sharers = file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
    }

    static void register(Backend backend) {
        SharerRoutes r;
        try {
            r = new SharerRoutes(backend);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        backend.route("POST", "/v1/sharer/register", r::register);
        backend.route("POST", "/v1/sharer/session", request -> r.signed(request, mc -> r.session(mc)));
        backend.route("GET", "/v1/operator/promo-link", request -> r.signed(request, mc -> r.promoLink(request, mc)));
        backend.route("POST", "/v1/operator/promo-bind", request -> r.signed(request, mc -> r.bind(request, mc)));
        backend.route("POST", "/v1/operator/privacy/withdraw-consent", request -> r.signed(request, mc -> r.withdraw(request, mc)));
        backend.route("GET", "/v1/sharer/center/profile", r::profile);
        backend.route("GET", "/sharer/center", request -> Backend.Reply.text(200, "text/html; charset=utf-8", CENTER_PAGE));
        backend.route("GET", "/promo", r::landing);
    }

    private interface SignedRoute {
        Backend.Reply handle(String mc) throws Exception;
    }

    /** The machine code is that of the device id; a device registering again gets its identity back. */
    private synchronized Backend.Reply register(Backend.Request request) throws Exception {
        JSONObject body = request.json();
        String deviceId = body.optString("device_id", "");
        if (deviceId.isEmpty()) {
            return error(400, "DEVICE_ID_REQUIRED");
        }
        String mc = "S" + sha256(deviceId).substring(0, 10).toUpperCase();
        JSONObject sharer = sharers.optJSONObject(mc);
        boolean already = sharer != null;
        if (!already) {
            sharer = new JSONObject().put("device_id", deviceId).put("secret", randomHex(32))
                    .put("ref_code", sha256("ref|" + mc).substring(0, 6).toUpperCase())
                    .put("registered_at", System.currentTimeMillis() / 1000);
            sharers.put(mc, sharer);
        }
        sharer.put("device_model", body.optString("device_model", ""));
        save();
        return Backend.Reply.json(200, new JSONObject().put("machine_code", mc)
                .put("device_secret", sharer.getString("secret")).put("already_registered", already));
    }

    /** Checks the request's signature (known sharer, time within 5 minutes, nonce not seen, HMAC) first. */
    private Backend.Reply signed(Backend.Request request, SignedRoute route) throws Exception {
        String mc = request.header("X-Sharer-Mc");
        JSONObject sharer;
        synchronized (this) {
            sharer = mc == null ? null : sharers.optJSONObject(mc);
        }
        if (sharer == null) {
            return error(401, "UNKNOWN_SHARER");
        }
        String ts = String.valueOf(request.header("X-Sharer-Ts"));
        String nonce = String.valueOf(request.header("X-Sharer-Nonce"));
        long skew;
        try {
            skew = Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(ts));
        } catch (NumberFormatException e) {
            return error(401, "BAD_SIGNATURE");
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(sharer.getString("secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String text = request.method + "\n" + request.path + "\n" + ts + "\n" + nonce + "\n" + sha256(request.body);
        String expected = hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        if (skew > 300 || !expected.equals(request.header("X-Sharer-Sig"))) {
            return error(401, "BAD_SIGNATURE");
        }
        if (!nonces.add(nonce)) {
            return error(401, "REPLAY_DETECTED");
        }
        return route.handle(mc);
    }

    private Backend.Reply session(String mc) throws Exception {
        String token = randomHex(24);
        long exp = System.currentTimeMillis() / 1000 + SESSION_SECONDS;
        sessions.put(token, new JSONObject().put("mc", mc).put("exp", exp));
        return Backend.Reply.json(200, new JSONObject().put("token", token).put("token_exp", exp));
    }

    private Backend.Reply promoLink(Backend.Request request, String mc) throws Exception {
        String refCode;
        synchronized (this) {
            refCode = sharers.getJSONObject(mc).getString("ref_code");
        }
        String base = base(request);
        String landing = base + "/promo?ref=" + refCode;
        return Backend.Reply.json(200, new JSONObject()
                .put("operator_id", mc)
                .put("ref_code", refCode)
                .put("landing_url", landing)
                .put("download_url", base + "/v1/app/download?channel=provider")
                .put("qr_svg", qrSvg(landing))
                .put("apk_ready", apk().isFile())
                .put("share_text", "手机定位共享给车机，车机没信号也能照常导航。装好后填我的推荐码 " + refCode + "：\n" + landing)
                .put("promo_note", ""));
    }

    /** Binds the caller to the sharer whose referral code it sends; a sharer is bound once. */
    private synchronized Backend.Reply bind(Backend.Request request, String mc) throws Exception {
        String code = request.json().optString("ref_code", "").trim().toUpperCase();
        if (code.isEmpty()) {
            return error(400, "REF_CODE_REQUIRED");
        }
        String referrer = null;
        for (Iterator<String> it = sharers.keys(); it.hasNext(); ) {
            String key = it.next();
            if (code.equals(sharers.getJSONObject(key).optString("ref_code"))) {
                referrer = key;
            }
        }
        if (referrer == null) {
            return error(404, "REF_CODE_NOT_FOUND");
        }
        if (referrer.equals(mc)) {
            return error(400, "SELF_REFERRAL");
        }
        JSONObject sharer = sharers.getJSONObject(mc);
        if (sharer.has("bound_to")) {
            return Backend.Reply.json(200, new JSONObject().put("bound", false));
        }
        sharer.put("bound_to", referrer);
        save();
        return Backend.Reply.json(200, new JSONObject().put("bound", true));
    }

    /** Forgets the device data and the sessions of the sharer; its identity stays. */
    private synchronized Backend.Reply withdraw(Backend.Request request, String mc) throws Exception {
        JSONObject body = request.json();
        JSONObject sharer = sharers.getJSONObject(mc);
        boolean hadDevice = sharer.remove("device_model") != null;
        int dropped = 0;
        for (Iterator<JSONObject> it = sessions.values().iterator(); it.hasNext(); ) {
            if (mc.equals(it.next().optString("mc"))) {
                it.remove();
                dropped++;
            }
        }
        sharer.put("consent_withdrawn_at", System.currentTimeMillis() / 1000);
        save();
        return Backend.Reply.json(200, new JSONObject().put("cleared", new JSONObject()
                .put("scope", body.optString("scope")).put("version", body.optString("version"))
                .put("device_model", hadDevice).put("sessions", dropped)));
    }

    /** The centre page's data, for a live session token. */
    private Backend.Reply profile(Backend.Request request) throws Exception {
        String auth = String.valueOf(request.header("Authorization"));
        JSONObject session = auth.startsWith("Bearer ") ? sessions.get(auth.substring(7)) : null;
        if (session == null || !session.getString("mc").equals(request.header("X-Sharer-Mc"))) {
            return error(401, "NO_SESSION");
        }
        if (session.getLong("exp") <= System.currentTimeMillis() / 1000) {
            return error(401, "SESSION_EXPIRED");
        }
        String mc = session.getString("mc");
        synchronized (this) {
            JSONObject sharer = sharers.getJSONObject(mc);
            int referrals = 0;
            for (Iterator<String> it = sharers.keys(); it.hasNext(); ) {
                if (mc.equals(sharers.getJSONObject(it.next()).optString("bound_to"))) {
                    referrals++;
                }
            }
            return Backend.Reply.json(200, new JSONObject().put("machine_code", mc)
                    .put("ref_code", sharer.getString("ref_code"))
                    .put("device_model", sharer.optString("device_model", ""))
                    .put("registered_at", sharer.getLong("registered_at"))
                    .put("bound", sharer.has("bound_to"))
                    .put("referrals", referrals));
        }
    }

    private Backend.Reply landing(Backend.Request request) {
        String ref = request.query.getOrDefault("ref", "").replaceAll("[^A-Za-z0-9]", "");
        String download = apk().isFile()
                ? "<a href='/v1/app/download?channel=provider'>下载安装包</a>"
                : "安装包尚未就绪";
        return Backend.Reply.text(200, "text/html; charset=utf-8", "<!doctype html><html><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'><title>星随 源端</title></head>"
                + "<body style='font-family:sans-serif;padding:16px'><h3>星随 源端</h3><p>手机定位共享给车机。</p>"
                + "<p>" + download + "</p><p>推荐码：" + ref + "</p></body></html>");
    }

    private File apk() {
        return new File(backend.dataDir, "apps/provider/app.apk");
    }

    private String base(Backend.Request request) {
        String host = request.header("Host");
        return host != null && !host.isEmpty() ? "http://" + host : backend.baseUrl();
    }

    private synchronized void save() throws Exception {
        Files.write(file.toPath(), sharers.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    private static String qrSvg(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        StringBuilder svg = new StringBuilder("<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 ")
                .append(m.getWidth()).append(' ').append(m.getHeight())
                .append("' width='100%' height='100%' shape-rendering='crispEdges'><path d='");
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    svg.append('M').append(x).append(' ').append(y).append("h1v1h-1z");
                }
            }
        }
        return svg.append("'/></svg>").toString();
    }

    private static Backend.Reply error(int status, String detail) throws Exception {
        return Backend.Reply.json(status, new JSONObject().put("detail", detail));
    }

    private static String sha256(String text) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The sharer centre: signs in through the app's bridge (SharerBridge.getAuth) and shows the sharer's data. */
    private static final String CENTER_PAGE = """
            <!doctype html>
            <html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
            <title>共享端中心</title></head>
            <body style="font-family:sans-serif;padding:16px">
            <h3>共享端中心</h3>
            <div id="out">登录中…</div>
            <script>
            var out = document.getElementById('out');
            var bridge = window.SharerBridge;
            var auth = bridge ? JSON.parse(bridge.getAuth()) : {};
            if (!auth.token) {
              out.textContent = '未登录：本机尚未注册为共享端';
              if (bridge) bridge.onAuthResult('noauth', '');
            } else {
              fetch('/v1/sharer/center/profile', {headers: {'X-Sharer-Mc': auth.mc, 'Authorization': 'Bearer ' + auth.token}})
                .then(function (r) { return r.json().then(function (j) { return {ok: r.ok, body: j}; }); })
                .then(function (a) {
                  if (!a.ok) {
                    out.textContent = '登录失败：' + a.body.detail;
                    bridge.onAuthResult('fail', String(a.body.detail));
                    return;
                  }
                  bridge.onAuthResult('ok', '');
                  var p = a.body;
                  out.textContent = '';
                  [['机器码', p.machine_code], ['推荐码', p.ref_code], ['设备', p.device_model],
                   ['注册时间', new Date(p.registered_at * 1000).toLocaleString()],
                   ['已绑定推荐人', p.bound ? '是' : '否'], ['推荐的共享端', p.referrals]].forEach(function (row) {
                    var line = document.createElement('p');
                    line.textContent = row[0] + '：' + row[1];
                    out.appendChild(line);
                  });
                })
                .catch(function (e) { out.textContent = '加载失败：' + e; });
            }
            </script>
            </body></html>
            """;
}
