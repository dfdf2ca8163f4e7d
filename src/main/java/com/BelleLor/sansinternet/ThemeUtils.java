package com.BelleLor.sansinternet;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Theme lookups for the toolbar and music-control colours. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute gives, directly or through a colour resource; 0 when unresolved. */
    static int resolveColor(Context c, int attr) {
        TypedValue value = new TypedValue();
        if (!c.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(c, value.resourceId) : 0;
    }

    /** The resource (here a theme style) a theme attribute refers to; 0 when unresolved. */
    static int getAttrResourceId(Context c, int attr) {
        TypedValue value = new TypedValue();
        return c.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context c, int themeRes) {
        return new ContextThemeWrapper(c, themeRes);
    }

    /** The primary text colour of a themed context: the icon and text colour on the toolbar. */
    static int getTextColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** color dimmed by the theme's disabledAlpha (0.5 when absent), for inactive shuffle/repeat. */
    static int getInactiveColor(Context themed, int color) {
        TypedValue value = new TypedValue();
        float alpha = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                ? value.getFloat() : 0.5f;
        return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
    }
}
