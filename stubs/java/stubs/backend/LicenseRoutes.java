/*
 * Stand-in for the app's backend: the license endpoints (see Backend.java). It always refuses: it never answers
 * LICENSED, grants no trial and sends no grant (it has no signing key). A registering device gets its machine code
 * and a token, and its trial is reported as used up (EXPIRED). The product configuration and the plans are the
 * literal below; orders are created and kept in <dataDir>/license.json with the devices, and stay unpaid until
 * they expire. The payment QR encodes this server's own checkout page, which takes no payment.
 */
package stubs.backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;

final class LicenseRoutes {
    private static final long ORDER_SECONDS = 900;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String PRODUCT = "{\"version\":1,\"updated_at\":1735689600,\"trial_days\":0,\"cache_ttl_sec\":172800,"
            + "\"plans\":["
            + "{\"key\":\"YEARLY\",\"name\":\"年付\",\"days\":365,\"price\":30,\"enabled\":true,\"sort\":10},"
            + "{\"key\":\"PERPETUAL\",\"name\":\"终身\",\"days\":null,\"price\":68,\"enabled\":true,\"sort\":20}],"
            + "\"guide\":{\"headline\":\"开通位置共享\",\"steps\":\"1. 选择套餐\\n2. 用支付宝扫码付款\\n3. 付款后点「刷新授权状态」\","
            + "\"contact_wechat\":\"gallarel-help\",\"notice\":\"\"}}";

    private final Backend backend;
    private final File file;
    /** {"devices": {fp key -> {machine_code, token}}, "orders": {out_trade_no -> order}} */
    private final JSONObject data;

    private LicenseRoutes(Backend backend) throws Exception {
        this.backend = backend;
        this.file = new File(backend.dataDir, "license.json");
        this.data = file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                : new JSONObject().put("devices", new JSONObject()).put("orders", new JSONObject());
    }

    static void register(Backend backend) {
        LicenseRoutes r;
        try {
            r = new LicenseRoutes(backend);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        backend.route("POST", "/v1/license/verify", r::verify);
        backend.route("POST", "/v1/trial/register", r::registerTrial);
        backend.route("GET", "/v1/config/product", request -> Backend.Reply.json(200, new JSONObject(PRODUCT)));
        backend.route("GET", "/v1/pay/plans", r::plans);
        backend.route("POST", "/v1/pay/order", r::createOrder);
        backend.route("GET", "/v1/pay/order", r::order);
        backend.route("GET", "/v1/pay/checkout", request -> Backend.Reply.text(200, "text/plain; charset=utf-8",
                "订单 " + request.query.get("out_trade_no") + "：本服务为替身，不收款，订单保持未支付。"));
        backend.route("GET", "/v1/group/qrcode", request -> Backend.Reply.json(200, new JSONObject()
                .put("group_name", "星随用户群").put("fallback_wechat_id", "gallarel-help")));
    }

    /** A known token is answered with its device's refused state; there is never a licence or a trial. */
    private synchronized Backend.Reply verify(Backend.Request request) throws Exception {
        String token = request.json().optString("license_token", "");
        if (token.isEmpty()) {
            return error(401, "TOKEN_REQUIRED");
        }
        JSONObject device = device("token", token);
        if (device == null) {
            return error(401, "INVALID_TOKEN");
        }
        return Backend.Reply.json(200, new JSONObject().put("status", "EXPIRED").put("expired_from", "trial")
                .put("machine_code", device.getString("machine_code")).put("server_time", now()));
    }

    /** Registers the device (the same machine code and token on every repeat) and refuses the trial. */
    private synchronized Backend.Reply registerTrial(Backend.Request request) throws Exception {
        JSONObject dims = request.json().optJSONObject("fp_dims");
        String key = dims == null ? "" : dims.optString("ssaid_hash", dims.optString("android_id_hash", ""));
        if (key.isEmpty()) {
            return error(400, "FP_REQUIRED");
        }
        JSONObject devices = data.getJSONObject("devices");
        JSONObject device = devices.optJSONObject(key);
        if (device == null) {
            long n = Long.parseLong(sha256(key).substring(0, 12), 16) % 100000000L;
            device = new JSONObject().put("machine_code", String.format(Locale.ROOT, "C%08d", n)).put("token", randomHex(24));
            devices.put(key, device);
            save();
        }
        return Backend.Reply.json(200, new JSONObject().put("machine_code", device.getString("machine_code"))
                .put("license_token", device.getString("token")).put("status", "EXPIRED")
                .put("existing_trial_status", "EXPIRED").put("message", "本服务不提供试用"));
    }

    /** The product's plans, purchasable for a registered machine code. */
    private synchronized Backend.Reply plans(Backend.Request request) throws Exception {
        if (device("machine_code", request.query.getOrDefault("machine_code", "")) == null) {
            return error(403, "UNREGISTERED");
        }
        JSONArray plans = new JSONObject(PRODUCT).getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            plans.getJSONObject(i).put("purchasable", true);
        }
        return Backend.Reply.json(200, new JSONObject().put("plans", plans));
    }

