/*
 * Talks to the license server over HttpURLConnection and hands results back on the main thread.
 * submit queues a StepTask on a single-thread executor, and request opens the connection, POSTing
 * a JSON body when one is given. handleResponse then reads the status and body, parses the JSON
 * and posts either the object or a Failure through DispatchTask; connection errors go out through
 * ErrorResultTask. Both error paths call fallbackToDiscovery, which shares BaseUrlConfig's static
 * fields with handleResponse: any response resets unreachableCount, while two straight failures
 * against a manual private IPv4 base URL revert to the default source and re-resolve the last mDNS
 * service.
 */
package license;

import kotlin.jvm.functions.Function1;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import app.license.BaseUrlConfig;
import app.license.BaseUrlMode;

import app.tasks.DispatchTask;

import app.gallarel.net.NetShareUtils;

import app.result.Failure;

import app.tasks.StepTask;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.seldanex.core.license.model.AppVersionInfo;
import com.seldanex.core.license.model.LicenseError;

import discovery.ServiceDiscovery;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class LicenseClient {

    /**
     * One worker thread, so queued requests run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so every callback result is delivered on the UI thread, never on
     * the executor thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 只对私网主机计数；公网主机绝不累加（不清用户配置）。 */
    public static void fallbackToDiscovery() {
        // Only a manually set base URL can be dropped; default or discovered sources are never
        // counted.
        if ((BaseUrlConfig.source != BaseUrlMode.MANUAL)) return;
        String base = BaseUrlConfig.baseUrl;
        if (base == null) return;
        Object host;
        try {
            host = new URL(base).getHost();
        } catch (Throwable parseError) {
            // An unparsable URL becomes a Failure, which yields a null hostName and an early
            // return.
            host = NetShareUtils.toFailure(parseError);
        }
        String hostName = (host instanceof Failure) ? null : (String) host;
        if (hostName == null) return;
        Iterable<String> parts = StringsKt.split(hostName, new char[] { '.' }, false, 0);
        ArrayList<Integer> octets = new ArrayList<>();
        for (String part : parts) {
            Integer octet = StringsKt.toIntOrNull(part);
            if (octet != null) octets.add(octet);
        }
        if (octets.size() != 4) return;
        boolean privateHost = octets.get(0) == 127 || octets.get(0) == 10
                || (octets.get(0) == 172 && octets.get(1) >= 16 && octets.get(1) < 32)
                || (octets.get(0) == 192 && octets.get(1) == 168);
        if (!privateHost) return;
        // The first failure raises unreachableCount to 1 and returns; the second reaches 2 and resets.
        // handleResponse sets unreachableCount back to 0 whenever a status code arrives.
        if (++BaseUrlConfig.unreachableCount < 2) return;
        String old = BaseUrlConfig.baseUrl;
        // Clears the fields and the persisted base_url and base_url_src keys, so the manual choice
        // is dropped both in memory and in storage.
        BaseUrlConfig.baseUrl = null;
        BaseUrlConfig.source = BaseUrlMode.DEFAULT;
        BaseUrlConfig.unreachableCount = 0;
        SharedPreferences sp = BaseUrlConfig.prefs;
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) editor = editor.remove("base_url");
            if (editor != null) editor = editor.remove("base_url_src");
            if (editor != null) editor.apply();
        }
        Log.w("AcmeLicenseConfig", "MANUAL base " + old + " unreachable x2 -> fallback to mDNS discovery");
        // 主动重发现：重新解析上次发现的服务
        try {
            // source was just set to DEFAULT above, so this normally passes whenever a last
            // service and a context exist.
            if (BaseUrlConfig.source != BaseUrlMode.MANUAL) {
                NsdServiceInfo service = ServiceDiscovery.lastService;
                if (service != null) {
                    Context context = ServiceDiscovery.context;
                    if (context != null) {
                        try {
                            // "servicediscovery" is the NSD service name. The result of the
                            // re-resolve arrives at ServiceDiscovery.resolveListener, not here.
                            Object systemService = context.getSystemService("servicediscovery");
                            NsdManager manager = (systemService instanceof NsdManager) ? (NsdManager) systemService : null;
                            if (manager != null) {
                                service.getServiceName();
                                manager.resolveService(service, ServiceDiscovery.resolveListener);
                            }
                        } catch (Exception resolveError) {
                            Log.w("AcmeLicenseDiscovery", "re-resolve failed", resolveError);
                        }
                    }
                }
            }
        } catch (Throwable rediscoverError) {
            // Any error during rediscovery is converted and discarded, so fallbackToDiscovery does
            // not throw to its callers.
            NetShareUtils.toFailure(rediscoverError);
        }
    }

    /**
     * Returns at once; the work runs later on the executor thread.
     */
    public final void submit(String path, Function1 callback) {
        executor.execute(new StepTask(this, path, callback, 1));
    }

    /**
     * On a worker thread: one request to the license server at the base URL plus path, a GET, or with a JSON body a
     * POST (no auth headers: what the server needs is in the body). A failed connection counts towards the fallback
     * to discovery and reaches the callback as an error; otherwise handleResponse reads the answer.
     */
    public final void request(String path, String jsonBody, Function1 callback) {
        HttpURLConnection connection;
        try {
            // openConnection does not connect yet. For a GET, the first network contact happens in
            // getResponseCode inside handleResponse, whose catch also counts the failure.
            connection = (HttpURLConnection) new URL(BaseUrlConfig.getBaseUrl() + path).openConnection();
            // 10 s to connect, 15 s between reads.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            // With a null body the method stays at the default GET; with a body it is sent as
            // UTF-8, and the stream is closed by try-with-resources before the response is read.
            if (jsonBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            fallbackToDiscovery();
            mainHandler.post(new ErrorResultTask(callback, e, 1));
            return;
        }
        handleResponse(connection, callback);
    }

    /**
     * Runs on the executor thread; only the callback posting reaches the main thread.
     */
    public final void handleResponse(HttpURLConnection connection, Function1 callback) {
        try {
            int statusCode = connection.getResponseCode();
            // Any status code, even a 5xx, proves the host is reachable, so the fallback counter
            // restarts.
            BaseUrlConfig.unreachableCount = 0;
            // Non-2xx answers are read from the error stream, which can be null; the body then
            // stays "".
            InputStream stream = (statusCode < 200 || statusCode >= 300) ? connection.getErrorStream() : connection.getInputStream();
            String fallbackCode = null;
            String bodyResult = "";
            if (stream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, Charsets.UTF_8), 8192);
                try {
                    bodyResult = NetShareUtils.readAllText(reader);
                } catch (Throwable readError) {
                    NetShareUtils.io_use(reader, readError);
                    throw readError;
                }
                NetShareUtils.io_use(reader, null);
            }
            String bodyContent = bodyResult;
            // Disconnects only after the body has been fully read.
            connection.disconnect();

            Object parsedObj;
            try {
                // An empty or non-JSON body makes the JSONObject constructor throw, so json ends
                // up null.
                parsedObj = new JSONObject(bodyContent);
            } catch (Throwable parseError) {
                parsedObj = NetShareUtils.toFailure(parseError);
            }
            JSONObject json = (parsedObj instanceof Failure) ? null : (JSONObject) parsedObj;

            Object resultValue = json;
            // A 2xx with an unparsable body is also a failure. For example, 200 with body "OK"
            // gives code "HTTP_200".
            if (statusCode < 200 || statusCode >= 300 || resultValue == null) {
                String detail = null;
                if (json != null) {
                    // The error code is taken from "detail", then "error", then "HTTP_<code>". A 404
                    // with no JSON gives "HTTP_404".
                    detail = json.optString("detail");
                    // optString returns "" for a missing key, so an empty value is treated as
                    // absent.
                    if (detail != null && detail.length() <= 0) detail = null;
                }
                String code;
                if (detail != null) {
                    code = detail;
                } else {
                    if (json != null) {
                        String errorField = json.optString("error");
                        if (errorField != null && errorField.length() > 0) {
                            fallbackCode = errorField;
                        }
                    }
                    if (fallbackCode == null) {
                        fallbackCode = "HTTP_" + statusCode;
                    }
                    code = fallbackCode;
                }
                // For example, 403 with {"detail":"EXPIRED"} becomes LicenseError("EXPIRED", "HTTP
                // 403").
                resultValue = NetShareUtils.toFailure(new LicenseError(code, "HTTP " + statusCode));
            }

            // resultValue is either the parsed JSONObject or a Failure.
            mainHandler.post(new DispatchTask(callback, 2, resultValue));
        } catch (Exception error) {
            // Reached when getResponseCode fails (refused connection, timeout) or the body read
            // throws; these count towards the fallback like setup errors.
            fallbackToDiscovery();
            mainHandler.post(new ErrorResultTask(callback, error, 0));
        }
    }

    /** 读取非空字符串字段；缺失、为 null 或为 "null" 时返回 null */
    public static String optNonEmptyString(final JSONObject jsonObject, final String key) {
        String text;
        if (jsonObject.has(key) && !jsonObject.isNull(key)) {
            text = jsonObject.optString(key, "");
            if (text.length() > 0 && !text.equals("null")) {
                return text;
            }
        }
        return null;
    }

    /** JSON 转 AppVersionInfo */
    public static AppVersionInfo parseVersionInfo(final JSONObject jsonObject) {
        final String channel = jsonObject.optString("channel", "");
        return new AppVersionInfo(channel, jsonObject.optInt("version_code", 0), optNonEmptyString(jsonObject, "version_name"), optNonEmptyString(jsonObject, "url"), jsonObject.optLong("size", 0L), optNonEmptyString(jsonObject, "sha256"), optNonEmptyString(jsonObject, "notes"), ((jsonObject.optLong("published_at", -1L) == -1L) ? null : Long.valueOf(jsonObject.optLong("published_at", -1L))), optNonEmptyString(jsonObject, "application_id"));
    }
}
