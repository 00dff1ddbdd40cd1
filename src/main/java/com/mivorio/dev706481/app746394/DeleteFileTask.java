/*
 * Runs the deletions through AsyncTask: doInBackground on a background thread, then onPostExecute
 * on the main thread with the combined result.
 */
package com.mivorio.dev706481.app746394;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files named off the main thread and tells the callback, on the main thread, whether all went. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onComplete(boolean ok);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean ok = true;
        for (String path : paths) {
            // &= still calls delete for every path after a failure, so one failure doesn't stop
            // later deletions. A missing file counts as a failure, and an empty argument list
            // gives true.
            ok &= new File(path).delete();
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok)
    {
        callback.onComplete(ok);
    }
}
