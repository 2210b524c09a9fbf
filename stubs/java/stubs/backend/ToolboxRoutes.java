/*
 * Stand-in for the app's backend: the toolbox endpoints (see Backend.java). The catalog is what lies in
 * <dataDir>/toolbox/: each apps/*.apk is an uploaded file (id by name order, size and SHA-256 from the file), each
 * line "name<TAB>url<TAB>intro" of links.txt a direct link. Uploaded files are fetched through a signed request
 * (app-link), which hands out a download link that expires; the install ticket is signed the same way. Requests from
 * the app are signed by its sharer identity as SharerRoutes checks them (sharers.json). The consumer app itself is
 * UpdateRoutes' /v1/app/latest?channel=consumer.
 */
package stubs.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class ToolboxRoutes {
    private static final long TICKET_SECONDS = 24 * 3600;
    private static final long LINK_SECONDS = 3600;

    private final Backend backend;
    /** Signs tickets and download links; a restart invalidates what was handed out before. */
    private final byte[] key = new byte[32];

    private ToolboxRoutes(Backend backend) {
        this.backend = backend;
        new SecureRandom().nextBytes(key);
    }

    static void register(Backend backend) {
        ToolboxRoutes r = new ToolboxRoutes(backend);
        backend.route("GET", "/v1/toolbox/catalog", r::catalog);
        backend.route("GET", "/v1/toolbox/app-link", request -> r.signed(request, mc -> r.appLink(request)));
        backend.route("GET", "/v1/toolbox/app-file", r::appFile);
        backend.route("GET", "/v1/sharer/install-ticket", request -> r.signed(request, r::ticket));
    }

    private interface SignedRoute {
        Backend.Reply handle(String mc) throws Exception;
    }

    private Backend.Reply catalog(Backend.Request request) throws Exception {
        JSONArray items = new JSONArray();
        List<File> apks = uploads();
        for (int i = 0; i < apks.size(); i++) {
            File apk = apks.get(i);
            items.put(new JSONObject().put("app_id", i + 1).put("name", apk.getName().replaceAll("\\.apk$", ""))
                    .put("url", "").put("intro", "").put("source_type", "upload").put("size", apk.length()));
        }
        File links = new File(backend.dataDir, "toolbox/links.txt");
        if (links.isFile()) {
            for (String line : Files.readAllLines(links.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\t");
                if (f.length >= 2) {
                    items.put(new JSONObject().put("app_id", 0).put("name", f[0]).put("url", f[1])
                            .put("intro", f.length > 2 ? f[2] : "").put("source_type", "url").put("size", 0));
                }
            }
        }
        return Backend.Reply.json(200, new JSONObject().put("items", items));
    }

    /** A download link for an uploaded file, valid for an hour. */
    private Backend.Reply appLink(Backend.Request request) throws Exception {
        File apk = upload(request.query.getOrDefault("app_id", ""));
        if (apk == null) {
            return error(404, "APP_NOT_FOUND");
        }
        String id = request.query.get("app_id");
        long exp = now() + LINK_SECONDS;
        String host = request.header("Host");
        String base = host != null && !host.isEmpty() ? "http://" + host : backend.baseUrl();
        return Backend.Reply.json(200, new JSONObject()
                .put("url", base + "/v1/toolbox/app-file?app_id=" + id + "&exp=" + exp + "&sig=" + hmac(key, id + "|" + exp))
                .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))))
                .put("name", apk.getName()));
    }

    private Backend.Reply appFile(Backend.Request request) throws Exception {
        String id = request.query.getOrDefault("app_id", "");
        String exp = request.query.getOrDefault("exp", "0");
        File apk = upload(id);
        if (apk == null || !hmac(key, id + "|" + exp).equals(request.query.get("sig")) || Long.parseLong(exp) < now()) {
            return error(403, "LINK_INVALID");
        }
        return new Backend.Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
    }

    /** The ticket the car app is started with: this sharer, an expiry and the server's signature over both. */
    private Backend.Reply ticket(String mc) throws Exception {
        long exp = now() + TICKET_SECONDS;
        return Backend.Reply.json(200, new JSONObject().put("sharer_mc", mc).put("exp", exp).put("sig", hmac(key, mc + "|" + exp)));
    }

    /** A request signed by a registered sharer (the scheme SharerRoutes checks); nonces are not tracked here. */
    private Backend.Reply signed(Backend.Request request, SignedRoute route) throws Exception {
        File file = new File(backend.dataDir, "sharers.json");
        String mc = request.header("X-Sharer-Mc");
        JSONObject sharer = mc != null && file.isFile()
                ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).optJSONObject(mc) : null;
        if (sharer == null) {
            return error(401, "UNKNOWN_SHARER");
        }
        String ts = String.valueOf(request.header("X-Sharer-Ts"));
        // the app signs the path with its query (app-link?app_id=N)
        StringBuilder path = new StringBuilder(request.path);
        request.query.forEach((k, v) -> path.append(path.indexOf("?") < 0 ? '?' : '&').append(k).append('=').append(v));
        String text = request.method + "\n" + path + "\n" + ts + "\n" + request.header("X-Sharer-Nonce") + "\n"
                + hex(MessageDigest.getInstance("SHA-256").digest(request.body.getBytes(StandardCharsets.UTF_8)));
        long skew;
        try {
            skew = Math.abs(now() - Long.parseLong(ts));
        } catch (NumberFormatException e) {
            return error(401, "BAD_SIGNATURE");
        }
        if (skew > 300 || !hmac(sharer.getString("secret").getBytes(StandardCharsets.UTF_8), text).equals(request.header("X-Sharer-Sig"))) {
            return error(401, "BAD_SIGNATURE");
        }
        return route.handle(mc);
    }

    private List<File> uploads() {
        File[] files = new File(backend.dataDir, "toolbox/apps").listFiles((dir, name) -> name.endsWith(".apk"));
        List<File> list = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
        list.sort(null);
        return list;
    }

    private File upload(String id) {
        List<File> apks = uploads();
        try {
            int index = Integer.parseInt(id) - 1;
            return index >= 0 && index < apks.size() ? apks.get(index) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String hmac(byte[] secret, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static Backend.Reply error(int status, String detail) throws Exception {
        return Backend.Reply.json(status, new JSONObject().put("detail", detail));
    }
}