    /** Creates an unpaid order whose QR leads to this server's checkout page. */
    private synchronized Backend.Reply createOrder(Backend.Request request) throws Exception {
        JSONObject body = request.json();
        if (device("machine_code", body.optString("machine_code", "")) == null) {
            return error(403, "UNREGISTERED");
        }
        JSONObject plan = null;
        JSONArray plans = new JSONObject(PRODUCT).getJSONArray("plans");
        for (int i = 0; i < plans.length(); i++) {
            if (plans.getJSONObject(i).getString("key").equals(body.optString("plan", ""))) {
                plan = plans.getJSONObject(i);
            }
        }
        if (plan == null) {
            return error(400, "INVALID_PLAN");
        }
        String outTradeNo = "GR" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date())
                + String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
        String host = request.header("Host");
        String qrContent = (host != null && !host.isEmpty() ? "http://" + host : backend.baseUrl())
                + "/v1/pay/checkout?out_trade_no=" + outTradeNo;
        JSONObject order = new JSONObject().put("out_trade_no", outTradeNo).put("plan", plan.getString("key"))
                .put("plan_name", plan.getString("name")).put("machine_code", body.getString("machine_code"))
                .put("amount", String.format(Locale.ROOT, "%.2f", plan.getDouble("price")))
                .put("qr_content", qrContent).put("expire_at", now() + ORDER_SECONDS);
        data.getJSONObject("orders").put(outTradeNo, order);
        save();
        return Backend.Reply.json(200, state(order).put("qr_png_b64", qrPng(qrContent)));
    }

    /** An order's status: waiting for payment until it expires, never paid. */
    private synchronized Backend.Reply order(Backend.Request request) throws Exception {
        JSONObject order = data.getJSONObject("orders").optJSONObject(request.query.getOrDefault("out_trade_no", ""));
        return order == null ? error(404, "ORDER_NOT_FOUND") : Backend.Reply.json(200, state(order));
    }

    private static JSONObject state(JSONObject order) throws Exception {
        boolean expired = now() >= order.getLong("expire_at");
        return new JSONObject(order.toString()).put("status", expired ? "TRADE_CLOSED" : "WAIT_BUYER_PAY")
                .put("done", false).put("expired", expired);
    }

    /** The registered device whose field equals value, or null. */
    private JSONObject device(String field, String value) throws Exception {
        JSONObject devices = data.getJSONObject("devices");
        for (Iterator<String> keys = devices.keys(); keys.hasNext(); ) {
            JSONObject device = devices.getJSONObject(keys.next());
            if (device.getString(field).equals(value)) {
                return device;
            }
        }
        return null;
    }

    private void save() throws Exception {
        Files.write(file.toPath(), data.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    /** The QR of text as a base64 PNG, 4 pixels a module with a 4-module margin. */
    private static String qrPng(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
        int scale = 4;
        int margin = 4;
        BufferedImage image = new BufferedImage((m.getWidth() + 2 * margin) * scale, (m.getHeight() + 2 * margin) * scale,
                BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int mx = x / scale - margin;
                int my = y / scale - margin;
                boolean dark = mx >= 0 && my >= 0 && mx < m.getWidth() && my < m.getHeight() && m.get(mx, my);
                image.setRGB(x, y, dark ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Backend.Reply error(int status, String detail) throws Exception {
        return Backend.Reply.json(status, new JSONObject().put("detail", detail));
    }

    private static String sha256(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
