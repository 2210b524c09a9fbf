/*
 * Works out the app's license state from a private SharedPreferences store, using TimeTracker's
 * clock instead of the raw wall clock. The constructor opens the store first, builds the tracker
 * from the persisted high-water mark and any saved server time, then creates the LICENSED and
 * TRIAL verifiers. Status queries read the "status", "license_grant", "license_expire_*" and
 * "trial_*" keys and check grants against the stored device fingerprint. getLicenseState is the
 * central decision: allowsSharing and isLicenseGrantInvalid both go through it, and the TRIAL
 * branch calls isTrialActive. verifyLicense only queues a request on the client's executor and
 * returns before any response arrives.
 */
package app.license;

import kotlin.jvm.functions.Function1;

import kotlin.text.StringsKt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.license.grant.GrantResult;
import app.license.grant.GrantSuccess;
import app.license.grant.LicensePayload;

import com.seldanex.core.license.model.LicenseState;

import license.ApiRequest;
import license.LicenseClient;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 授权管理器
 */
public final class LicenseManager {

    /**
     * Set from context.getApplicationContext(), so the manager keeps no reference to the caller's
     * own Context.
     */
    public final Context appContext;

    static {
        // 终止态集合（类初始化时构建，之后未被引用）
        new LinkedHashSet<>(Arrays.asList(LicenseState.REVOKED, LicenseState.REFUNDED, LicenseState.MIGRATED));
    }

    public final LicenseStore store;
    public final TimeTracker timeTracker;
    // licensedVerifier 校验 LICENSED 授权证，trialVerifier 校验 TRIAL 授权证
    public final LicenseVerifier licensedVerifier;
    public final LicenseVerifier trialVerifier;
    public final LicenseClient apiClient;

    public LicenseManager(Context context) {
        this.appContext = context.getApplicationContext();
        this.apiClient = new LicenseClient();
        // Kind 0 selects the license preferences file. It must be created before the tracker,
        // because the tracker's starting high-water mark and its persist callback both use
        // store.prefs.
        this.store = new LicenseStore(appContext, 0);
        SharedPreferences prefs = store.prefs;
        // 高水位变化时通过回调持久化 max_seen_wall_sec
        TimeTracker tracker = new TimeTracker(prefs.getLong("max_seen_wall_sec", 0L),
                maxSeenSec -> {
                    // The callback receives a boxed value, so it is unboxed through Number;
                    // apply() writes asynchronously.
                    store.prefs.edit().putLong("max_seen_wall_sec", ((Number) maxSeenSec).longValue()).apply();
                    return null;
                });
        // 冷启动时用已知服务端时间纠偏（本地高水位超前时回退）
        long serverTimeSec = prefs.getLong("server_time_sec", 0L);
        // Syncs only when a server time was saved earlier. The call returns true when the local
        // high-water mark was more than 60 s ahead, for example a mark of 1000 against a saved
        // 900, which rolls the mark back to 900.
        if (serverTimeSec > 0L && TimeTracker.syncWithServer(tracker, serverTimeSec)) {
            Log.w("LicenseManager",
                    "冷启动时钟纠偏：本地高水位超前服务端，已回退到 " + serverTimeSec);
        }
        this.timeTracker = tracker;
        // Each verifier receives this manager and a one-element set naming the grant kind it
        // accepts.
        this.licensedVerifier = new LicenseVerifier(this,
                Collections.singleton("LICENSED"));
        this.trialVerifier = new LicenseVerifier(this,
                Collections.singleton("TRIAL"));
    }

    // ==========================================================
    // 状态查询
    // ==========================================================

    public String getStatus() {
        // Upper-casing with Locale.ROOT lets "licensed" match the switch in getLicenseState; a
        // missing key stays null, which maps to UNREGISTERED.
        String s = store.prefs.getString("status", null);
        return s != null ? s.toUpperCase(Locale.ROOT) : null;
    }

