package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ThemeContextWrapper {
    public static final int[] APPCOMPAT_ATTRS = {2130903810};
    public static final int[] THEME_ATTRS = {android.R.attr.theme, 2130904179};

    /**
     * Returns the given context unchanged when there is no overlay, or when the context is already
     * a ContextThemeWrapper carrying that overlay. This avoids wrapping the same overlay twice.
     */
    public static Context createThemedContext(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        int resourceId;
        TypedArray overlayAttrs = context.obtainStyledAttributes(attributeSet, APPCOMPAT_ATTRS, defStyleAttr, defStyleRes);
        int overlayId = overlayAttrs.getResourceId(0, 0);
        overlayAttrs.recycle();
        // No overlay, or the context already carries it.
        if (overlayId == 0 || (context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == overlayId)) {
            return context;
        }
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, overlayId);
        // android:theme wins over the second attribute. If both are zero, only the overlay
        // applies.
        TypedArray themeAttrs = context.obtainStyledAttributes(attributeSet, THEME_ATTRS);
        int themeId = themeAttrs.getResourceId(0, 0);
        int fallbackThemeId = themeAttrs.getResourceId(1, 0);
        themeAttrs.recycle();
        if (themeId != 0) {
            resourceId = themeId;
        } else {
            resourceId = fallbackThemeId;
        }
        if (resourceId != 0) {
            // force=true lets this style override values already set by the overlay.
            themedContext.getTheme().applyStyle(resourceId, true);
        }
        context = themedContext;
        return context;
    }
}
