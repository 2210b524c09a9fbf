/*
 * Saves state in one of two ways, chosen by kind.
 */
package app.savedstate;

import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.savedstate.SavedStateRegistry;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * kind picks the behaviour and the type of target. With 0, target is a set of class names. With 1,
 * target is an AppCompatActivity host.
 */
public final class RestoredClassesProvider implements SavedStateRegistry.SavedStateProvider {
    public final int kind;
    public final Object target;

    /**
     * Kind 0 starts with an empty, insertion-ordered set of class names. It registers itself under
     * the key androidx.savedstate.Restarter, so building a second one on the same registry throws
     * IllegalArgumentException.
     */
    public RestoredClassesProvider(CompoundButtonHelper registry) {
        this.kind = 0;
        Intrinsics.checkNotNullParameter(registry, "registry");
        this.target = new LinkedHashSet();
        registry.registerSavedStateProvider("androidx.savedstate.Restarter", this);
    }

    @Override
    public final Bundle saveState() {
        // For kind 0, the names go out as a list under classes_to_restore in the order they were
        // added, and an empty set gives an empty list. For kind 1, the returned Bundle is always
        // empty.
        switch (this.kind) {
            case 0:
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("classes_to_restore", new ArrayList((LinkedHashSet) this.target));
                return bundle;
            default:
                Bundle bundle2 = new Bundle();
                ((AppCompatActivity) this.target).getDelegate().getClass();
                return bundle2;
        }
    }

    /**
     * Kind 1 does not register itself; whoever builds it must register it.
     */
    public RestoredClassesProvider(AppCompatActivity host) {
        this.kind = 1;
        this.target = host;
    }
}
