package com.mivorio.dev706481.app746394;

/** Holds the live-lookup listener of 264210's helper Audio264210ItemInfoListener. */
interface TrackInfoParser
{
    interface ResultCallback extends InfoLookupTask.ResultCallback
    {
        void onParseResult(AudioItemInfo info);

        void onParseError(String url, int code);

        @Override
        default void onResult(AudioItemInfo info)
        {
            onParseResult(info);
        }

        @Override
        default void onError(String url, int code)
        {
            onParseError(url, code);
        }
    }
}
