package app.savedstate;

import D1.g_2;

import android.os.Bundle;

import app.savedstate.d_2;
import d.h_2;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * kind picks the behaviour and the type of target. With 0, target is a set of class names. With 1,
 * target is an h_2 host.
 */
public final class RestoredClassesProvider implements d_2 {
    public final int kind;
    public final Object target;

    public RestoredClassesProvider(CompoundButtonHelper registry) {
        this.kind = 0;
        g_2.e(registry, "registry");
        this.target = new LinkedHashSet();
        // Registration throws if another provider already uses this key.
        registry.registerSavedStateProvider("androidx.savedstate.Restarter", this);
    }

    @Override
    public final Bundle a() {
        switch (this.kind) {
            case 0:
                Bundle bundle = new Bundle();
                // The LinkedHashSet is copied into an ArrayList for the bundle, which keeps
                // insertion order.
                bundle.putStringArrayList("classes_to_restore", new ArrayList((LinkedHashSet) this.target));
                return bundle;
            default:
                Bundle bundle2 = new Bundle();
                ((h_2) this.target).j().getClass();
                return bundle2;
        }
    }

    public RestoredClassesProvider(h_2 host) {
        this.kind = 1;
        this.target = host;
    }
}
