/*
 * Receives TrackInfoTask results for one AudioItem and passes a result, with that item, to
 * Audio264193.handleItemInfo.
 */
package com.mivorio.dev706481.app746394;

final class Audio264193ItemInfoListener implements TrackInfoTask.Callback
{
    final Audio264193 audio;
    final AudioItem item;

    Audio264193ItemInfoListener(Audio264193 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(AudioItemInfo info)
    {
        audio.handleItemInfo(item, info);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only NO_ANSWER and NOT_A_STATUS_PAGE record the failing URL in lastFailedInfoUrl; any
        // other code is ignored and leaves it unchanged.
        switch (code)
        {
        default:
            break;

        case TrackInfoLoader.NO_ANSWER:
        case TrackInfoLoader.NOT_A_STATUS_PAGE:
            audio.lastFailedInfoUrl = url;
            break;
        }
    }
}
