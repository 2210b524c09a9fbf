package com.seldanex.provider;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

import app.license.BaseUrlConfig;
import app.license.BaseUrlMode;
import app.toolbox.install.AppUtils;
import stubs.backend.Backend;
import stubs.keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ShotTmpTest {
    static void shot(View v, String name) throws Exception {
        int w = v.getWidth() > 0 ? v.getWidth() : 1233, h = v.getHeight() > 0 ? v.getHeight() : 2673;
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/shell-" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void render() throws Exception {
        AndroidKeyStoreProvider.install();
        Backend backend = new Backend(0, new java.io.File("/tmp/shell-shot-data"));
        BaseUrlConfig.setBaseUrl(backend.baseUrl(), BaseUrlMode.MANUAL);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // consent dialog first
        MainActivity gate = Robolectric.buildActivity(MainActivity.class).setup().get();
        shot(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), "consent");
        app.getSharedPreferences("gallarel_eula", 0).edit().putBoolean("agreed_v1", true).apply();
        app.getSharedPreferences("gallarel_privacy", 0).edit().putString("consent_version", "location_sharing_v1").apply();
        java.util.ArrayList<String> all = new java.util.ArrayList<>(AppUtils.getRequiredPermissions());
        all.add("android.permission.ACCESS_BACKGROUND_LOCATION");
        shadowOf(app).grantPermissions(all.toArray(new String[0]));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 100; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        app.getSharedPreferences("gallarel_license", 0).edit().putString("status", "TRIAL").putLong("trial_expire_ts", System.currentTimeMillis() / 1000 + 86400).commit();
        shot(a.getWindow().getDecorView(), "idle");
        a.shareButton.performClick();
        for (int i = 0; i < 50; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        shot(a.getWindow().getDecorView(), "sharing");
        a.showRunSettingsDialog();
        shot(a.runSettingsDialog.getWindow().getDecorView(), "runsettings");
        a.runSettingsDialog.dismiss();
        app.getSharedPreferences("gallarel_ui", 0).edit().putInt("theme_mode", 2).commit();
        MainActivity d = Robolectric.buildActivity(MainActivity.class).setup().get();
        shot(d.getWindow().getDecorView(), "dark");
        backend.stop();
    }
}
