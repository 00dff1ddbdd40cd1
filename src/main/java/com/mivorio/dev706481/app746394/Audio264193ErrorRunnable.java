/*
 * A Runnable that dismisses the track-info progress dialog on the given Audio264193 and shows a
 * long toast saying the track info could not be fetched.
 */
package com.mivorio.dev706481.app746394;

import android.widget.Toast;

final class Audio264193ErrorRunnable
    implements Runnable
{

    final Audio264193 audio;

    Audio264193ErrorRunnable(Audio264193 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(Audio264193.DIALOG_ID_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
