/*
 * Dispatches asynchronous results from license, group-QR, payment-order, version and
 * sharer-registration requests to a parser and a callback, using the integer kind chosen at
 * construction. The one-argument invoke unwraps a ResultWrapper. A Failure value is converted with
 * NetShareUtils.toFailure and forwarded. Any other value is turned from JSON into a response model
 * and passed on, in some kinds after writing credentials to preferences. Kind 2 forwards to
 * another LicenseResultHandler held in second, and kind 0 consumes the TrialRegisterResponse type
 * that kind 2 builds. The two-argument invoke is a separate progress callback that limits UI
 * updates to changes in the whole percentage.
 */
package app.license;

import app.result.Failure;
import app.result.ResultWrapper;
import app.gallarel.net.NetShareUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

import license.LicenseClient;

import com.seldanex.core.license.model.AppVersionInfo;
import com.seldanex.core.license.model.GroupQrResponse;
import com.seldanex.core.license.model.LicenseError;
import com.seldanex.core.license.model.LicenseVerifyResponse;
import com.seldanex.core.license.model.PayOrder;
import com.seldanex.core.license.model.TrialRegisterResponse;
import com.seldanex.provider.OperatorToolboxActivity;

import app.toolbox.install.ItemDelayedRunnable;
import app.toolbox.install.ProgressTask;
import app.toolbox.install.InstallSource;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;


import app.crypto.KeystoreCipher;
import app.crypto.ShareRegisterResult;
import app.crypto.SharerApi;

/**
 * Shared callback class for license, payment and sharer requests; {@code kind} selects
 * which result is handled in {@link #invoke(Object)}.
 */
public final class LicenseResultHandler implements Function1, Function2 {
    /**
     * Selects the branch in invoke(Object); the meaning of first and second depends on it.
     */
    public final int kind;
    /**
     * For kinds 0, 1, 3, 5 and 6 this is the callback that receives the result. In the default
     * branch it is the activity, and in invoke(Object, Object) it is the holder of the last posted
     * percent.
     */
    public final Object first;
    /**
     * Holds the kind-specific context: the LicenseManager for kind 0, the next handler for kind 2,
     * a string handed to PayOrder parsing for kind 3, the callback for kind 4, the SharerApi for
     * kind 6, the InstallSource in the default branch, and the activity in the progress callback.
     */
    public final Object second;

