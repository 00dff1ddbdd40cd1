/*
 * Runs on the IntentService worker thread, so the disk write stays off the main thread. It reads a
 * file name and an AudioCacheMap from the intent and writes the map's items, by Java
 * serialization, into that app-private file. It then broadcasts SAVED or ERROR, carrying the same
 * file name, so the sender learns the outcome without waiting.
 */
package com.mivorio.dev706481.app746394;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/** Writes the cache map AUDIO_CACHE to FILENAME in the app's files folder; answers SAVED or ERROR. */
public class AudioCacheSaver extends IntentService
{
    private static final String EXTRA = "com.mivorio.dev706481.app746394.extra.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // A missing map skips the write, and the reply stays ERROR.
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String result = "ERROR";
        if (cache != null) {
            try {
                ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE));
                try {
                    out.writeObject(cache.items);
                } finally {
                    // Closing in finally releases the file even when writeObject throws. Result
                    // becomes SAVED only after the close has also succeeded.
                    out.close();
                }
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The outcome is the last part of the action, so a receiver registers for SAVED and ERROR
        // as two separate actions.
        Intent reply = new Intent("com.mivorio.dev706481.app746394.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        sendBroadcast(reply);
    }
}
