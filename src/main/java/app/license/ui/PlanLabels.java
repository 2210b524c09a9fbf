/*
 * Holds a fixed map from plan keys YEARLY, PERPETUAL and TRIAL to display labels.
 */
package app.license.ui;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public abstract class PlanLabels {
    public static final Object plans = MapsKt.mapOf(new Pair("YEARLY", "年付"), new Pair("PERPETUAL", "终身"), new Pair("TRIAL", "试用"));
}
