/*
 * Narrows the generic onResult to a TrackInfo, so implementers write only onTrackInfo.
 */
package com.mivorio.dev706481.app746394;

/**
 * Gets a file's tags: the TrackInfo that an asset or URL lookup found, or null when it found
 * none (or the lookup was a live one).
 */
interface TrackInfoCallback extends TrackInfoTask.Callback
{
    void onTrackInfo(TrackInfo info);

    @Override
    default void onResult(AudioItemInfo info)
    {
        // Any other result, such as the plain AudioItemInfo that a live lookup builds, arrives as
        // null.
        onTrackInfo(info instanceof TrackInfo ? (TrackInfo)info : null);
    }
}
