package com.mivorio.dev706481.app746394;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service that every screen binds. For now it holds only the playback states that
 * playlists record; the player itself is still to be written.
 */
public class AudioService extends Service
{
    public enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
