/*
 * Tests LicenseManager's rules with Robolectric by writing the same SharedPreferences file the
 * manager reads and checking the state it derives. Grants are built here with a fresh RSA key, the
 * way the verifier expects them, so a grant not signed with the embedded key is refused and a
 * stored trial that holds one counts as expired. Other tests cover the time tracker, which never
 * goes below a saved wall-clock high-water mark until the server time corrects it; the 30-day
 * trial cap on a manual server; and the mapping of each stored status to a state, to the
 * purchase-guide flag and to the sharing gate.
 */
package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.seldanex.core.license.model.LicenseState;
import com.seldanex.core.license.ui.PurchaseGuideActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

import app.license.grant.GrantResult;
import app.license.grant.InvalidLicense;
import app.license.grant.VerifyStatus;
import app.toolbox.install.SharingManager;

/** The rules the licence job rests on: grant checks, the trusted clock, the trial cap, the states and the gate. */
@RunWith(RobolectricTestRunner.class)
public class LicenseRulesTest {
    /**
     * Seconds in a day; every time in these tests is in epoch seconds.
     */
    private static final long DAY = 86400L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The file LicenseManager reads, so writes here change the state it reports.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("gallarel_license", 0);

    @Test
    public void aGrantNotSignedWithTheEmbeddedKeyIsRefusedAndEndsTheTrial() throws Exception {
        // Generated on each run, so it is never the embedded key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        LicenseManager manager = new LicenseManager(app);
        // The manager's own clock, the one it checks exp against.
        long now = manager.timeTracker.currentServerTimeSec();
        // A well-formed payload, bound to fp-1 and running for another day, so the signature is
        // the only fault.
        JSONObject payload = new JSONObject().put("v", 1).put("feature", "trial").put("fp", "fp-1").put("exp", now + DAY);
        String grant = grant(pair.getPrivate(), payload);

        // Not signed with the embedded key: refused, and a stored trial holding it is over.
        assertEquals(VerifyStatus.BAD_SIGNATURE, status(manager.trialVerifier.verify(grant, "fp-1")));
        // commit rather than apply, so the values are written before the manager reads them.
        prefs.edit().putString("status", "TRIAL").putString("trial_grant", grant).putString("device_fp", "fp-1")
                .putLong("trial_expire_ts", now + DAY).commit();
        // By time the trial still runs, but its grant fails verification, so the state is EXPIRED.
        assertEquals(LicenseState.EXPIRED, manager.getLicenseState());
        assertFalse(manager.allowsSharing());

        // A grant with no "." cannot be split into body and signature, which gives MALFORMED
        // rather than BAD_SIGNATURE.
        assertEquals(VerifyStatus.MALFORMED, status(manager.trialVerifier.verify("no-separator", "fp-1")));
    }

    @Test
    public void aWallClockSetBackIsCaughtAndTheServerTimeCorrectsIt() {
        long wall = System.currentTimeMillis() / 1000;
        // The saved high-water mark is 10 days past the wall clock: the clock was set back since.
        prefs.edit().putLong("max_seen_wall_sec", wall + 10 * DAY).putString("status", "TRIAL")
                .putLong("trial_expire_ts", wall + DAY).commit();
        // Created after the saved mark is written.
        LicenseManager manager = new LicenseManager(app);
        // The tracker's time is never below the mark, so a trial ending one day after the wall
        // clock already counts as EXPIRED.
        assertTrue(manager.timeTracker.currentServerTimeSec() >= wall + 10 * DAY);
        assertEquals(LicenseState.EXPIRED, manager.getLicenseState());

        // A server time within 60 s leaves the clock; one further behind pulls it back.
        assertFalse(TimeTracker.syncWithServer(manager.timeTracker, wall + 10 * DAY - 30));
        // Ten days behind: the tracker moves back to the server time, the trial again has a day
        // left, and the state returns to TRIAL.
        assertTrue(TimeTracker.syncWithServer(manager.timeTracker, wall));
        // The extra second allows for the clock ticking between the sync and the read.
        assertTrue(manager.timeTracker.currentServerTimeSec() <= wall + 1);
        assertEquals(LicenseState.TRIAL, manager.getLicenseState());
    }

    @Test
    public void aServerOtherThanTheOfficialOneGetsAtMost30TrialDays() {
        // A manual loopback address counts as a server other than the official one.
        BaseUrlConfig.setBaseUrl("http://127.0.0.1:8000", BaseUrlMode.MANUAL);
        LicenseManager manager = new LicenseManager(app);
        long now = manager.timeTracker.currentServerTimeSec();
        // One hundred days are asked for, but only 30 days from now are stored.
        manager.setTrialExpireTs(now + 100 * DAY);
        long capped = prefs.getLong("trial_expire_ts", 0L);
        // Up to 2 s of slack for the time that passes inside setTrialExpireTs.
        assertTrue(capped >= now + 30 * DAY && capped <= now + 30 * DAY + 2);
        manager.setTrialExpireTs(now + DAY);
        // A value under the cap is stored unchanged.
        assertEquals(now + DAY, prefs.getLong("trial_expire_ts", 0L));
    }

    @Test
    public void onlyARunningTrialOrAVerifiedLicenceLetsSharingStart() {
        LicenseManager manager = new LicenseManager(app);
        // The trial end lies a day ahead, so the TRIAL status is live.
        prefs.edit().putLong("trial_expire_ts", manager.timeTracker.currentServerTimeSec() + DAY).commit();
        // putString with null removes the key, so the first case has no stored status and maps to
        // UNREGISTERED.
        String[] statuses = {null, "EXPIRED", "REVOKED", "REFUNDED", "MIGRATED", "LICENSED", "TRIAL"};
        LicenseState[] states = {LicenseState.UNREGISTERED, LicenseState.EXPIRED, LicenseState.REVOKED,
                LicenseState.REFUNDED, LicenseState.MIGRATED, LicenseState.LICENSED, LicenseState.TRIAL};
        // The guide is shown for UNREGISTERED and the three ended states before MIGRATED, and not
        // for MIGRATED, LICENSED or TRIAL.
        boolean[] guide = {true, true, true, true, false, false, false};
        for (int i = 0; i < statuses.length; i++) {
            prefs.edit().putString("status", statuses[i]).commit();
            assertEquals(states[i], manager.getLicenseState());
            // The status string is the failure message, so a failing case names itself.
            assertEquals(statuses[i], guide[i], manager.getLicenseState().getNeedsPurchaseGuide());
            // LICENSED without a grant that verifies here does not count.
            assertEquals(statuses[i], i == 6, manager.allowsSharing());
        }

        prefs.edit().putString("status", "EXPIRED").commit();
        // Under EXPIRED the gate refuses: requestStart returns false.
        assertFalse(SharingManager.requestStart(app, null));
        Intent next = shadowOf(app).getNextStartedActivity();
        // The refusal opens PurchaseGuideActivity.
        assertEquals(PurchaseGuideActivity.class.getName(), next.getComponent().getClassName());
        // Sharing stays off after the refusal.
        assertFalse(SharingManager.sharing);
    }

    private static VerifyStatus status(GrantResult result) {
        // A failed verification returns InvalidLicense, whose status the tests compare.
        return ((InvalidLicense) result).status;
    }

    /**
     * Builds a grant as the URL-safe, unpadded, unwrapped Base64 of the JSON body, then ".", then
     * the Base64 of the SHA256withRSA signature over those same body bytes.
     */
    private static String grant(PrivateKey key, JSONObject payload) throws Exception {
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(body);
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return Base64.encodeToString(body, flags) + "." + Base64.encodeToString(signature.sign(), flags);
    }
}
