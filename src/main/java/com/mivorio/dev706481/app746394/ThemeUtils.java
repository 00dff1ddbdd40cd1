package com.mivorio.dev706481.app746394;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * The colours of the screens' controls, taken from the theme that the toolbar_theme attribute names:
 * the active colour is the toolbar's text colour, the inactive one its accent. The screens call these
 * under their own names.
 */
public class ThemeUtils
{
    /** The theme resource that a theme attribute refers to, or 0 for none. */
    public static int getThemeResId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true))
            return value.resourceId;
        return 0;
    }

    public static Context getThemedContext(Context context, int themeId)
    {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The colour of the controls that are on. */
    public static int getPrimaryColor(Context themed)
    {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The colour of the indicators that are off: the theme's accent, or the fallback. */
    public static int getIconColor(Context themed, int fallback)
    {
        TypedArray values = themed.obtainStyledAttributes(new int[] { R.attr.colorAccent });
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }

    /** The colour that a theme attribute refers to, or 0 for none. */
    public static int resolveColor(Context context, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    public static int getResourceAttribute(Context context, int attr) { return getThemeResId(context, attr); }
    public static int resolveThemeId(Context context, int attr) { return getThemeResId(context, attr); }
    public static int getAttributeResource(Context context, int attr) { return getThemeResId(context, attr); }
    public static int getStyleResource(Context context, int attr) { return getThemeResId(context, attr); }
    public static int resolveAttr(Context context, int attr) { return getThemeResId(context, attr); }

    public static Context getThemeFor(Context context, int themeId) { return getThemedContext(context, themeId); }
    public static Context createThemedContext(Context context, int themeId) { return getThemedContext(context, themeId); }
    public static Context wrapTheme(Context context, int themeId) { return getThemedContext(context, themeId); }
    public static Context getThemeColor(Context context, int themeId) { return getThemedContext(context, themeId); }
    public static Context getToolbarTheme(Context context, int themeId) { return getThemedContext(context, themeId); }

    public static int getForegroundColor(Context themed) { return getPrimaryColor(themed); }
    public static int getBaseColor(Context themed) { return getPrimaryColor(themed); }
    public static int getContrastColor(Context themed) { return getPrimaryColor(themed); }
    public static int getTitleColor(Context themed) { return getPrimaryColor(themed); }
    public static int getAccentColor(Context themed) { return getPrimaryColor(themed); }

    public static int getAccentColor(Context themed, int fallback) { return getIconColor(themed, fallback); }
    public static int getDimmedColor(Context themed, int fallback) { return getIconColor(themed, fallback); }
    public static int getColorFor(Context themed, int fallback) { return getIconColor(themed, fallback); }
    public static int getMutedColor(Context themed, int fallback) { return getIconColor(themed, fallback); }
    public static int getSecondaryColor(Context themed, int fallback) { return getIconColor(themed, fallback); }

    public static int getColorAttribute(Context context, int attr) { return resolveColor(context, attr); }
    public static int getAttrColor(Context context, int attr) { return resolveColor(context, attr); }
    public static int getAttributeColor(Context context, int attr) { return resolveColor(context, attr); }
    public static int getColor(Context context, int attr) { return resolveColor(context, attr); }
    public static int resolveColorAttr(Context context, int attr) { return resolveColor(context, attr); }
}
