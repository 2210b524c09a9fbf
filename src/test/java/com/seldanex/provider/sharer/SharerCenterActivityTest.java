package com.seldanex.provider.sharer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import com.seldanex.provider.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import app.crypto.ShareJsBridge;
import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class SharerCenterActivityTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = standIns.backend;
    }


    @Test
    public void centrePageSignsInWithTheBridgesAuth() throws Exception {
        SharerCenterActivity activity = open();
        assertEquals(backend.baseUrl() + "/sharer/center", shadowOf(activity.webView).getLastLoadedUrl());
        JSONObject auth = new JSONObject(bridge(activity).getAuth());
        assertFalse(auth.getString("mc").isEmpty() || auth.getString("token").isEmpty());
    }

    @Test
    public void anExpiredSessionIsRenewed() throws Exception {
        SharerCenterActivity activity = open();
        JSONObject first = new JSONObject(bridge(activity).getAuth());
        activity.sharer.store.prefs.edit().putLong("token_exp", System.currentTimeMillis() / 1000 - 1).commit();
        JSONObject renewed = new JSONObject(bridge(activity).getAuth());
        assertNotEquals(first.getString("token"), renewed.getString("token"));
    }

    /** Opens the centre on a phone that is not yet a sharer and waits until it registered and loaded the page. */
    private static SharerCenterActivity open() throws Exception {
        SharerCenterActivity activity = Robolectric.buildActivity(SharerCenterActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        for (int i = 0; i < 1000 && web.getLastLoadedUrl() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(activity.sharer.isRegistered());
        return activity;
    }

    private static ShareJsBridge bridge(SharerCenterActivity activity) {
        return (ShareJsBridge) shadowOf(activity.webView).getJavascriptInterface("SharerBridge");
    }
}
