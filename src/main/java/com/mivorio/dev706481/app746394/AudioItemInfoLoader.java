package com.mivorio.dev706481.app746394;

/** Holds the live-lookup listener of 264250's helper TrackInfoLookupListener. */
interface AudioItemInfoLoader
{
    interface ItemListener extends InfoLookupTask.ResultCallback
    {
        void onItemInfoLoaded(AudioItemInfo info);

        void onItemInfoError(String url, int code);

        @Override
        default void onResult(AudioItemInfo info)
        {
            onItemInfoLoaded(info);
        }

        @Override
        default void onError(String url, int code)
        {
            onItemInfoError(url, code);
        }
    }
}
