/*
 * One record per URL in the cache map, written to the cache file as it is by Java serialization.
 * Changing the fields changes what older saved files can be read into.
 */
package com.mivorio.dev706481.app746394;

import java.io.Serializable;

/**
 * The cache's record of one URL: where its file is, whether the file is complete, the item's
 * status and a saved position. Serializable, so that the cache file holds the records as they are.
 */
public class CacheItem implements Serializable
{
    /**
     * A fixed id lets files saved earlier be read back while the field layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /** The download states, and the play states that the screens mark on their rows. */
    public enum Status
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Its fields are public and mutable, so it must be read only.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public Status status = Status.NONE;
    /** The file at path is complete. */
    public boolean completed;
    public String path = "";
    public int progress;

    /** The item of a URL that the cache doesn't hold; it is shared, so nobody changes it. */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
