/*
 * Subclasses compute a result in doInBackground and may call fail() to record an error URL and
 * code. onPostExecute then runs on the main thread, sends onError if a code was recorded, and
 * always sends onResult. The error fields are written on the worker thread and read in
 * onPostExecute, and AsyncTask orders these two steps.
 */
package com.mivorio.dev706481.app746394;

import android.os.AsyncTask;

/**
 * The track-info lookups' base. A lookup runs off the main thread and reports to the listener that
 * it was given on the main thread; a cancelled lookup reports nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, AudioItemInfo>
{
    private final Callback listener;
    private String errorUrl;
    /**
     * 0 means no failure, so any code passed to fail must be non-zero. Both codes in
     * TrackInfoLoader are negative.
     */
    private int errorCode;

    TrackInfoTask(Callback listener)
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
        // Called after onError, even for a failed lookup.
        listener.onResult(info);
    }

    /**
     * Gets one lookup's result on the main thread: onResult once, with AudioItemInfo.empty() when
     * nothing was found. A failed live lookup first calls onError with the stream's URL and
     * TrackInfoLoader.NO_ANSWER or NOT_A_STATUS_PAGE.
     */
    interface Callback
    {
        void onResult(AudioItemInfo info);

        default void onError(String url, int code)
        {
        }
    }
}
