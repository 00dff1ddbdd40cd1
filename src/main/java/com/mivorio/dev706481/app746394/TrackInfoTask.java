package com.mivorio.dev706481.app746394;

import android.os.AsyncTask;

/**
 * The track-info lookups' base (264260 calls it TaskInfoTask, 264237 InfoTask). A lookup runs off
 * the main thread and reports to the listener that it was given on the main thread; a cancelled
 * lookup reports nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, AudioItemInfo>
{
    private final InfoLookupTask.ResultCallback listener;
    private String errorUrl;
    private int errorCode;

    TrackInfoTask(InfoLookupTask.ResultCallback listener)
    {
        this.listener = listener;
    }

    /** Called from doInBackground: the error goes to the listener before the empty result. */
    final AudioItemInfo fail(String url, int code)
    {
        errorUrl = url;
        errorCode = code;
        return AudioItemInfo.empty();
    }

    @Override
    protected void onPostExecute(AudioItemInfo info)
    {
        if (errorCode != 0)
            listener.onError(errorUrl, errorCode);
        listener.onResult(info);
    }

    /** 264266's listener. */
    interface Callback extends InfoLookupTask.ResultCallback
    {
        void onTrackInfo(AudioItemInfo info);

        @Override
        default void onResult(AudioItemInfo info)
        {
            onTrackInfo(info);
        }
    }
}
