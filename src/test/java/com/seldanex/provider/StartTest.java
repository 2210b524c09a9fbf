package com.seldanex.provider;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The README's start: the app from its launcher as a new user opens it, its backend set to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final StandIns standIns = new StandIns();

    @Test
    public void launcherOpensOnTheTerms() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GpsApp);
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog terms = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        assertTrue(terms.findViewById(R.id.consentAgree).isShown());
    }
}
