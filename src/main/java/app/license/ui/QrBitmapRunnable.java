package app.license.ui;

import kotlin.io.CloseableKt;
import app.gallarel.net.NetShareUtils;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.seldanex.core.license.ui.PurchaseGuideActivity;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;

/**
 * Action 0 shows the group QR, 1 and 2 both call showQrCode, and any other value writes the bitmap
 * to the file from groupQrFile.getValue().
 */
public final class QrBitmapRunnable implements Runnable {
    public final int action;
    public final PurchaseGuideActivity activity;
    public final Bitmap bitmap;

    public QrBitmapRunnable(PurchaseGuideActivity purchaseGuideActivity, Bitmap bitmap, int action) {
        this.action = action;
        this.activity = purchaseGuideActivity;
        this.bitmap = bitmap;
    }

    private void showQrCode() {
        Bitmap bitmap = this.bitmap;
        PurchaseGuideActivity activity = this.activity;
        Set set = PurchaseGuideActivity.unusableStates;
        activity.showQrCode(bitmap);
    }

    private void displayGroupQr() {
        Bitmap bitmap = this.bitmap;
        PurchaseGuideActivity activity = this.activity;
        ImageView view = activity.qrImage;
        if (view != null) {
            view.setImageBitmap(bitmap);
            view = activity.qrImage;
            if (view != null) {
                view.setVisibility(0);
                View view2 = activity.qrHint;
                if (view2 != null) {
                    view2.setVisibility(8);
                    // Set only after the image is shown and the hint hidden. Hint posts check it
                    // to avoid covering a displayed QR.
                    activity.groupQrShown = true;
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("qrHint");
                    throw null;
                }
            }
            // A null qrImage on either read stops here before the hint is touched.
            Intrinsics.throwUninitializedPropertyAccessException("qrImage");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("qrImage");
        throw null;
    }

    private void showQrCodeAgain() {
        Bitmap bitmap = this.bitmap;
        PurchaseGuideActivity activity = this.activity;
        Set set = PurchaseGuideActivity.unusableStates;
        activity.showQrCode(bitmap);
    }

    private void saveQrToFile() {
        PurchaseGuideActivity activity = this.activity;
        Set set = PurchaseGuideActivity.unusableStates;
        try {
            // This is the same file that PurchaseRunnable action 0 reads back as the cached QR.
            FileOutputStream fileOutputStream = new FileOutputStream((File) activity.groupQrFile.getValue());
            try {
                // PNG is lossless, so the quality value 100 is ignored.
                this.bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            } catch (Throwable th) {
                CloseableKt.closeFinally(fileOutputStream, th);
                throw th;
            }
            CloseableKt.closeFinally(fileOutputStream, null);
        } catch (Throwable th2) {
            // Any throwable, including a failure to open the file, is passed to NetShareUtils.toFailure rather
            // than thrown out of run.
            NetShareUtils.toFailure(th2);
        }
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                displayGroupQr();
                return;
            case 1:
                showQrCode();
                return;
            case 2:
                showQrCodeAgain();
                return;
            default:
                saveQrToFile();
                return;
        }
    }
}
