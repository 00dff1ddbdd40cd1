/*
 * Removes progress dialog 3 from the outer activity, then shows a long toast saying that track
 * info could not be loaded.
 */
package com.mivorio.dev706481.app746394;

import android.widget.Toast;

final class Audio264190ErrorRunnable implements Runnable {
    final Audio264190 outer;

    Audio264190ErrorRunnable(Audio264190 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
