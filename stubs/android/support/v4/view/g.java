/*
 * STAND-IN: the support library's MenuItemCompat under the name that the shrinker gave it (`g`). The
 * served support library 28.0.0 has no such name; this hands on to the real
 * android.support.v4.view.MenuItemCompat: `b` expands a menu item's action view (the refresh spinner),
 * `a` collapses it.
 */
package android.support.v4.view;

import android.view.MenuItem;

public class g
{
    public static boolean b(MenuItem item)
    {
        return MenuItemCompat.expandActionView(item);
    }

    public static boolean a(MenuItem item)
    {
        return MenuItemCompat.collapseActionView(item);
    }
}
