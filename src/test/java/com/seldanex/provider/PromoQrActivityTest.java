/*
 * Tests PromoQrActivity against the StandIns backend. open sets the secure ANDROID_ID so that each
 * simulated phone registers its own identity, builds the activity, and polls until the code line
 * is filled. The tests cover the shown code and link, sharing through a chooser, binding a
 * referrer code, the server's refusal, an empty input that sends nothing, and retrying a failed
 * registration once the base URL is fixed. await pumps the main looper between 10 ms sleeps
 * because network replies arrive from other threads.
 */
package com.seldanex.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import app.license.BaseUrlConfig;
import app.license.BaseUrlMode;
import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PromoQrActivityTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = standIns.backend;
    }


    @Test
    public void registersShowsCodeAndUrlSharesAndBindsAReferrer() throws Exception {
        PromoQrActivity friend = open("friend-phone");
        // The code is the code line with its label prefix removed; the text below it must be the
        // backend's /promo address with that code as ref.
        String friendCode = friend.qrUrlText.getText().toString().replace("推荐码：", "");
        assertEquals(backend.baseUrl() + "/promo?ref=" + friendCode, friend.qrTipText.getText().toString());
        assertEquals(View.GONE, friend.qrHint.getVisibility());
        assertEquals(friend.getString(R.string.promo_note_default), friend.qrLabel.getText().toString());

        // Another phone (its own identity) shares its link and binds the friend's code.
        RuntimeEnvironment.getApplication().getSharedPreferences("gallarel_sharer_creds", 0).edit().clear().commit();
        PromoQrActivity me = open("my-phone");
        assertNotEquals("推荐码：" + friendCode, me.qrUrlText.getText().toString());
        me.findViewById(R.id.btnBindInstall).performClick();
        Intent chooser = shadowOf(me).getNextStartedActivity();
        // The started activity is the chooser, and the actual share intent travels in its
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(me.qrTipText.getText().toString()));
        // A lowercase code padded with spaces must still bind successfully.
        me.inputField.setText(" " + friendCode.toLowerCase() + " ");
        me.findViewById(R.id.btnScanInviteQr).performClick();
        await(() -> me.statusText.getText().toString().equals("绑定成功"));
    }

    @Test
    public void refusedBindingShowsTheServersError() throws Exception {
        PromoQrActivity me = open("my-phone");
        me.inputField.setText("ZZZZZZ");
        me.findViewById(R.id.btnScanInviteQr).performClick();
        // The server's error code is shown after the failure prefix.
        await(() -> me.statusText.getText().toString().equals("绑定失败：REF_CODE_NOT_FOUND"));
    }

    @Test
    public void emptyReferralCodeIsNotSent() throws Exception {
        PromoQrActivity me = open("my-phone");
        String status = me.statusText.getText().toString();
        me.inputField.setText("   ");
        me.findViewById(R.id.btnScanInviteQr).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请输入推荐人推荐码", ShadowToast.getTextOfLatestToast());
        // The unchanged status text shows that no request went out.
        assertEquals(status, me.statusText.getText().toString());
    }

    @Test
    public void refreshRetriesAFailedRegistration() throws Exception {
        // Binding a socket and then closing it yields a loopback port with nothing listening, so
        // registration fails to connect.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        BaseUrlConfig.setBaseUrl("http://127.0.0.1:" + closed.getLocalPort(), BaseUrlMode.MANUAL);
        PromoQrActivity me = Robolectric.buildActivity(PromoQrActivity.class).setup().get();
        await(() -> me.statusText.getText().toString().equals("注册失败，请检查网络后点「刷新」重试"));

        // The address mended, 刷新 registers and shows the code.
        BaseUrlConfig.setBaseUrl(backend.baseUrl(), BaseUrlMode.MANUAL);
        me.findViewById(R.id.btnRefreshQr).performClick();
        await(() -> me.qrUrlText.getText().toString().startsWith("推荐码："));
    }

    /** Opens the promo QR screen as the phone with this android id and waits for its promo link. */
    private PromoQrActivity open(String androidId) throws Exception {
        // The id is set before the activity is built, so registration runs as this phone.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        PromoQrActivity activity = Robolectric.buildActivity(PromoQrActivity.class).setup().get();
        await(() -> activity.qrUrlText.getText().length() > 0);
        return activity;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 1000 rounds of 10 ms, about 10 s; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