    /**
     * Takes first before kind. The other constructor takes second first and the callback as a
     * Function1, so the argument order differs between the two.
     */
    public LicenseResultHandler(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    // Progress callback: pushes a UI update only when the whole percentage changes.
    @Override
    public Object invoke(Object current, Object max) {
        // Both arguments are cast to boxed Longs, so any other type throws ClassCastException
        // here.
        long currentValue = (Long) current;
        long maxValue = (Long) max;
        // Example: current 512 of max 2048 gives 100*512/2048 = 25. coerceIn clamps a current
        // beyond max to 100. A non-positive max yields -1, which avoids a division by zero and is
        // posted once like any other change.
        int percent = maxValue > 0L ? RangesKt.coerceIn((int) (100 * currentValue / maxValue), 0, 100) : -1;
        Ref.IntRef lastPercent = (Ref.IntRef) this.first;
        // The element of the first object holds the last percent that was posted. Posting only on a
        // change limits UI updates to about 101 per run.
        if (percent != lastPercent.element) {
            lastPercent.element = percent;
            OperatorToolboxActivity activity;
            (activity = (OperatorToolboxActivity) second).runOnUi(new ProgressTask(activity, percent, currentValue, maxValue));
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object result) {
        // Only kind 0 uses this. It stays empty when no positive wait is reported, which selects
        // the message without a wait time.
        String waitText = "";
        switch (kind) {
            case 0:
                {
                    // Kind 0 handles a TrialRegisterResponse. A non-empty license token is
                    // persisted and then verified. With no token, a CREDENTIAL_RECOVERY_COOLDOWN
                    // failure is reported, and the server's wait time is formatted into it when
                    // present.
                    Object value = ((ResultWrapper) result).value;
                    boolean failed = value instanceof Failure;
                    Function1 callback = (Function1) this.first;
                    if (!failed) {
                        TrialRegisterResponse response = (TrialRegisterResponse) value;
                        String licenseToken = response.getLicenseToken();
                        if (licenseToken != null && licenseToken.length() != 0) {
                            LicenseManager manager = (LicenseManager) second;
                            // The token must be stored before verifyLicense runs, because
                            // that method reads it back from preferences.
                            manager.store.prefs.edit().putString("license_token", licenseToken).apply();
                            String machineCode = response.getMachineCode();
                            // The machine code is optional and is only written when present, so a
                            // previously stored value survives a reply without one.
                            if (machineCode != null) {
                                manager.store.prefs.edit().putString("machine_code", machineCode).apply();
                            }
                            // The same callback is handed to verifyLicense with false as its
                            // second argument, so on this path the caller receives the
                            // verification outcome rather than the registration reply.
                            manager.verifyLicense(callback, false);
                        } else {
                            Long credReissueWaitSec = response.getCredReissueWaitSec();
                            if (credReissueWaitSec != null && credReissueWaitSec > 0L) {
                                // Formatting by the seconds count: 45 stays 45 with a seconds
                                // unit. 150 becomes 2 minutes and 30 seconds. 120 becomes 2
                                // minutes with no seconds part.
                                if (credReissueWaitSec < 60L) {
                                    waitText = credReissueWaitSec + " \u79d2";
                                } else {
                                    long minutes = credReissueWaitSec / 60L;
                                    if (minutes < 60L) {
                                        long seconds = credReissueWaitSec % 60L;
                                        StringBuilder builder;
                                        if (seconds == 0L) {
                                            builder = new StringBuilder();
                                            builder.append(minutes);
                                            builder.append(" \u5206\u949f");
                                        } else {
                                            builder = new StringBuilder();
                                            builder.append(minutes);
                                            builder.append(" \u5206 ");
                                            builder.append(seconds);
                                            builder.append(" \u79d2");
                                        }
                                        waitText = builder.toString();
                                    } else {
                                        // At an hour or more, seconds are dropped. For example,
                                        // 3725 seconds is 62 minutes and shows as 1 hour and 2
                                        // minutes, while 7200 shows as 2 hours only.
                                        long hours = minutes / 60L;
                                        long restMinutes = minutes % 60L;
                                        StringBuilder builder;
                                        String suffix;
                                        if (restMinutes == 0L) {
                                            builder = new StringBuilder();
                                            builder.append(hours);
                                            suffix = " \u5c0f\u65f6";
                                        } else {
                                            builder = new StringBuilder();
                                            builder.append(hours);
                                            builder.append(" \u5c0f\u65f6 ");
                                            builder.append(restMinutes);
                                            suffix = " \u5206";
                                        }
                                        waitText = builder.append(suffix).toString();
                                    }
                                }
                            }
                            // Chooses between two fixed messages: one embeds the formatted wait,
                            // the other is used when the wait is missing or not positive.
                            String message = waitText.length() > 0
                                    ? "\u6388\u6743\u51ed\u8bc1\u6b63\u5728\u91cd\u65b0\u7b7e\u53d1\uff0c\u8fd8\u9700\u7b49\u5f85 "
                                    + waitText + " \u540e\u53ef\u91cd\u8bd5"
                                    : "\u6388\u6743\u51ed\u8bc1\u6b63\u5728\u91cd\u65b0\u7b7e\u53d1\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u6216\u8054\u7cfb\u5ba2\u670d";
                            Failure failure = NetShareUtils.toFailure(new LicenseError("CREDENTIAL_RECOVERY_COOLDOWN", message));
                            callback.invoke(new ResultWrapper(failure));
                        }
                    }
                    // Upstream failures are re-wrapped through NetShareUtils.toFailure and
                    // delivered to the same callback that success would use.
                    Throwable error = ResultWrapper.exceptionOf(value);
                    if (error != null) {
                        Failure failure = NetShareUtils.toFailure(error);
                        callback.invoke(new ResultWrapper(failure));
                    }
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    // Kind 1 builds a GroupQrResponse. Every field is optional and read through
                    // LicenseClient.optNonEmptyString or optLong.
                    Object value = ((ResultWrapper) result).value;
                    boolean failed = value instanceof Failure;
                    Function1 callback = (Function1) this.first;
                    if (!failed) {
                        JSONObject object = (JSONObject) value;
                        String qrcodeUrl = LicenseClient.optNonEmptyString(object, "qrcode_url");
                        String groupName = LicenseClient.optNonEmptyString(object, "group_name");
                        String fallbackWechatId = LicenseClient.optNonEmptyString(object, "fallback_wechat_id");
                        // -1 is the absence sentinel. A missing or non-numeric expires_at yields
                        // -1 and becomes null, so a server value of exactly -1 is also treated as
                        // absent.
                        long rawExpiresAt = object.optLong("expires_at", -1L);
                        Long expiresAtValue = rawExpiresAt;
                        Long expiresAt = rawExpiresAt != -1L ? expiresAtValue : null;
                        String qrcodeImage = LicenseClient.optNonEmptyString(object, "qrcode_image_b64");
                        GroupQrResponse response = new GroupQrResponse(qrcodeUrl, groupName, fallbackWechatId, expiresAt,
                                qrcodeImage);
                        callback.invoke(new ResultWrapper(response));
                    }
                    Throwable error = ResultWrapper.exceptionOf(value);
                    if (error != null) {
                        Failure failure = NetShareUtils.toFailure(error);
                        callback.invoke(new ResultWrapper(failure));
                    }
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    // Kind 2 parses a raw trial-registration reply into a TrialRegisterResponse
                    // and forwards it to the handler held in second; first is not read here.
                    Object value = ((ResultWrapper) result).value;
                    boolean failed = value instanceof Failure;
                    LicenseResultHandler callback = (LicenseResultHandler) second;
                    if (!failed) {
                        JSONObject object = (JSONObject) value;
                        String trialId = LicenseClient.optNonEmptyString(object, "trial_id");
                        long optLong = object.optLong("trial_start_ts", -1L);
                        Long trialStartValue = optLong;
                        Long trialStart = optLong != -1L ? trialStartValue : null;
                        long optLong1 = object.optLong("trial_expire_ts", -1L);
                        Long trialExpireValue = optLong1;
                        Long trialExpire = optLong1 != -1L ? trialExpireValue : null;
                        String machineCode = LicenseClient.optNonEmptyString(object, "machine_code");
                        String licenseToken = LicenseClient.optNonEmptyString(object, "license_token");
                        String status = LicenseClient.optNonEmptyString(object, "status");
                        long optLong2 = object.optLong("cred_reissue_wait_sec", -1L);
                        Long waitValue = optLong2;
                        // Unlike the other numeric fields, the wait is kept only when positive, so
                        // 0 and negative values become null as well as a missing key.
                        Long credReissueWaitSec = optLong2 > 0L ? waitValue : null;
                        String errorCode = LicenseClient.optNonEmptyString(object, "error");
                        String existingTrialStatus = LicenseClient.optNonEmptyString(object, "existing_trial_status");
                        long optLong3 = object.optLong("existing_trial_expire_ts", -1L);
                        Long existingExpireValue = optLong3;
                        Long existingTrialExpire = optLong3 != -1L ? existingExpireValue : null;
                        // matched_dims uses -1 as its absence sentinel, mapped to null like the
                        // timestamps above.
                        int optInt = object.optInt("matched_dims", -1);
                        Integer matchedDimsValue = optInt;
                        Integer matchedDims = optInt != -1 ? matchedDimsValue : null;
                        String message = LicenseClient.optNonEmptyString(object, "message");
                        String licenseGrant = LicenseClient.optNonEmptyString(object, "license_grant");
                        TrialRegisterResponse response = new TrialRegisterResponse(trialId, trialStart, trialExpire,
                                machineCode, licenseToken, status, credReissueWaitSec, errorCode, existingTrialStatus,
                                existingTrialExpire, matchedDims, message, licenseGrant);
                        // The order of checks matters. A machine code marks success even if an
                        // error field is also present. Otherwise the server's error code and
                        // message become a LicenseError, and a reply with neither becomes
                        // REGISTER_FAILED carrying the whole JSON text.
                        if (response.getMachineCode() != null) {
                            callback.invoke(new ResultWrapper(response));
                        } else if (response.getError() != null) {
                            Failure failure = NetShareUtils.toFailure(new LicenseError(response.getError(), response.getMessage()));
                            callback.invoke(new ResultWrapper(failure));
                        } else {
                            Failure failure = NetShareUtils.toFailure(new LicenseError("REGISTER_FAILED", object.toString()));
                            callback.invoke(new ResultWrapper(failure));
                        }
                    }
                    Throwable error = ResultWrapper.exceptionOf(value);
                    if (error != null) {
                        Failure failure = NetShareUtils.toFailure(error);
                        callback.invoke(new ResultWrapper(failure));
                    }
                    return Unit.INSTANCE;
                }
            case 3:
                {
                    Object value = ((ResultWrapper) result).value;
                    boolean failed = value instanceof Failure;
                    Function1 callback = (Function1) this.first;
                    if (!failed) {
                        JSONObject object = (JSONObject) value;
                        // Kind 3 passes the string in second to PayOrder.Companion.parse together
                        // with the JSON. Nothing in this branch catches an exception thrown by
                        // that parse.
                        PayOrder order = PayOrder.Companion.parse(object, (String) second);
                        callback.invoke(new ResultWrapper(order));
                    }
                    Throwable error = ResultWrapper.exceptionOf(value);
                    if (error != null) {
                        Failure failure = NetShareUtils.toFailure(error);
                        callback.invoke(new ResultWrapper(failure));
                    }
                    return Unit.INSTANCE;
                }
            case 4:
                {
                    // Kind 4 turns a verify reply into a LicenseVerifyResponse. The callback comes
                    // from second here, and first is not read.
                    Object value = ((ResultWrapper) result).value;
                    boolean failed = value instanceof Failure;
                    Function1 callback = (Function1) second;
                    if (!failed) {
                        JSONObject object = (JSONObject) value;
                        // A missing features array gives a null list. A present array gives a
                        // list, possibly empty.
                        JSONArray array = object.optJSONArray("features");
                        ArrayList<String> list;
                        if (array != null) {
                            // Walks indices 0 until length. An entry whose getString throws is
                            // turned into a Failure, mapped to null and skipped, so one bad entry
                            // does not drop the whole list.
                            IntRange range = RangesKt.until(0, array.length());
                            list = new ArrayList<>();
                            Iterator iterator = range.iterator();
                            while (iterator.hasNext()) {
                                int index = (Integer) iterator.next();
                                Object string;
                                try {
                                    string = array.getString(index);
                                } catch (Throwable e) {
                                    string = NetShareUtils.toFailure(e);
                                }
                                if (string instanceof Failure) {
                                    string = null;
                                }
                                String feature = (String) string;
                                if (feature != null) {
                                    list.add(feature);
                                }
                            }
                        } else {
                            list = null;
                        }
                        String status = LicenseClient.optNonEmptyString(object, "status");
                        String machineCode = LicenseClient.optNonEmptyString(object, "machine_code");
                        String licenseToken = LicenseClient.optNonEmptyString(object, "license_token");
                        long optLong = object.optLong("expire_ts", -1L);
                        Long expireValue = optLong;
                        Long expireTs = optLong != -1L ? expireValue : null;
                        String errorCode = LicenseClient.optNonEmptyString(object, "error");
                        String message = LicenseClient.optNonEmptyString(object, "message");
                        String expiredFrom = LicenseClient.optNonEmptyString(object, "expired_from");
                        String licenseGrant = LicenseClient.optNonEmptyString(object, "license_grant");
                        Object serverTime;
                        // server_time defaults to 0 when missing. A throw from the read is
                        // captured as a Failure and then also replaced by 0 below.
                        try {
                            serverTime = object.optLong("server_time", 0L);
                        } catch (Throwable e) {
                            serverTime = NetShareUtils.toFailure(e);
                        }
                        Long zero = 0L;
                        long serverTimeValue = ((Number) (serverTime instanceof Failure ? zero : serverTime)).longValue();
                        LicenseVerifyResponse response = new LicenseVerifyResponse(status, machineCode, list,
                                licenseToken, expireTs, errorCode, message, expiredFrom, licenseGrant, serverTimeValue);
                        // A non-null status counts as success. Otherwise the error and message
                        // become a LicenseError, and if neither is set the result is VERIFY_FAILED
                        // with the full JSON text.
                        if (response.getStatus() != null) {
                            callback.invoke(new ResultWrapper(response));
                        } else if (response.getError() != null) {
                            Failure failure = NetShareUtils.toFailure(new LicenseError(response.getError(), response.getMessage()));
                            callback.invoke(new ResultWrapper(failure));
                        } else {
                            Failure failure = NetShareUtils.toFailure(new LicenseError("VERIFY_FAILED", object.toString()));
                            callback.invoke(new ResultWrapper(failure));
                        }
                    }
                    Throwable error = ResultWrapper.exceptionOf(value);
                    if (error != null) {
                        Failure failure = NetShareUtils.toFailure(error);
                        callback.invoke(new ResultWrapper(failure));
                    }
                    return Unit.INSTANCE;
                }
            case 5:
                {
                    // Kind 5 catches exceptions from parseVersionInfo and sends them to the
                    // callback as a failure instead of letting them propagate.
                    Object value = ((ResultWrapper) result).value;
                    boolean failed = value instanceof Failure;
                    Function1 callback = (Function1) this.first;
                    if (!failed) {
                        JSONObject object = (JSONObject) value;
                        Object parsed;
                        try {
                            parsed = license.LicenseClient.parseVersionInfo(object);
                        } catch (Throwable e) {
                            parsed = NetShareUtils.toFailure(e);
                        }
                        if (!(parsed instanceof Failure)) {
                            AppVersionInfo info = (AppVersionInfo) parsed;
                            callback.invoke(new ResultWrapper(info));
                        }
                        Throwable parseError = ResultWrapper.exceptionOf(parsed);
                        if (parseError != null) {
                            Failure failure = NetShareUtils.toFailure(parseError);
                            callback.invoke(new ResultWrapper(failure));
                        }
                    }
                    Throwable error = ResultWrapper.exceptionOf(value);
                    if (error != null) {
                        Failure failure = NetShareUtils.toFailure(error);
                        callback.invoke(new ResultWrapper(failure));
                    }
                    return Unit.INSTANCE;
                }
            case 6:
                {
                    // Kind 6 handles sharer registration. Both machine_code and device_secret must
                    // be non-empty: optString with an empty default plus the length check maps
                    // missing and empty values to null.
                    Object value = ((ResultWrapper) result).value;
                    boolean failed = value instanceof Failure;
                    Function1 callback = (Function1) this.first;
                    if (!failed) {
                        JSONObject object = (JSONObject) value;
                        String machineCode = object.optString("machine_code", "");
                        if (machineCode.length() <= 0) {
                            machineCode = null;
                        }
                        String deviceSecret = object.optString("device_secret", "");
                        if (deviceSecret.length() <= 0) {
                            deviceSecret = null;
                        }
                        if (machineCode != null && deviceSecret != null) {
                            // The LicenseStore comes from the SharerApi held in second.
                            LicenseStore store = ((SharerApi) second).store;
                            // Credentials are stored encrypted; any cached token is dropped.
                            store.prefs.edit().putString("mc", KeystoreCipher.encrypt(machineCode))
                                    .putString("secret", KeystoreCipher.encrypt(deviceSecret)).remove("token")
                                    .remove("token_exp").apply();
                            // already_registered defaults to false when the key is absent. The
                            // callback receives the plain credential values, not the encrypted
                            // ones.
                            ShareRegisterResult registerResult = new ShareRegisterResult(machineCode, deviceSecret,
                                    object.optBoolean("already_registered", false));
                            callback.invoke(new ResultWrapper(registerResult));
                        } else {
                            object.optString("error", "REGISTER_FAILED");
                            // When either credential is missing, the server's error string, or
                            // REGISTER_FAILED if there is none, becomes the exception message.
                            Failure failure = NetShareUtils.toFailure(new Exception(object.optString("error", "REGISTER_FAILED")));
                            callback.invoke(new ResultWrapper(failure));
                        }
                    }
                    Throwable error = ResultWrapper.exceptionOf(value);
                    if (error != null) {
                        Failure failure = NetShareUtils.toFailure(error);
                        callback.invoke(new ResultWrapper(failure));
                    }
                    return Unit.INSTANCE;
                }
            default:
                {
                    // Any other kind handles a ShareRegisterResult for one install item, with the
                    // activity in first and the item in second.
                    ResultWrapper wrapped = (ResultWrapper) result;
                    Object value = wrapped.value;
                    boolean failed = value instanceof Failure;
                    InstallSource item = (InstallSource) second;
                    OperatorToolboxActivity activity = (OperatorToolboxActivity) this.first;
                    if (!failed) {
                        String machineCode = ((ShareRegisterResult) value).machineCode;
                        // On success the item's follow-up work is scheduled on the activity's
                        // executor as an ItemDelayedRunnable with argument 1, rather than run on
                        // the calling thread.
                        activity.executor.execute(new ItemDelayedRunnable(activity, item, 1));
                    }
                    Throwable error = ResultWrapper.exceptionOf(value);
                    if (error != null) {
                        // The error shown on the item is a fixed prefix followed by the exception
                        // message. When the message is null, the exception's simple class name is
                        // used instead.
                        String message = error.getMessage();
                        activity.showError(item, "\u5171\u4eab\u7aef\u8eab\u4efd\u6ce8\u518c\u5931\u8d25\uff1a"
                                .concat(message == null ? error.getClass().getSimpleName() : message));
                    }
                    return Unit.INSTANCE;
                }
        }
    }

    /**
     * Alternate constructor ordered as second, callback, kind. The callback is stored in first.
     */
    public LicenseResultHandler(Object second, Function1 callback, int kind) {
        this.kind = kind;
        this.second = second;
        this.first = callback;
    }
}
