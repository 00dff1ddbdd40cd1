/*
 * Every method is keyed by the URL string fromUri and reads or changes that URL's single
 * CacheItem. The setters update one field at a time, while setProgressStatus changes the progress
 * and the status in one call.
 */
package com.mivorio.dev706481.app746394;

import com.mivorio.dev706481.app746394.CacheItem.Status;

/**
 * The download cache as its users see it: one CacheItem per URL. AudioCacheMap holds the items;
 * AudioCacheService hands every call on to the map it has loaded.
 */
public interface CacheStore
{
    CacheItem getItem(String fromUri);

    String getDirectory();

    void setListener(StatusListener l);

    void setProgress(String fromUri, int progress);

    void setProgressStatus(String fromUri, int progress, Status status);

    void setStatus(String fromUri, Status status);

    void setPath(String fromUri, String toPath);

    void setCompleted(String fromUri, boolean completed);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    Status getStatus(String fromUri);

    String getPath(String fromUri);

    String getTempPath(String fromUri);

    /** A new full path inside getDirectory() for the file of url. */
    String generateFileName(String url);
}
