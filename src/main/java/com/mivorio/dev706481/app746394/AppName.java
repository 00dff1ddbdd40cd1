/*
 * Gives the app's name for share text: getResId returns the label's resource id (0 when the label
 * is no resource), and getText resolves a positive id or else loads the label itself.
 */
package com.mivorio.dev706481.app746394;

import android.content.Context;

/**
 * The app's name for the screens' share text: the resource id of the app's name (-1 while a screen
 * has none yet) and the name that it stands for.
 */
public class AppName
{
    public static int getResId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    public static String getText(Context context, int nameId)
    {
        if (nameId > 0)
            return context.getString(nameId);
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
