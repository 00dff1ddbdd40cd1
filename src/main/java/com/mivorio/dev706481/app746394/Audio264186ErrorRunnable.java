/*
 * The outer activity is both the owner of the managed progress dialog and the toast's context, so
 * the dialog is gone before the message appears.
 */
package com.mivorio.dev706481.app746394;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be loaded.
 */
final class Audio264186ErrorRunnable implements Runnable {
    /**
     * Activity whose dialog is removed.
     */
    final Audio264186 outer;

    Audio264186ErrorRunnable(Audio264186 audio)
    {
        super();
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio264186.DIALOG_ID_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
