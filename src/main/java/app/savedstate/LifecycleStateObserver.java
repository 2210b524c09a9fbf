/*
 * Copies a lifecycle owner's start and stop events into the registry's started flag. ON_START sets
 * it true, ON_STOP sets it false, and every other event leaves it as it was.
 */
package app.savedstate;

import kotlin.jvm.internal.Intrinsics;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class LifecycleStateObserver implements LifecycleEventObserver {
    public final CompoundButtonHelper registry;

    public LifecycleStateObserver(CompoundButtonHelper registry) {
        this.registry = registry;
    }

    @Override
    public final void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        CompoundButtonHelper registry = this.registry;
        // Fails at once with an exception if the observer was built with a null registry.
        Intrinsics.checkNotNullParameter(registry, "this$0");
        if (event == Lifecycle.Event.ON_START) {
            registry.started = true;
        } else if (event == Lifecycle.Event.ON_STOP) {
            registry.started = false;
        }
    }
}
