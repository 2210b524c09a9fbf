package app.license.ui;

import com.seldanex.core.license.model.LicenseState;

/**
 * The case number of PurchaseGuideActivity.renderStatus for each LicenseState, by ordinal: 1 EXPIRED, 2 REFUNDED,
 * 3 MIGRATED, 4 UNREGISTERED, 5 TRIAL, 6 LICENSED; REVOKED (0) takes the default, which reads as EXPIRED.
 */
public final class LicenseStateSwitchMap {
    public static final int[] $SwitchMap$com$i3651go$core$license$model$LicenseState = new int[LicenseState.values().length];

    static {
        int[] map = $SwitchMap$com$i3651go$core$license$model$LicenseState;
        map[LicenseState.EXPIRED.ordinal()] = 1;
        map[LicenseState.REFUNDED.ordinal()] = 2;
        map[LicenseState.MIGRATED.ordinal()] = 3;
        map[LicenseState.UNREGISTERED.ordinal()] = 4;
        map[LicenseState.TRIAL.ordinal()] = 5;
        map[LicenseState.LICENSED.ordinal()] = 6;
    }

    private LicenseStateSwitchMap() {
    }
}
