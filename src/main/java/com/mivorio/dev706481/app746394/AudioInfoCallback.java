package com.mivorio.dev706481.app746394;

/** 264260's track-info listener. */
interface AudioInfoCallback extends InfoLookupTask.ResultCallback
{
    void onInfoLoaded(AudioItemInfo info);

    @Override
    default void onResult(AudioItemInfo info)
    {
        onInfoLoaded(info);
    }
}
