package com.mivorio.dev706481.app746394;

/** When an interstitial runs its caller's action: the values of InterstitialHelperBase.getState(). */
public final class ShowState
{
    /** Before the ad is shown. */
    public static final int BEFORE_SHOW = 0;
    /** Right after the ad is shown. */
    public static final int AFTER_SHOW = 1;
    /** When the activity under the ad is paused (or stopped). */
    public static final int ON_PAUSE = 2;
    /** When the activity under the ad is stopped. */
    public static final int ON_STOP = 3;
}
