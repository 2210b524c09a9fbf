package com.seldanex.provider;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.license.BaseUrlConfig;
import app.license.BaseUrlMode;
import stubs.backend.Backend;
import stubs.keystore.AndroidKeyStoreProvider;

/** The README's start: the app from its launcher as a new user opens it, its backend set to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void launcherOpensOnTheTerms() throws Exception {
        AndroidKeyStoreProvider.install();
        Backend backend = new Backend(0, tmp.newFolder());
        try {
            BaseUrlConfig.setBaseUrl(backend.baseUrl(), BaseUrlMode.MANUAL);
            assertTrue(RuntimeEnvironment.getApplication() instanceof GpsApp);
            Robolectric.buildActivity(MainActivity.class).setup();
            AlertDialog terms = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(terms.isShowing());
            assertTrue(terms.findViewById(R.id.consentAgree).isShown());
        } finally {
            backend.stop();
        }
    }
}
