/*
 * Resolves theme attributes to colours and resource ids, falling back to a given value when the
 * theme does not set them. All the colour readers go through getColor, which reads one attribute
 * through a TypedArray and recycles it.
 */
package id.pelrerio.rohman;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeUtils {

    /** The colour the context's theme gives the attribute, or 0. */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    /** The resource (e.g. a style) the context's theme gives the attribute, or 0. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true the lookup follows references to the final resource; an attribute
        // the theme does not set gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A theme of the given style. */
    public static Resources.Theme resolveTheme(Context context, int styleId) {
        // newTheme starts empty, so the result holds only what the style and its parents define,
        // not the context's current theme.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleId, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Resources.Theme theme) {
        // Falls back to opaque black when the theme has no primary text colour.
        return getColor(theme, android.R.attr.textColorPrimary, 0xff000000);
    }

    /** The theme's secondary text colour, else the active colour. */
    public static int getInactiveColor(Resources.Theme theme, int activeColor) {
        return getColor(theme, android.R.attr.textColorSecondary, activeColor);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        // A one-element attribute array, so the value sits at index 0.
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // Recycled in finally, so the TypedArray is returned even when getColor throws.
            a.recycle();
        }
    }
}
