/*
 * Two static checks made before caching: whether a network is connected, and whether the cache
 * folder exists or can be created. Both are static, so the context has to be stored here
 * beforehand.
 */
package com.mivorio.dev706481.app746394;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

/**
 * What the cache may do now. The callers pass no Context: AudioCacheService sets the app's
 * context in onCreate, and nothing calls these before it runs (the screens call them only while
 * they hold the cache service).
 */
public final class ConnectivityUtils
{
    /**
     * Null until AudioCacheService's onCreate sets it; isAvailable answers false until then.
     */
    static Context appContext;

    private ConnectivityUtils()
    {
    }

    /** A network connection is up, so downloads can run. */
    public static boolean isAvailable()
    {
        if (appContext == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // getActiveNetworkInfo gives null with no network, which counts as unavailable.
        return info != null && info.isConnected();
    }

    /** The cache folder can hold files, so a completed item's file can be there. */
    public static boolean isCacheAvailable()
    {
        File folder = new File(AudioCacheMap.directory);
        // mkdirs runs only when the folder is missing. A path that exists as a plain file makes
        // both calls false.
        return folder.isDirectory() || folder.mkdirs();
    }
}
