/*
 * Handles dialog buttons whose meaning depends on kind, with owner and payload cast to different
 * types for each kind. Kind 0 opens app settings or requests a permission. Kind 1 starts a
 * latest-version query for the consumer channel on behalf of an ADB device. Kind 2 saves a typed
 * base URL. Any other kind cancels a running HTTP transfer.
 */
package app.toolbox.install;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.seldanex.provider.MainActivity;
import com.seldanex.provider.OperatorToolboxActivity;

import adb.AdbDevice;
import app.license.BaseUrlConfig;
import app.license.BaseUrlMode;
import app.license.LicenseResultHandler;
import app.gallarel.net.NetShareUtils;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import license.LicenseClient;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object payload;

    public DialogClickListener(Object owner, int kind, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.owner;
                // When openAppSettings returns false, the runtime request for the permission named
                // by payload is made instead, with request code 1002.
                if (!AppUtils.openAppSettings(mainActivity)) {
                    ActivityCompat.requestPermissions(mainActivity, new String[]{(String) this.payload}, 1002);
                    return;
                }
                return;
            case 1:
                OperatorToolboxActivity operatorToolboxActivity = (OperatorToolboxActivity) this.owner;
                View view = operatorToolboxActivity.installConsumerButton;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("installConsumerButton");
                    throw null;
                }
                // Disabling the button keeps further taps from starting a second query while this
                // one runs. The button is a lateinit property, so reading it while unset throws.
                view.setEnabled(false);
                TextView textView = operatorToolboxActivity.installConsumerButton;
                if (textView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("installConsumerButton");
                    throw null;
                }
                textView.setText("正在查询车机端版本…");
                operatorToolboxActivity.appendLog("正在查询车机端最新版…");
                LicenseClient consumerLicenseClient = new LicenseClient();
                // The callback carries both the activity and the device, so the query result is
                // tied to this device.
                ConsumerInstallCallback callback = new ConsumerInstallCallback(1, operatorToolboxActivity, (AdbDevice) this.payload);
                consumerLicenseClient.submit("/v1/app/latest?channel=".concat("consumer"), new LicenseResultHandler(consumerLicenseClient, callback, 5));
                return;
            case 2:
                // Surrounding whitespace is trimmed. Blank input saves nothing and shows no
                // status.
                String url = StringsKt.trim(((EditText) this.owner).getText().toString()).toString();
                if (!StringsKt.isBlank(url)) {
                    BaseUrlConfig.setBaseUrl(url, BaseUrlMode.MANUAL);
                    ((OperatorToolboxActivity) this.payload).showStatus("已保存：".concat(url));
                    return;
                }
                return;
            default:
                // payload is a one-element array that holds the connection, and its slot may still
                // be null. owner is the cancel flag.
                HttpURLConnection[] connectionSlot = (HttpURLConnection[]) this.payload;
                ((AtomicBoolean) this.owner).set(true);
                try {
                    HttpURLConnection connection = connectionSlot[0];
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (Throwable th) {
                    // A throw from disconnect is handed to toFailure and the result is dropped, so
                    // the dialog is still dismissed.
                    NetShareUtils.toFailure(th);
                }
                dialogInterface.dismiss();
                return;
        }
    }
}
