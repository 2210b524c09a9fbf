package app.tasks;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.View;

import com.seldanex.core.license.ui.PurchaseGuideActivity;
import com.seldanex.provider.OperatorToolboxActivity;

import java.io.File;

import adb.AdbConnection;
import adb.AdbDevice;
import app.base.ActivityHost;
import app.crypto.SharerApi;
import app.toolbox.install.ExceptionAction;
import app.toolbox.install.StatusUpdateAction;
import app.update.UpdateManager;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import license.LicenseClient;

/**
 * The app's int-kind Runnable for background and UI steps: kind selects what run does with a, b and c.
 */
public final class StepTask implements Runnable {
    public final Object a;
    public final Object b;
    public final Object c;
    public final int kind;

    public StepTask(Object a, Object b, Object c, int kind) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 9:
                // The update download is complete and verified: close its dialog, hand the APK to the installer.
                try {
                    ((AlertDialog) this.c).dismiss();
                } catch (Throwable ignored) {
                }
                UpdateManager.installApk((ActivityHost) this.a, (File) this.b);
                return;
            case 10:
                // The update download failed or was cancelled (already logged): close its dialog and say why.
                try {
                    ((AlertDialog) this.c).dismiss();
                } catch (Throwable ignored) {
                }
                Throwable downloadError = (Throwable) this.b;
                UpdateManager.showToast((ActivityHost) this.a, "下载失败：" + (downloadError.getMessage() != null ? downloadError.getMessage() : downloadError.getClass().getSimpleName()));
                return;
            case 6: {
                // Toolbox, off the UI thread: launch car app b on device a; c is the OperatorToolboxActivity.
                AdbDevice device = (AdbDevice) this.a;
                String pkg = (String) this.b;
                OperatorToolboxActivity activity = (OperatorToolboxActivity) this.c;
                try (AdbConnection connection = new AdbConnection(device.host, device.port)) {
                    String output = connection.shell("monkey -p " + OperatorToolboxActivity.shellQuote(pkg) + " -c android.intent.category.LAUNCHER 1", 20000);
                    Ref.BooleanRef ok = new Ref.BooleanRef();
                    ok.element = !output.contains("Error") && !output.contains("No activities") && !output.contains("aborted");
                    Ref.ObjectRef detail = new Ref.ObjectRef();
                    detail.element = output;
                    activity.runOnMain(new StatusUpdateAction(ok, pkg, detail, activity));
                } catch (Exception e) {
                    activity.runOnMain(new ExceptionAction(activity, e, 3));
                }
                return;
            }
            case 1: {
                // GET on the license server: a is the LicenseClient, b the path with its query, c the result callback.
                ((LicenseClient) this.a).request((String) this.b, null, (Function1) this.c);
                return;
            }
            case 4: {
                // Off the UI thread: decode the order's payment QR (b, a base64 PNG) and show it on a with c, the amount.
                PurchaseGuideActivity activity = (PurchaseGuideActivity) this.a;
                String amountText = (String) this.c;
                Bitmap decoded;
                try {
                    byte[] png = Base64.decode((String) this.b, 0);
                    decoded = BitmapFactory.decodeByteArray(png, 0, png.length);
                } catch (Exception e) {
                    decoded = null;
                }
                Bitmap bitmap = decoded;
                activity.runOnUiThread(() -> {
                    if (bitmap != null) {
                        activity.payQrImage.setImageBitmap(bitmap);
                        activity.payQrImage.setVisibility(View.VISIBLE);
                        activity.payStatusText.setText(amountText);
                    } else {
                        activity.payQrImage.setVisibility(View.GONE);
                        activity.payStatusText.setText("无法显示支付二维码，请点「刷新授权状态」后重试");
                    }
                });
                return;
            }
            case 2:
                // On the sharer's executor: a GET signed with the sharer identity (promo link, install ticket).
                ((SharerApi) this.a).call("GET", (String) this.b, null, (Function1) this.c, 0);
                return;
            default:
                throw new IllegalStateException("StepTask kind " + this.kind);
        }
    }
}
