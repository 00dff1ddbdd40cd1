/*
 * Base for interstitial ad helpers that run a caller's follow-up action at a point in the ad's
 * lifecycle chosen by the subclass through getState. show stores the action, and it is run by show
 * itself, onPaused or onStopped, depending on that state. A runnable only runs once, because
 * runPendingAction clears it. Static state shared by all helpers is filled by a broadcast receiver
 * that watches playback state changes. That receiver records the current audio item when one is
 * awaited.
 */
package com.mivorio.dev706481.app746394;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {

    protected abstract boolean canShow(Activity activity);

    protected abstract void load();

    protected abstract boolean isReady();

    protected abstract boolean showAd(Activity activity);

    static AudioItem currentItem;
    /**
     * When set, the next Paused broadcast stores its item in currentItem and clears this flag, so
     * only one item is taken per request.
     */
    static boolean awaitingItem;

    static boolean paused;
    static Context appContext;

    private static AudioServiceReceiver audioReceiver;

    /**
     * Registers at most one receiver; later calls do nothing until unregisterReceiver resets the
     * field.
     */
    static void registerReceiver(Context context) {
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706481.app746394.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            context.registerReceiver(audioReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (audioReceiver != null) {
            try {
                context.unregisterReceiver(audioReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            audioReceiver = null;
        }
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.mivorio.dev706481.app746394.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }

            // The state extra holds the enum constant's name, which valueOf turns back into the
            // constant.
            AudioService.PlaybackState playbackState =
                    AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev706481.app746394.extra.STATE"));

            switch (playbackState) {
            case Paused:
                if (awaitingItem) {
                    currentItem = intent.getParcelableExtra("com.mivorio.dev706481.app746394.extra.CURRENT_ITEM");
                    awaitingItem = false;
                }
                break;
            default:
                break;
            }
        }
    }

    boolean enabled = true;

    private Runnable pendingAction;

    /**
     * Clearing after running means a later callback, such as onStopped after onPaused, cannot run
     * the same action twice.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected void onDismissed() {
    }

    protected final void onPaused() {
        // ON_STOP states also run here, so the action fires at the first of pause or stop.
        if (getState() == ShowState.ON_PAUSE || getState() == ShowState.ON_STOP) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    protected final void onStopped() {
        if (getState() == ShowState.ON_STOP) {
            runPendingAction();
        }
        AdManager.onInterstitialHandled();
    }

    /**
     * For example, with state AFTER_SHOW the action runs right after showAd returns. With
     * BEFORE_SHOW it runs before showAd, and the later call finds nothing pending. If showAd
     * returns false, the action still runs.
     */
    public final boolean show(Activity activity, Runnable runAfter) {
        pendingAction = runAfter;
        // Run the action before the ad is shown
        if (getState() == ShowState.BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }
        boolean showing = showAd(activity);
        if (!showing || getState() == ShowState.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialHandled();
        }
        return showing;
    }

    protected abstract int getState();
}
