/*
 * Serves either as a tint helper for one view or as a keyed store of saved-state providers,
 * depending on the constructor. In the tint role, loadFromAttributes reads the styled drawable and
 * tint settings into the button. The apply methods push the stored tint list and mode onto the
 * button drawable or check-mark drawable. In the registry role, providers are added to the map
 * under unique keys. A restored Bundle held in stored is consumed one key at a time.
 */
package app.savedstate;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.DrawableUtils;
import androidx.arch.core.internal.SafeIterableMap;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.savedstate.SavedStateRegistry;

import com.seldanex.provider.R;

// The fields serve two roles: tinting a button drawable and holding saved-state providers.
public final class CompoundButtonHelper {
    /**
     * target is a TextView when built with a view, or a SafeIterableMap when built with no arguments.
     * Calling a method meant for the other role fails its cast.
     */
    public final Object target;
    /**
     * Set true by the no-argument constructor, then switched by LifecycleStateObserver: true on
     * ON_START and false on ON_STOP.
     */
    public boolean started;
    /**
     * A ColorStateList in the tint role, or a restored Bundle in the registry role; each reader
     * casts it to the type it expects.
     */
    public Parcelable stored;
    /**
     * Read as a PorterDuff.Mode, and applied only while hasTintMode is true.
     */
    public Object tintMode;
    /**
     * Gates whether stored is applied as a tint list; when this is false, a non-null stored is
     * ignored by the apply methods.
     */
    public boolean hasTint;
    // Also marks that the restored state may be consumed.
    public boolean hasTintMode;

    /**
     * Starts with no tint, nothing stored and started false, so the apply methods change nothing
     * until a flag is set.
     */
    public CompoundButtonHelper(TextView view) {
        this.stored = null;
        this.tintMode = null;
        this.hasTint = false;
        this.hasTintMode = false;
        this.target = view;
    }

    /**
     * Requires target to be a CompoundButton. It does nothing when the button has no drawable or
     * neither flag is set. mutate() gives this drawable its own state, so the tint does not reach
     * other drawables built from the same resource. setState syncs a stateful tint with the
     * button's current state, for example checked, before the drawable is set back.
     */
    public void applyButtonTint() {
        CompoundButton button = (CompoundButton) this.target;
        Drawable buttonDrawable = CompoundButtonCompat.getButtonDrawable(button);
        if (buttonDrawable != null && (this.hasTint || this.hasTintMode)) {
            Drawable mutated = buttonDrawable.mutate();
            if (this.hasTint) {
                DrawableCompat.setTintList(mutated, (ColorStateList) this.stored);
            }
            if (this.hasTintMode) {
                DrawableCompat.setTintMode(mutated, (PorterDuff.Mode) this.tintMode);
            }
            if (mutated.isStateful()) {
                mutated.setState(button.getDrawableState());
            }
            button.setButtonDrawable(mutated);
        }
    }

    /**
     * Same steps as applyButtonTint, but target must be an AppCompatCheckedTextView and the
     * check-mark drawable is tinted.
     */
    public void applyCheckMarkTint() {
        AppCompatCheckedTextView view = (AppCompatCheckedTextView) this.target;
        Drawable checkMarkDrawable = view.getCheckMarkDrawable();
        if (checkMarkDrawable != null && (this.hasTint || this.hasTintMode)) {
            Drawable mutated = checkMarkDrawable.mutate();
            if (this.hasTint) {
                DrawableCompat.setTintList(mutated, (ColorStateList) this.stored);
            }
            if (this.hasTintMode) {
                DrawableCompat.setTintMode(mutated, (PorterDuff.Mode) this.tintMode);
            }
            if (mutated.isStateful()) {
                mutated.setState(view.getDrawableState());
            }
            view.setCheckMarkDrawable(mutated);
        }
    }

    /**
     * Returns the Bundle under key and removes it, so a second call with the same key returns
     * null. For example, if stored holds keys a and b, consuming a leaves only b, and then
     * consuming b empties the Bundle and sets stored to null. An absent key yields null and leaves
     * stored unchanged. Throws while hasTintMode is false.
     */
    public Bundle consumeRestoredStateForKey(String key) {
        if (!this.hasTintMode) {
            throw new IllegalStateException("You can consumeRestoredStateForKey only after super.onCreate of corresponding component");
        }
        Parcelable parcelable = this.stored;
        if (parcelable == null) {
            return null;
        }
        Bundle bundle = ((Bundle) parcelable).getBundle(key);
        Parcelable parcelable2 = this.stored;
        if (parcelable2 != null) {
            ((Bundle) parcelable2).remove(key);
        }
        Parcelable parcelable3 = this.stored;
        if (parcelable3 == null || ((Bundle) parcelable3).isEmpty()) {
            this.stored = null;
        }
        return bundle;
    }

    /**
     * Requires target to be a CompoundButton. The drawable at attribute index 1 is tried first.
     * Index 0 is used only when index 1 is absent, has resource id 0, or its lookup throws
     * NotFoundException.
     */
    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        CompoundButton button = (CompoundButton) this.target;
        Context context = button.getContext();
        int[] styleable = R.styleable.CompoundButton;
        TintTypedArray tintArray = TintTypedArray.obtainStyledAttributes(context, attrs, styleable, defStyleAttr, 0);
        TypedArray typedArray = tintArray.getWrappedTypeArray();
        // Records the styled attribute data on the view before any value is read from the array.
        ViewCompat.saveAttributeDataForStyleable(button, button.getContext(), styleable, attrs, typedArray, defStyleAttr, 0);
        try {
            buttonSet: {
                if (typedArray.hasValue(1)) {
                    int resourceId = typedArray.getResourceId(1, 0);
                    if (resourceId != 0) {
                        try {
                            button.setButtonDrawable(AppCompatResources.getDrawable(button.getContext(), resourceId));
                            break buttonSet;
                        } catch (Resources.NotFoundException ignored) {
                            // falls back to attribute 0 below
                        }
                    }
                }
                if (typedArray.hasValue(0)) {
                    int resourceId = typedArray.getResourceId(0, 0);
                    if (resourceId != 0) {
                        button.setButtonDrawable(AppCompatResources.getDrawable(button.getContext(), resourceId));
                    }
                }
            }
            // Tint list and tint mode are each set only when present in the attributes, so an
            // unset attribute keeps the button's existing value.
            if (typedArray.hasValue(2)) {
                CompoundButtonCompat.setButtonTintList(button, tintArray.getColorStateList(2));
            }
            if (typedArray.hasValue(3)) {
                // -1 is the default when the int is missing. A null fallback is passed for a value
                // that parseTintMode does not map.
                CompoundButtonCompat.setButtonTintMode(button, DrawableUtils.parseTintMode(typedArray.getInt(3, -1), null));
            }
        } finally {
            // In finally, so the array is recycled even if a drawable lookup or setter throws.
            tintArray.recycle();
        }
    }

    /**
     * Requires target to be the map. putIfAbsent returns the provider already under key. A
     * duplicate key throws and leaves the first provider in place.
     */
    public void registerSavedStateProvider(String key, SavedStateRegistry.SavedStateProvider provider) {
        SavedStateRegistry.SavedStateProvider previous = (SavedStateRegistry.SavedStateProvider) ((SafeIterableMap) this.target).putIfAbsent(key, provider);
        if (previous != null) {
            throw new IllegalArgumentException("SavedStateProvider with the given key is already registered");
        }
    }

    /**
     * hasTintMode stays false here, so consumeRestoredStateForKey throws until that flag is set.
     */
    public CompoundButtonHelper() {
        this.target = new SafeIterableMap();
        this.started = true;
    }
}