    /**
     * 当前状态是 LICENSED，但持有的 license_grant 在本机不能通过校验。
     */
    public boolean isLicenseGrantInvalid() {
        // Every other state returns false before any verification, including a LICENSED status
        // that has already passed its expiry and is reported as EXPIRED.
        if (getLicenseState() != LicenseState.LICENSED) return false;
        String grantJson = store.prefs.getString("license_grant", null);
        String currentFp = store.getDeviceFingerprint();
        // Any result other than GrantSuccess counts as invalid, whatever verify returns for a
        // missing grant or fingerprint.
        return !(licensedVerifier.verify(grantJson, currentFp) instanceof GrantSuccess);
    }

    /**
     * license_expire_known=true 但 license_expire_ts≤0。
     */
    public boolean isLicenseExpiryUnknown() {
        // With license_expire_ts at or below 0, getLicenseState never turns LICENSED into EXPIRED.
        // This method flags that case when the stored flag nevertheless says the expiry is known.
        return "LICENSED".equals(getStatus())
                && store.prefs.getBoolean("license_expire_known", false)
                && store.prefs.getLong("license_expire_ts", 0L) <= 0L;
    }

    /**
     * The licence gate of every start of sharing: a running trial, or LICENSED with a grant that verifies here.
     */
    public boolean allowsSharing() {
        LicenseState state = getLicenseState();
        // TRIAL already means the trial is active, because getLicenseState maps an inactive trial
        // to EXPIRED.
        return state == LicenseState.TRIAL || (state == LicenseState.LICENSED && !isLicenseGrantInvalid());
    }

    public LicenseState getLicenseState() {
        String status = getStatus();
        if (status == null) return LicenseState.UNREGISTERED;
        switch (status) {
            case "LICENSED":
                // license_expire_ts>0 且已到期 → EXPIRED
                long exp = store.prefs.getLong("license_expire_ts", 0L);
                // Uses the tracker's clock. A stored value of 0 or less means no expiry, and the
                // check is inclusive: with exp 1000 and now 1000 the result is EXPIRED.
                if (exp > 0L && timeTracker.currentServerTimeSec() >= exp) {
                    return LicenseState.EXPIRED;
                }
                return LicenseState.LICENSED;
            case "MIGRATED": return LicenseState.MIGRATED;
            case "REVOKED": return LicenseState.REVOKED;
            case "REFUNDED": return LicenseState.REFUNDED;
            case "EXPIRED": return LicenseState.EXPIRED;
            case "TRIAL":
                return isTrialActive() ? LicenseState.TRIAL : LicenseState.EXPIRED;
            // Any status string not listed above, such as an unrecognised value, is treated as
            // UNREGISTERED.
            default: return LicenseState.UNREGISTERED;
        }
    }

    // ==========================================================
    // 试用期
    // ==========================================================

    /**
     * 保存试用到期时间；超过「当前时间 + 上限」时截断到上限。
     * 官方服务端（https + 官方域名）上限 372 天，其他服务端 30 天。
     */
    public void setTrialExpireTs(long expireTs) {
        LicenseStore store = this.store;
        if (expireTs <= 0L) {
            // A non-positive input is stored as 0, which isTrialActive treats as having no local
            // trial.
            store.prefs.edit().putLong("trial_expire_ts", 0L).apply();
            return;
        }
        boolean official;
        try {
            URL url = new URL(BaseUrlConfig.getBaseUrl());
            // Protocol and host are compared case-insensitively; any failure while parsing the
            // base URL leaves the server classed as non-official.
            official = StringsKt.equals(url.getProtocol(), "https", true) && StringsKt.equals(url.getHost(), "api.vendor.example", true);
        } catch (Throwable e) {
            official = false;
        }
        long maxTrialSec = official ? 32140800L : 2592000L;
        // The cap is counted from the tracker's time. Example: with now 1,000,000 and a
        // non-official server the cap is 3,592,000, so an input of 5,000,000 is stored as
        // 3,592,000.
        long cap = timeTracker.currentServerTimeSec() + maxTrialSec;
        if (expireTs > cap) {
            Log.w("LicenseManager",
                    "trial expire clamped: raw=" + expireTs + " cap=" + cap + " official=" + official
                            + " base=" + BaseUrlConfig.getBaseUrl());
            store.prefs.edit().putLong("trial_expire_ts", cap).apply();
        } else {
            store.prefs.edit().putLong("trial_expire_ts", expireTs).apply();
        }
    }

