/*
 * Loads a QR bitmap on whatever thread runs it and reports back on the activity's UI thread. Mode
 * 0 opens source as a URL with 10-second connect and read timeouts and decodes the stream; any
 * other mode Base64-decodes source and decodes the bytes. On success it posts a QrBitmapRunnable
 * with code 1 or 2, and on any throwable it posts a PurchaseRunnable with code 3 or 4, so each run
 * posts exactly one runnable.
 */
package app.license.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.seldanex.core.license.ui.PurchaseGuideActivity;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Decodes a bitmap off the main thread and hands the result, or the failure,
 * back to the activity on the UI thread. Mode 0 downloads the image from a URL;
 * any other mode decodes Base64 image data.
 */
public final class BitmapLoadTask implements Runnable {
    public final int mode;
    public final PurchaseGuideActivity activity;
    public final String source;

    public BitmapLoadTask(final int mode, final PurchaseGuideActivity activity, final String source) {
        this.mode = mode;
        this.activity = activity;
        this.source = source;
    }

    @Override
    public final void run() {
        final PurchaseGuideActivity activity = this.activity;
        final String source = this.source;
        switch (mode) {
            case 0: {
                Bitmap bitmap;
                boolean failed;
                try {
                    final URLConnection conn = (new URL(source)).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    try (InputStream input = conn.getInputStream()) {
                        // BitmapFactory returns null rather than throwing for data it cannot
                        // decode, so an unreadable image still takes the success path, with a null
                        // bitmap.
                        bitmap = BitmapFactory.decodeStream(input);
                    }
                    failed = false;
                } catch (Throwable e) {
                    bitmap = null;
                    failed = true;
                }

                if (!failed) {
                    activity.runOnUiThread(new QrBitmapRunnable(activity, bitmap, 1));
                }

                if (failed) {
                    activity.runOnUiThread(new PurchaseRunnable(activity, 3));
                }
                return;
            }
            default: {
                Bitmap bitmap;
                boolean failed;
                try {
                    // Malformed Base64 throws IllegalArgumentException and takes the code 4 path.
                    final byte[] raw = Base64.decode(source, Base64.DEFAULT);
                    // A null bitmap from unreadable image bytes also takes the success path here,
                    // just as on the URL path.
                    bitmap = BitmapFactory.decodeByteArray(raw, 0, raw.length);
                    failed = false;
                } catch (Throwable e) {
                    bitmap = null;
                    failed = true;
                }

                if (!failed) {
                    activity.runOnUiThread(new QrBitmapRunnable(activity, bitmap, 2));
                }

                if (failed) {
                    activity.runOnUiThread(new PurchaseRunnable(activity, 4));
                }
                return;
            }
        }
    }
}
