package com.mivorio.dev706481.app746394;

/** Holds the live-lookup listener of 264266's helper TrackInfoItemListener. */
interface AudioItemInfoFetcher
{
    interface ItemListener extends InfoLookupTask.ResultCallback
    {
        void onInfoAvailable(AudioItemInfo info);

        void onInfoError(String url, int code);

        @Override
        default void onResult(AudioItemInfo info)
        {
            onInfoAvailable(info);
        }

        @Override
        default void onError(String url, int code)
        {
            onInfoError(url, code);
        }
    }
}
