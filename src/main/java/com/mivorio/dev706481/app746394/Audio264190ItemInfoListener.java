/*
 * Forwards a live lookup's outcome to the outer activity. Results go to showTrackInfo with the
 * captured item, and some failures record the stream URL as the last one that failed.
 */
package com.mivorio.dev706481.app746394;

final class Audio264190ItemInfoListener implements TrackInfoTask.Callback {
    final Audio264190 outer;
    final AudioItem item;

    Audio264190ItemInfoListener(Audio264190 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioItemInfo result) {
        // Passes the captured track along with the result.
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Any other error code falls through the switch, leaving lastFailedInfoUrl as it was.
        switch (code) {
            case TrackInfoLoader.NOT_A_STATUS_PAGE:
            case TrackInfoLoader.NO_ANSWER:
                this.outer.lastFailedInfoUrl = url;
                break;
        }
    }
}
