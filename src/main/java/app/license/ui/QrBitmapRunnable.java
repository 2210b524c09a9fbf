/*
 * Applies one decoded QR bitmap to PurchaseGuideActivity or stores it. Showing the group QR sets
 * groupQrShown, which the hint tasks check before showing an empty hint. Saving writes the PNG
 * that PurchaseRunnable's cached-load action later decodes and sends back here as action 0.
 */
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

    public QrBitmapRunnable(PurchaseGuideActivity activity, Bitmap bitmap, int action) {
        this.action = action;
        this.activity = activity;
        this.bitmap = bitmap;
    }

    private void showQrCode() {
        Bitmap bitmap = this.bitmap;
        PurchaseGuideActivity activity = this.activity;
        activity.showQrCode(bitmap);
    }

    /**
     * Sets the image, makes it visible and hides the hint. groupQrShown is set only after all
     * three steps succeed, so a null qrImage or qrHint throws before the flag changes.
     */
    private void displayGroupQr() {
        Bitmap bitmap = this.bitmap;
        PurchaseGuideActivity activity = this.activity;
        ImageView image = activity.qrImage;
        if (image != null) {
            image.setImageBitmap(bitmap);
            image = activity.qrImage;
            if (image != null) {
                image.setVisibility(View.VISIBLE);
                View hint = activity.qrHint;
                if (hint != null) {
                    hint.setVisibility(View.GONE);
                    activity.groupQrShown = true;
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("qrHint");
                    throw null;
                }
            }
            Intrinsics.throwUninitializedPropertyAccessException("qrImage");
            throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("qrImage");
        throw null;
    }

    private void showQrCodeAgain() {
        Bitmap bitmap = this.bitmap;
        PurchaseGuideActivity activity = this.activity;
        activity.showQrCode(bitmap);
    }

    /**
     * The stream is closed through closeFinally on both paths. After a compress failure it is
     * closed with that failure passed in and the failure is rethrown; otherwise it is closed
     * normally. PNG is lossless, so the quality of 100 does not change the output.
     */
    private void saveQrToFile() {
        PurchaseGuideActivity activity = this.activity;
        try {
            FileOutputStream out = new FileOutputStream((File) activity.groupQrFile.getValue());
            try {
                this.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Throwable error) {
                CloseableKt.closeFinally(out, error);
                throw error;
            }
            CloseableKt.closeFinally(out, null);
        } catch (Throwable failure) {
            // Any throwable, including a failure to open the file, is passed to NetShareUtils.toFailure rather
            // than thrown out of run.
            NetShareUtils.toFailure(failure);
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
