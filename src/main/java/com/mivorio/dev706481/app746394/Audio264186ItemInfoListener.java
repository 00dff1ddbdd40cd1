/*
 * Forwards a live lookup's outcome to the outer activity. A result goes to showTrackInfo together
 * with the item captured when the listener was built, and some failures are recorded.
 */
package com.mivorio.dev706481.app746394;

/**
 * Passes info loaded for one item to the outer object and remembers a stream whose lookup failed.
 */
final class Audio264186ItemInfoListener implements TrackInfoTask.Callback {
    final Audio264186 outer;
    final AudioItem item;

    Audio264186ItemInfoListener(Audio264186 audio, AudioItem audioItem)
    {
        super();
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(AudioItemInfo info)
    {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only NOT_A_STATUS_PAGE and NO_ANSWER store the URL, which later lookups check; any other
        // code is ignored and leaves lastFailedInfoUrl unchanged.
        switch (code) {
        case TrackInfoLoader.NOT_A_STATUS_PAGE:
        case TrackInfoLoader.NO_ANSWER:
            outer.lastFailedInfoUrl = url;
            return;
        }
    }
}
