package com.mivorio.dev706481.app746394;

/** Holds 264190's track-info listener. */
interface InternetTrackInfo
{
    interface TrackInfoListener extends InfoLookupTask.ResultCallback
    {
        void onTrackInfoLoaded(AudioItemInfo info);

        @Override
        default void onResult(AudioItemInfo info)
        {
            onTrackInfoLoaded(info);
        }
    }
}
