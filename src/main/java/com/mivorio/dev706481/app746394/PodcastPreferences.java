/*
 * Reads the stored playback mode from the default shared preferences, falling back to STREAM when
 * none is stored.
 */
package com.mivorio.dev706481.app746394;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings. */
public class PodcastPreferences
{
    static final String PLAYBACK_MODE_KEY = "playback_mode";

    public static PlaybackMode getPlaybackMode(Context context)
    {
        // Enum.valueOf throws IllegalArgumentException when the stored string names no
        // PlaybackMode constant.
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYBACK_MODE_KEY, PlaybackMode.STREAM.name()));
    }
}
