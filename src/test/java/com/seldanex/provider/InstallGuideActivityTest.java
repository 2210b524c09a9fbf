/*
 * Checks InstallGuideActivity's WebView handling in one pass: the page it loads, back presses that
 * go back in the WebView while it has history and finish the activity once it has none, and the
 * scan button that starts PromoQrActivity.
 */
package com.seldanex.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class InstallGuideActivityTest {
    @Test
    public void guideLoadsItsUrlGoesBackAndOpensTheQrScreen() {
        InstallGuideActivity activity = Robolectric.buildActivity(InstallGuideActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals("https://www.guide-site.example/guide/install.html", web.getLastLoadedUrl());

        // The shadow's canGoBack flag decides which branch onBackPressed takes; with history the
        // WebView goes back once and the activity stays open.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btnGuideScanQr).performClick();
        assertEquals(PromoQrActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
