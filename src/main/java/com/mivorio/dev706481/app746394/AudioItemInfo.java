/*
 * Holds the values a lookup reports for a live stream's server. The fields are package-private and
 * filled in by the lookup code. empty() hands out one shared instance that stands for "nothing
 * found".
 */
package com.mivorio.dev706481.app746394;

/**
 * What a track-info lookup found. For a live stream: its server's status (listeners, whether a
 * source is on air, bitrate in kbit/s, the song playing now); a file's tags come as a TrackInfo.
 * empty() is the one "nothing found" instance: callers compare with it by reference.
 */
class AudioItemInfo
{
    /**
     * Shared by every caller and mutable, so a write to its fields would change "nothing found"
     * for all of them.
     */
    private static final AudioItemInfo EMPTY = new AudioItemInfo();

    int currentListeners;
    /** Non-zero while the stream is on air. */
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Starts as "", so an info whose title was never set still gives "" from getSongTitle.
     */
    String songTitle = "";

    static AudioItemInfo empty()
    {
        return EMPTY;
    }

    /** Never null. */
    String getSongTitle()
    {
        return songTitle;
    }
}
