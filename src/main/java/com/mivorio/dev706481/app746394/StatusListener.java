/*
 * Receives the path of a cache item together with each status change.
 */
package com.mivorio.dev706481.app746394;

/** Told of each status set on a cache item. */
public interface StatusListener
{
    void onStatusChanged(String path, CacheItem.Status status);
}
