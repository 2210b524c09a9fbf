package androidx.emoji2.text;

/**
 * The app's int-kind Runnable for background and UI steps (the name its callers use): kind selects what run
 * does with a, b and c.
 */
public final class k_2 implements Runnable {
    public final Object a;
    public final Object b;
    public final Object c;
    public final int kind;

    public k_2(Object a, Object b, Object c, int kind) {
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
                    ((android.app.AlertDialog) this.c).dismiss();
                } catch (Throwable ignored) {
                }
                app.update.UpdateManager.installApk((app.base.ActivityHost) this.a, (java.io.File) this.b);
                return;
            case 10:
                // The update download failed or was cancelled (already logged): close its dialog and say why.
                try {
                    ((android.app.AlertDialog) this.c).dismiss();
                } catch (Throwable ignored) {
                }
                Throwable downloadError = (Throwable) this.b;
                app.update.UpdateManager.showToast((app.base.ActivityHost) this.a, "下载失败：" + (downloadError.getMessage() != null ? downloadError.getMessage() : downloadError.getClass().getSimpleName()));
                return;
            case 6: {
                // Toolbox, off the UI thread: launch car app b on device a; c is the OperatorToolboxActivity.
                adb.AdbDevice device = (adb.AdbDevice) this.a;
                String pkg = (String) this.b;
                com.seldanex.provider.OperatorToolboxActivity activity = (com.seldanex.provider.OperatorToolboxActivity) this.c;
                try (adb.AdbConnection connection = new adb.AdbConnection(device.host, device.port)) {
                    String output = connection.shell("monkey -p " + com.seldanex.provider.OperatorToolboxActivity.shellQuote(pkg) + " -c android.intent.category.LAUNCHER 1", 20000);
                    kotlin.jvm.internal.Ref.BooleanRef ok = new kotlin.jvm.internal.Ref.BooleanRef();
                    ok.element = !output.contains("Error") && !output.contains("No activities") && !output.contains("aborted");
                    kotlin.jvm.internal.Ref.ObjectRef detail = new kotlin.jvm.internal.Ref.ObjectRef();
                    detail.element = output;
                    activity.runOnMain(new app.toolbox.install.StatusUpdateAction(ok, pkg, detail, activity));
                } catch (Exception e) {
                    activity.runOnMain(new app.toolbox.install.ExceptionAction(activity, e, 3));
                }
                return;
            }
            case 1: {
                // GET on the license server: a is the LicenseClient, b the path with its query, c the result callback.
                license.LicenseClient client = (license.LicenseClient) this.a;
                kotlin.jvm.functions.Function1 callback = (kotlin.jvm.functions.Function1) this.c;
                java.net.HttpURLConnection connection;
                try {
                    connection = (java.net.HttpURLConnection) new java.net.URL(app.license.BaseUrlConfig.getBaseUrl() + this.b).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(15000);
                    connection.setRequestProperty("Accept", "application/json");
                } catch (Exception e) {
                    license.LicenseClient.fallbackToDiscovery();
                    client.mainHandler.post(new license.ErrorResultTask(callback, e, 1));
                    return;
                }
                client.handleResponse(connection, callback);
                return;
            }
            case 4: {
                // Off the UI thread: decode the order's payment QR (b, a base64 PNG) and show it on a with c, the amount.
                com.seldanex.core.license.ui.PurchaseGuideActivity activity = (com.seldanex.core.license.ui.PurchaseGuideActivity) this.a;
                String amountText = (String) this.c;
                android.graphics.Bitmap decoded;
                try {
                    byte[] png = android.util.Base64.decode((String) this.b, 0);
                    decoded = android.graphics.BitmapFactory.decodeByteArray(png, 0, png.length);
                } catch (Exception e) {
                    decoded = null;
                }
                android.graphics.Bitmap bitmap = decoded;
                activity.runOnUiThread(() -> {
                    if (bitmap != null) {
                        activity.payQrImage.setImageBitmap(bitmap);
                        activity.payQrImage.setVisibility(android.view.View.VISIBLE);
                        activity.payStatusText.setText(amountText);
                    } else {
                        activity.payQrImage.setVisibility(android.view.View.GONE);
                        activity.payStatusText.setText("无法显示支付二维码，请点「刷新授权状态」后重试");
                    }
                });
                return;
            }
            case 2:
                // On the sharer's executor: a GET signed with the sharer identity (promo link, install ticket).
                ((app.crypto.SharerApi) this.a).call("GET", (String) this.b, null, (kotlin.jvm.functions.Function1) this.c, 0);
                return;
            default:
                throw new IllegalStateException("k_2 kind " + this.kind);
        }
    }
}
