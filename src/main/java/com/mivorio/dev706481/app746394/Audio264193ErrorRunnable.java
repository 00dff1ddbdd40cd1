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
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
