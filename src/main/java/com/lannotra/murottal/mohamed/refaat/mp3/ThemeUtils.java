package com.lannotra.murottal.mohamed.refaat.mp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads styles and colours from the current theme. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The style resource a theme attribute points at, or 0 when the theme does not set it. */
    static int getStyleResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A theme made of the given style alone, to read its attributes. */
    static Resources.Theme getStyle(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /** The style's primary text colour, black when it has none. */
    static int getTextColor(Resources.Theme style) {
        return getThemeColor(style, android.R.attr.textColorPrimary, 0xFF000000);
    }

    /** The style's secondary text colour, or the given primary colour when it has none. */
    static int getSecondaryTextColor(Resources.Theme style, int primaryColor) {
        return getThemeColor(style, android.R.attr.textColorSecondary, primaryColor);
    }

    /** A colour attribute of the context's theme, 0 when the theme does not set it. */
    static int getColor(Context context, int attr) {
        return getThemeColor(context.getTheme(), attr, 0);
    }

    private static int getThemeColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
