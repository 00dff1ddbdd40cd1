package com.mivorio.dev706481.app746394;

import android.content.Context;

/**
 * The app's identity for the screens' share text: the resource id of the app's name (-1 while a
 * screen has none yet) and the name that it stands for. The screens call these under their own names.
 */
public class ThemeColors
{
    public static int getAppNameId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameId)
    {
        if (nameId > 0)
            return context.getString(nameId);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static int getDefaultColor(Context context) { return getAppNameId(context); }
    public static int getDefault(Context context) { return getAppNameId(context); }
    public static int getThemeStyle(Context context) { return getAppNameId(context); }
    public static int defaultIconColor(Context context) { return getAppNameId(context); }

    public static String getThemeName(Context context, int nameId) { return getAppName(context, nameId); }
    public static String getName(Context context, int nameId) { return getAppName(context, nameId); }
    public static String getLabel(Context context, int nameId) { return getAppName(context, nameId); }
    public static String resolveIconColor(Context context, int nameId) { return getAppName(context, nameId); }
}
