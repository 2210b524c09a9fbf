package app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.seldanex.provider.R;

public final class ThemedTextView extends AppCompatTextView {
    public ThemedTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    // Returns the first dimension found among the given attribute indices, following theme references.
    public static int resolveDimensionPixelSize(Context context, TypedArray typedArray, int... attrIndices) {
        // -1 means nothing found yet. The loop stops at the first index that yields a size of zero
        // or more, so earlier indices take precedence.
        int dimension = -1;
        for (int index = 0; index < attrIndices.length && dimension < 0; index++) {
            int attrIndex = attrIndices[index];
            TypedValue typedValue = new TypedValue();
            // A TYPE_ATTRIBUTE value points at a theme attribute, so it is looked up in the
            // context's theme instead of being read as a size.
            if (!typedArray.getValue(attrIndex, typedValue) || typedValue.type != TypedValue.TYPE_ATTRIBUTE) {
                dimension = typedArray.getDimensionPixelSize(attrIndex, -1);
            } else {
                TypedArray themeValue = context.getTheme().obtainStyledAttributes(new int[]{typedValue.data});
                dimension = themeValue.getDimensionPixelSize(0, -1);
                // Only this locally obtained array is recycled. The caller still owns typedArray.
                themeValue.recycle();
            }
        }
        return dimension;
    }

    // The theme's boolean value of attr, or defaultValue when the theme has none.
    private static boolean resolveBoolean(Context context, int attr, boolean defaultValue) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) {
            return value.data != 0;
        }
        return defaultValue;
    }

    @Override
    public final void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        if (resolveBoolean(context, 2130904138, true)) {
            TypedArray appearance = context.getTheme().obtainStyledAttributes(resId, R.styleable.MaterialTextAppearance);
            int lineHeight = resolveDimensionPixelSize(getContext(), appearance, 1, 2);
            appearance.recycle();
            // A result of -1 means neither attribute gave a size, so the line height set by the
            // appearance is left alone.
            if (lineHeight >= 0) {
                setLineHeight(lineHeight);
            }
        }
    }
}