    public boolean isTrialActive() {
        long now = timeTracker.currentServerTimeSec();
        String trialGrant = store.prefs.getString("trial_grant", null);
        // 有试用授权证时以授权证为准
        if (trialGrant != null && trialGrant.length() != 0) {
            LicensePayload payload = getTrialGrant();
            // A non-empty grant that fails verification makes the trial inactive; the code does
            // not fall back to trial_expire_ts.
            if (payload == null) {
                return false;
            }
            // Active only while the grant is not revoked and now is strictly before expiresAt.
            return !(payload.isRevoked() || now >= payload.expiresAt);
        }
        // 无授权证时退回本地 trial_expire_ts，剩余时长超过 372 天视为无效
        long trialExpireTs = store.prefs.getLong("trial_expire_ts", 0L);
        if (trialExpireTs <= 0L) {
            return false;
        }
        if (trialExpireTs <= now) {
            return false;
        }
        // The limit is inclusive: exactly 32140800 s remaining is still active, one second more is
        // not, which matches the cap applied by setTrialExpireTs.
        return trialExpireTs - now <= 32140800L;
    }

    // ==========================================================
    // 试用授权证
    // ==========================================================

    public LicensePayload getTrialGrant() {
        String grantJson = store.prefs.getString("trial_grant", null);
        String fingerprint = store.getDeviceFingerprint();
        GrantResult result = trialVerifier.verify(grantJson, fingerprint);
        // Returns null whenever verification does not succeed, which isTrialActive reads as an
        // inactive trial.
        return result instanceof GrantSuccess
                ? ((GrantSuccess) result).payload
                : null;
    }

    // ==========================================================
    // 注册 & 验证
    // ==========================================================

    public String getMachineCode() {
        // Reads the plain "machine_code" key, unlike LicenseStore.getMachineCode, which decrypts
        // the "mc" key.
        return store.prefs.getString("machine_code", null);
    }

    /**
     * POST /v1/license/verify（license_token 验证）
     */
    public void verifyLicense(Function1 cb, boolean grantUnverifiable) {
        try {
            LicenseStore store = this.store;
            String lt = store.prefs.getString("license_token", null);
            String fp = store.getDeviceFingerprint();
            LicenseVerifyCallback callback = new LicenseVerifyCallback(
                    this, cb, grantUnverifiable);
            LicenseClient client = apiClient;
            JSONObject body = new JSONObject();
            // A null token or fingerprint leaves its key out of the body instead of sending a JSON
            // null.
            if (lt != null) {
                body.put("license_token", lt);
            }
            if (fp != null) {
                body.put("device_fingerprint", fp);
            }
            // client_ts is in seconds as a double and comes from the raw wall clock, not from
            // timeTracker.
            body.put("client_ts", System.currentTimeMillis() / 1000.0);
            String json = body.toString();
            LicenseResultHandler handler = new LicenseResultHandler(client, 4, callback);
            ApiRequest request = new ApiRequest(client, "/v1/license/verify", handler, json);
            // The request runs on the client's executor, so the result reaches cb only through the
            // callback chain, after this method has returned.
            client.executor.execute(request);
        } catch (Throwable t) {
            // Any Throwable, including checked ones such as JSONException from put, is rethrown as
            // it is.
            throw sneakyThrow(t);
        }
    }

    // 原样抛出受检异常，不做包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
