package app.license.ui;

import u1.r_2;
import t1.a_2;

public abstract class PlanLabels {
    /**
     * Lists the plan keys YEARLY, PERPETUAL and TRIAL, each given with its display label.
     */
    public static final Object plans = r_2.g0(new a_2("YEARLY", "年付"), new a_2("PERPETUAL", "终身"), new a_2("TRIAL", "试用"));
}
