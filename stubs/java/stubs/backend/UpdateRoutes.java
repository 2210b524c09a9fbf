/*
 * Stand-in for the app's backend: the update endpoints (see Backend.java). What a channel has published is
 * <dataDir>/apps/<channel>/app.json (version_code, version_name, notes, optional application_id) beside the APK,
 * <dataDir>/apps/<channel>/app.apk; the size, SHA-256 and publish time come from the APK file itself.
 */
package stubs.backend;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

final class UpdateRoutes {
    private UpdateRoutes() {
    }

    static void register(Backend backend) {
        backend.route("GET", "/v1/app/latest", request -> latest(backend, request));
        backend.route("GET", "/v1/app/download", request -> download(backend, request));
    }

    /** The channel's newest version; version_code 0 when the channel has published nothing. */
    private static Backend.Reply latest(Backend backend, Backend.Request request) throws Exception {
        String channel = request.query.getOrDefault("channel", "");
        JSONObject reply = new JSONObject().put("channel", channel).put("version_code", 0);
        File dir = channelDir(backend, channel);
        if (dir == null || !new File(dir, "app.json").isFile() || !new File(dir, "app.apk").isFile()) {
            return Backend.Reply.json(200, reply);
        }
        JSONObject app = new JSONObject(new String(Files.readAllBytes(new File(dir, "app.json").toPath()), StandardCharsets.UTF_8));
        File apk = new File(dir, "app.apk");
        byte[] bytes = Files.readAllBytes(apk.toPath());
        StringBuilder sha256 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            sha256.append(String.format("%02x", b));
        }
        reply.put("version_code", app.optInt("version_code", 0))
                .put("version_name", app.opt("version_name"))
                .put("notes", app.opt("notes"))
                .put("application_id", app.opt("application_id"))
                .put("url", "/v1/app/download?channel=" + channel)
                .put("size", bytes.length)
                .put("sha256", sha256.toString())
                .put("published_at", apk.lastModified() / 1000);
        return Backend.Reply.json(200, reply);
    }

    private static Backend.Reply download(Backend backend, Backend.Request request) throws Exception {
        File dir = channelDir(backend, request.query.getOrDefault("channel", ""));
        if (dir == null || !new File(dir, "app.apk").isFile()) {
            return Backend.Reply.json(404, new JSONObject().put("error", "not_found").put("message", "no such package"));
        }
        return new Backend.Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(new File(dir, "app.apk").toPath()));
    }

    /** The channel's folder, or null for a name that is not a plain folder name. */
    private static File channelDir(Backend backend, String channel) {
        return channel.matches("[A-Za-z0-9_-]+") ? new File(new File(backend.dataDir, "apps"), channel) : null;
    }
}
