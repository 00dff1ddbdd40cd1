package com.mivorio.dev706481.app746394;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it makes no network call and shows no ad. A banner leaves its
 * layout empty; the restart and interstitial calls do nothing.
 */
public final class AdManager
{
    /** Shows a banner in the screen's ad layout: the stand-in shows none. */
    public static void showBanner(Activity activity, LinearLayout layout)
    {
    }

    /** Reloads the banner when a screen comes back: the stand-in has none to reload. */
    public static void refresh()
    {
    }

    /** Told each time an interstitial has run its caller's action: the stand-in keeps no count. */
    public static void onInterstitialHandled()
    {
    }
}
