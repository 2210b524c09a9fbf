/*
 * Continues the consumer install once an install-ticket request has answered: it picks the package
 * id and version label, updates the install button and status text, and then queues an
 * ApkInstallTask on the activity's executor. The task does the downloading and pushing to the
 * device, so invoke returns without waiting for it.
 */
package app.toolbox.install;

import com.seldanex.core.license.model.AppVersionInfo;
import com.seldanex.provider.OperatorToolboxActivity;

import adb.AdbDevice;
import kotlin.jvm.functions.Function1;
import app.crypto.InstallTicket;
import app.result.Failure;
import app.result.ResultWrapper;
import kotlin.Unit;
import kotlin.text.StringsKt;

public final class ConsumerApkDownloader implements Function1 {

    public final OperatorToolboxActivity activity;
    public final AdbDevice adbDevice;
    public final AppVersionInfo appVersionInfo;

    @Override
    public final Object invoke(Object object) {
        ResultWrapper resultWrapper = (ResultWrapper) object;
        Object obj = resultWrapper.value;
        // A failed ticket request does not stop the install. ApkInstallTask then receives a null
        // ticket.
        final InstallTicket result = obj instanceof Failure ? null : (InstallTicket) obj;
        if (result == null) {
            Throwable error = ResultWrapper.exceptionOf(obj);
            if (error != null) {
                error.getMessage();
            }
        }
        final AppVersionInfo appVersionInfo = this.appVersionInfo;
        OperatorToolboxActivity activity = this.activity;
        // A null or blank application id falls back to the fixed default package name, so
        // ApkInstallTask never gets a null or blank id; for example "  " becomes null at the blank
        // check and then the default.
        String applicationId = appVersionInfo.getApplicationId();
        if (applicationId != null) {
            if (StringsKt.isBlank(applicationId)) {
                applicationId = null;
            }
            if (applicationId == null) {
                applicationId = "com.seldanex.consumer.compliant";
            }
        } else {
            applicationId = "com.seldanex.consumer.compliant";
        }
        activity.installConsumerButton.setText("\u6b63\u5728\u4e0b\u8f7d\u8f66\u673a\u7aef APK\u2026");
        // The label prefers versionName and uses versionCode only when versionName is null, so a
        // missing name still shows the numeric code.
        Object versionName = appVersionInfo.getVersionName();
        if (versionName == null) {
            versionName = appVersionInfo.getVersionCode();
        }
        activity.showStatus("\u6b63\u5728\u4e0b\u8f7d\u5e76\u63a8\u9001\u8f66\u673a\u7aef v" + versionName + "\u2026");
        // The ticket, the resolved id, the device and the version info are captured here, so later
        // changes to this callback's fields do not reach the running task.
        final ApkInstallTask installTask = new ApkInstallTask(activity, appVersionInfo, this.adbDevice, result, applicationId);
        activity.executor.execute(installTask);
        return Unit.INSTANCE;
    }

    public ConsumerApkDownloader(OperatorToolboxActivity operatorToolboxActivity, AdbDevice adbDevice, AppVersionInfo appVersionInfo) {
        this.activity = operatorToolboxActivity;
        this.adbDevice = adbDevice;
        this.appVersionInfo = appVersionInfo;
    }
}
