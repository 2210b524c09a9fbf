/*
 * Chooses its work by the mode field. Mode 0 maps a package name to a Pair of label and icon,
 * resolved through ApkMetaLoader for the given device. Any other mode handles the fetched consumer
 * version info. With a usable download URL it requests an install ticket and chains a
 * ConsumerApkDownloader to that request. Otherwise it restores the install controls and reports
 * the error.
 */
package app.toolbox.install;

import android.view.View;

import com.seldanex.core.license.model.AppVersionInfo;
import com.seldanex.provider.OperatorToolboxActivity;

import adb.AdbDevice;
import adb.ApkMetaLoader;
import adb.MetaInfo;
import app.tasks.StepTask;
import kotlin.jvm.functions.Function1;
import app.crypto.SharerApi;
import app.media.TaskHandler;
import app.result.Failure;
import app.result.ResultWrapper;
import kotlin.Unit;
import kotlin.Pair;
import kotlin.text.StringsKt;

public final class ConsumerInstallCallback implements Function1 {

    /**
     * 0 expects a String argument in invoke; every other value expects a ResultWrapper.
     */
    public final int mode;
    public final OperatorToolboxActivity activity;
    public final AdbDevice adbDevice;

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0: {
                String packageName = (String) obj;
                MetaInfo metaInfo = ApkMetaLoader.resolve(this.activity, this.adbDevice, packageName);
                return new Pair(metaInfo.label, metaInfo.icon);
            }
            default:
                ResultWrapper resultWrapper = (ResultWrapper) obj;
                Object value = resultWrapper.value;
                // A Failure value is treated like absent version info, so both reach the error
                // branch below.
                final AppVersionInfo appVersionInfo = value instanceof Failure ? null : (AppVersionInfo) value;
                OperatorToolboxActivity operatorToolboxActivity = this.activity;
                String url;
                // Version info counts as usable only with a non-null, non-blank URL; a success
                // result with a blank URL also takes the error path, which uses the fixed fallback
                // text when no exception message is found.
                if (appVersionInfo != null && (url = appVersionInfo.getUrl()) != null && !StringsKt.isBlank(url)) {
                    Object version = appVersionInfo.getVersionName();
                    if (version == null) {
                        version = appVersionInfo.getVersionCode();
                    }
                    operatorToolboxActivity.showStatus("\u8f66\u673a\u7aef v" + version + "\uff0c\u6b63\u5728\u4e0b\u8f7d\u5e76\u63a8\u9001\u2026");
                    // The sharer service comes from the activity's lazy provider, so it is created
                    // on first use.
                    SharerApi sharerApi = (SharerApi) operatorToolboxActivity.sharerProvider.getValue();
                    ConsumerApkDownloader downloader = new ConsumerApkDownloader(operatorToolboxActivity, this.adbDevice, appVersionInfo);
                    // The downloader is the continuation for the install-ticket request, which
                    // runs on the SharerApi's own executor rather than the activity's.
                    TaskHandler taskHandler = new TaskHandler(9, downloader);
                    StepTask request = new StepTask(sharerApi, "/v1/sharer/install-ticket", taskHandler, 2);
                    sharerApi.executor.execute(request);
                } else {
                    Throwable throwable = ResultWrapper.exceptionOf(resultWrapper.value);
                    String message;
                    // A null exception or a null message both select the fixed fallback text.
                    if (throwable == null || (message = throwable.getMessage()) == null) {
                        message = "\u670d\u52a1\u7aef\u672a\u53d1\u5e03\u8f66\u673a\u7aef\u7248\u672c\u6e05\u5355";
                    }
                    // Re-enables the button and hides the progress panel so the
                    // user can retry.
                    operatorToolboxActivity.installConsumerButton.setEnabled(true);
                    operatorToolboxActivity.installConsumerButton.setText("\u5b89\u88c5\u661f\u968f\u5230\u8f66\u673a");
                    operatorToolboxActivity.pushProgressPanel.setVisibility(View.GONE);
                    // The same prefixed message goes both to the status line and to an alert
                    // dialog.
                    operatorToolboxActivity.statusText.setText("\u83b7\u53d6\u8f66\u673a\u7aef\u7248\u672c\u5931\u8d25\uff1a".concat(message));
                    operatorToolboxActivity.showAlert("\u5b89\u88c5\u5931\u8d25",
                            "\u83b7\u53d6\u8f66\u673a\u7aef\u7248\u672c\u5931\u8d25\uff1a".concat(message));
                }
                break;
        }
        return Unit.INSTANCE;
    }

    public ConsumerInstallCallback(int mode, OperatorToolboxActivity operatorToolboxActivity, AdbDevice adbDevice) {
        this.mode = mode;
        this.activity = operatorToolboxActivity;
        this.adbDevice = adbDevice;
    }
}
