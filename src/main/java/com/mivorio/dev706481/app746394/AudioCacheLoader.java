/*
 * Runs as an IntentService, so each request is handled off the main thread, one at a time, and the
 * answer goes out as a broadcast rather than a return value. The request's FILENAME is echoed in
 * the reply so a receiver can match the answer to its file.
 */
package com.mivorio.dev706481.app746394;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the cache map from FILENAME in the app's files folder; answers LOADED with the map in
 * AUDIO_CACHE, or ERROR. A file not written yet is an empty cache, so that the first switch to it
 * loads and later switches save it.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String EXTRA = "com.mivorio.dev706481.app746394.extra.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FILENAME", filename);
        // Stays ERROR unless the map was read through, so an IOException or ClassNotFoundException
        // sends ERROR with no AUDIO_CACHE extra.
        String result = "ERROR";
        try {
            AudioCacheMap cache = new AudioCacheMap();
            File file = getFileStreamPath(filename);
            if (file.exists()) {
                ObjectInputStream in = new ObjectInputStream(openFileInput(filename));
                try {
                    // The file holds one serialized HashMap of URL to CacheItem, read back as a
                    // whole.
                    cache.items = (HashMap<String, CacheItem>) in.readObject();
                } finally {
                    // Closed in finally so a failed read doesn't leave the stream open.
                    in.close();
                }
            }
            reply.putExtra(EXTRA + "AUDIO_CACHE", cache);
            result = "LOADED";
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        }
        // The action ends in LOADED or ERROR.
        sendBroadcast(reply.setAction("com.mivorio.dev706481.app746394.AudioCacheLoader.broadcast." + result));
    }
}
