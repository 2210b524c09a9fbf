package app.savedstate;

import D1.g_2;

import androidx.lifecycle.l_2;
import androidx.lifecycle.p_2;
import androidx.lifecycle.r_2;

public final class LifecycleStateObserver implements p_2 {
    public final CompoundButtonHelper registry;

    public LifecycleStateObserver(CompoundButtonHelper registry) {
        this.registry = registry;
    }

    @Override
    public final void b(r_2 owner, l_2 event) {
        CompoundButtonHelper registry = this.registry;
        g_2.e(registry, "this$0");
        // Only start and stop change the flag. Every other event leaves it unchanged, so started
        // reflects the last start or stop seen.
        if (event == l_2.ON_START) {
            registry.started = true;
        } else if (event == l_2.ON_STOP) {
            registry.started = false;
        }
    }
}
