package com.mivorio.dev706481.app746394;

/**
 * Holds the listener type that every track-info lookup reports to. (264237 calls the live lookup
 * itself InfoLookupTask; its callers use TrackInfoLoader.)
 */
interface InfoLookupTask
{
    /**
     * Gets one lookup's result on the main thread: onResult once, with AudioItemInfo.empty() when
     * nothing was found. A failed live lookup first calls onError with the stream's URL and
     * TrackInfoLoader.NO_ANSWER (-1) or NOT_A_STATUS_PAGE (-3). The screens' own listener types
     * extend this one under their names.
     */
    interface ResultCallback
    {
        void onResult(AudioItemInfo info);

        default void onError(String url, int code)
        {
        }
    }
}
