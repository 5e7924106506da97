/*
 * Each colour is read by resolving one attribute through a theme's styled attributes, falling back
 * to a given colour when the theme does not define it. getThemeFromRes builds a separate theme
 * from a style resource, so colours of a theme other than the context's can be read.
 */
package com.E.L.I.lab.dev3939.andapps008;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours from the app theme and from the theme named by the toolbar_theme attribute. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, 0 when it is not set. */
    public static int getAttrResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that points at another attribute is followed to the
        // final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme getThemeFromRes(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // force is true, so the style's values replace any already applied.
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text colour (white on a dark toolbar). */
    public static int getTextColor(Resources.Theme theme) {
        return getThemeColorOr(theme, android.R.attr.textColorPrimary, 0xffffffff);
    }

    /** The theme's secondary text colour, used for inactive controls; fallback when it has none. */
    public static int getThemeColorOr(Resources.Theme theme, int fallback) {
        return getThemeColorOr(theme, android.R.attr.textColorSecondary, fallback);
    }

    public static int getAttrColor(Context context, int attr) {
        return getThemeColorOr(context.getTheme(), attr, 0);
    }

    private static int getThemeColorOr(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            // recycle hands the array back to the framework and runs even when getColor throws.
            values.recycle();
        }
    }
}
