/*
 * Colours are resolved in two steps. getThemeResId finds the theme that an attribute names, and
 * getThemedContext wraps a context in that theme. The colour getters then read attributes from
 * whatever theme their context carries, so callers must pass them the wrapped context, not the
 * plain one.
 */
package com.mivorio.dev706481.app746394;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * The colours of the screens' controls, taken from the theme that the toolbar_theme attribute names:
 * the active colour is the toolbar's text colour, the inactive one its accent.
 */
public class ThemeUtils
{
    /** The theme resource that a theme attribute refers to, or 0 for none. */
    public static int getThemeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // Passing true follows references down to the final resource. A false return means the
        // theme lacks the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    public static Context getThemedContext(Context context, int themeId)
    {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The colour of the controls that are on. */
    public static int getPrimaryTextColor(Context themed)
    {
        // Reads through resolveColor, so an absent textColorPrimary gives 0.
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The colour of the indicators that are off: the theme's accent, or the fallback. */
    public static int getAccentColor(Context themed, int fallback)
    {
        // The colour is copied out before recycle, because a recycled TypedArray returns to a
        // shared pool and must not be read again.
        TypedArray values = themed.obtainStyledAttributes(new int[] { R.attr.colorAccent });
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }

    /** The colour that a theme attribute refers to, or 0 for none. */
    public static int resolveColor(Context context, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        // A missing attribute gives 0, which is also fully transparent black, so a caller cannot
        // tell the two apart.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
