package com.mivorio.dev706481.app746394;

/** 264237's track-info listener. */
interface InfoTaskListener extends InfoLookupTask.ResultCallback
{
    void onTaskComplete(AudioItemInfo info);

    @Override
    default void onResult(AudioItemInfo info)
    {
        onTaskComplete(info);
    }
}
