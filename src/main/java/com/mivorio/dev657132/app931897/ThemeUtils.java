/*
 * Reads colours and resource ids from a context's theme. createThemedContext wraps a context in an
 * overlay theme, and the colour getters read one attribute from it through a one-entry TypedArray,
 * returning the given fallback when the attribute yields no colour.
 */
package com.mivorio.dev657132.app931897;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the screen's theme and of its toolbar theme overlay.
 */
final class ThemeUtils {

    /** The resource id a theme attribute refers to, or 0 when the theme lacks it. */
    static int getAttributeResourceId(Context context, int attr) {
        // resolveRefs is true, so references are followed to the final value before its resourceId
        // is read.
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The text colour that contrasts with the toolbar background. */
    static int getContrastColor(Context themedContext) {
        // Passes -1 as the fallback.
        return getAttrColor(themedContext, android.R.attr.textColorPrimary, -1);
    }

    /** The theme's secondary text colour, or fallbackColor when it does not resolve. */
    static int getSecondaryTextColor(Context themedContext, int fallbackColor) {
        // Delegates to the private overload with the caller's fallback.
        return getAttrColor(themedContext, android.R.attr.textColorSecondary, fallbackColor);
    }

    /** Colour value of a theme attribute; -1 (none) when the theme lacks it. */
    static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, -1);
    }

    /**
     * Index 0 is the only attribute requested. recycle runs in finally, because a TypedArray must
     * be released after use even when getColor throws.
     */
    private static int getAttrColor(Context context, int attr, int fallbackColor) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        try {
            return array.getColor(0, fallbackColor);
        } finally {
            array.recycle();
        }
    }
}
