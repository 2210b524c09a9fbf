/*
 * Bridges results back into MainActivity in two ways. As an activity-result callback it resumes
 * sharing after the Bluetooth-enable prompt. As a one-argument function, the kind fixed at
 * construction decides how each value is handled: kinds 1 and 4 wrap a ResultWrapper in a
 * ShareResultRunnable (variant 0 or 1) and run it on the UI thread. Kinds 2, 3 and any other kind
 * append the given string to the log.
 */
package app.toolbox.install;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.seldanex.provider.MainActivity;

import app.result.ResultWrapper;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ActivityResultHandler implements ActivityResultCallback, Function1 {

    public final int kind;
    public final MainActivity activity;

    public ActivityResultHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        ActivityResult activityResult = (ActivityResult) obj;
        // The ActivityResult itself is never inspected; only the adapter state after the prompt
        // decides the branch. Sharing starts in both cases, but when Bluetooth stayed off a
        // network-only status is set first.
        if (this.activity.isBluetoothEnabled()) {
            this.activity.appendLog("蓝牙已开启 · 继续开启共享");
            this.activity.startSharing();
            return;
        }
        this.activity.appendLog("用户未开启蓝牙 · 以纯网络模式开启共享");
        this.activity.setStatus("蓝牙未开启 · 仅通过网络通道共享");
        this.activity.startSharing();
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must match the kind, a ResultWrapper for 1 and 4 and a String otherwise, or
        // the cast throws ClassCastException; every branch returns Unit.INSTANCE.
        switch (this.kind) {
            case 1:
                ResultWrapper resultWrapper = (ResultWrapper) obj;
                // runOnUiThread runs the runnable on the main thread whichever thread calls
                // invoke.
                this.activity.runOnUiThread(new ShareResultRunnable(resultWrapper, this.activity, 0));
                return Unit.INSTANCE;
            case 2:
                String str = (String) obj;
                this.activity.appendLog(str);
                return Unit.INSTANCE;
            case 3:
                String str2 = (String) obj;
                this.activity.appendLog(str2);
                return Unit.INSTANCE;
            case 4:
                ResultWrapper resultWrapper2 = (ResultWrapper) obj;
                // PrivacyWithdrawListener builds this kind to receive the withdraw-consent
                // response.
                this.activity.runOnUiThread(new ShareResultRunnable(resultWrapper2, this.activity, 1));
                return Unit.INSTANCE;
            default:
                String str3 = (String) obj;
                this.activity.appendLog(str3);
                return Unit.INSTANCE;
        }
    }
}
