package com.garravel.btsofflinemusic;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme look-ups for the toolbar and the music controls.
 */
public final class ThemeUtils {

    /**
     * Used when a theme has no android:disabledAlpha.
     */
    static final float DEFAULT_DISABLED_ALPHA = 0.5f;

    private ThemeUtils() {
    }

    /**
     * The style resource an attribute of the context theme refers to, such as R.attr.toolbar_theme
     * pointing at a ThemeOverlay. 0 when the attribute is missing or is not a reference.
     */
    public static int resolveThemeStyle(Context context, int attr) {
        TypedValue value = new TypedValue();

        // References are not followed: a style cannot be resolved to a plain value, and the
        // reference itself carries the style id.
        if (context.getTheme().resolveAttribute(attr, value, false)
                && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }

        return 0;
    }

    /**
     * A new theme holding the context theme with styleRes applied over it. The context theme is
     * not changed.
     */
    public static Resources.Theme themeFor(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();

        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);

        return theme;
    }

    /**
     * The theme's colorAccent (the appcompat attribute, then the platform one). 0 when the theme
     * has neither.
     */
    public static int accentOf(Resources.Theme theme) {
        int color = colorOf(theme, R.attr.colorAccent);

        if (color == 0) {
            color = colorOf(theme, android.R.attr.colorAccent);
        }

        return color;
    }

    /**
     * The inactive form of activeColor: its alpha multiplied by the theme's android:disabledAlpha,
     * or by 0.5 when the theme has none. For example 0xFFFFFFFF with 0.5 gives 0x80FFFFFF.
     */
    public static int tintOf(Resources.Theme theme, int activeColor) {
        float disabledAlpha = DEFAULT_DISABLED_ALPHA;

        TypedValue value = new TypedValue();

        if (theme.resolveAttribute(android.R.attr.disabledAlpha, value, true)
                && value.type == TypedValue.TYPE_FLOAT) {
            disabledAlpha = value.getFloat();
        }

        if (disabledAlpha < 0f) {
            disabledAlpha = 0f;
        } else if (disabledAlpha > 1f) {
            disabledAlpha = 1f;
        }

        int alpha = Math.round(Color.alpha(activeColor) * disabledAlpha);

        return (activeColor & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * A colour attribute of the context theme. A colour state list gives its default colour. 0
     * when the attribute is missing or is not a colour.
     */
    public static int resolveAttr(Context context, int attr) {
        return colorOf(context.getTheme(), attr);
    }

    private static int colorOf(Resources.Theme theme, int attr) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });

        try {
            if (!a.hasValue(0)) {
                return 0;
            }

            return a.getColor(0, 0);
        } catch (UnsupportedOperationException e) {
            // The attribute holds something other than a colour.
            return 0;
        } catch (Resources.NotFoundException e) {
            return 0;
        } finally {
            a.recycle();
        }
    }
}
