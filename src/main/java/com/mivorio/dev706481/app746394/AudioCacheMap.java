/*
 * Keeps download state per URL in one HashMap. CacheStore callers write progress, status, path and
 * completion through setters that create the entry on first use, and read through getters that
 * never add one. Only setStatus reports to the listener, and the listener isn't parcelled, so a
 * map rebuilt from a parcel starts with none. The static directory is shared by every map and
 * names the folder that new file names go into.
 */
package com.mivorio.dev706481.app746394;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.mivorio.dev706481.app746394.CacheItem.Status;

import java.io.File;
import java.util.HashMap;
import java.util.UUID;

/**
 * The download cache: URL to CacheItem. It travels to the saver and back from the loader as a
 * Parcelable, and the saver writes its items to the cache file. The setters make the item of a
 * URL that the map doesn't hold yet; the getters answer the empty item's values for it.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
    /**
     * A shared map with no items; anything written through its setters lands in this one instance.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** The folder of the downloaded files; AudioCacheService sets it in onCreate. */
    static String directory = "";

    /**
     * Keyed by the source URL; package-visible so AudioCacheLoader can set it from the file.
     */
    HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Told of status changes only; progress, path and completion changes are silent.
     */
    private StatusListener listener;

    public AudioCacheMap()
    {
    }

    /**
     * Used by every setter, so a set on a new URL adds an entry and hasItem turns true for it.
     */
    private CacheItem item(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri)
    {
        // An unknown URL gets CacheItem.empty() without being added, so reads never grow the map.
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getDirectory()
    {
        return directory;
    }

    @Override
    public void setListener(StatusListener l)
    {
        listener = l;
    }

    @Override
    public void setProgress(String fromUri, int progress)
    {
        item(fromUri).progress = progress;
    }

    @Override
    public void setProgressStatus(String fromUri, int progress, Status status)
    {
        // Progress is stored first, so a listener called from setStatus already sees the new
        // progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, Status status)
    {
        item(fromUri).status = status;
        // Called after the status is stored, so a listener reading getStatus sees the new value.
        if (listener != null) listener.onStatusChanged(fromUri, status);
    }

    @Override
    public void setPath(String fromUri, String toPath)
    {
        item(fromUri).path = toPath;
    }

    @Override
    public void setCompleted(String fromUri, boolean completed)
    {
        item(fromUri).completed = completed;
    }

    @Override
    public boolean hasItem(String fromUri)
    {
        // True for any URL a setter has touched, even if its values are still the defaults.
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri)
    {
        return getItem(fromUri).completed;
    }

    @Override
    public Status getStatus(String fromUri)
    {
        return getItem(fromUri).status;
    }

    @Override
    public String getPath(String fromUri)
    {
        return getItem(fromUri).path;
    }

    /** Where FileDownloader writes the file until it is complete. */
    @Override
    public String getTempPath(String fromUri)
    {
        String path = getPath(fromUri);
        // Example: path "/x/a.mp3" gives "/x/a.mp3.part"; an empty path gives "", so a URL with no
        // path has no temp file.
        return path.length() > 0 ? path + ".part" : "";
    }

    /** A name never given before, with the URL's extension. */
    @Override
    public String generateFileName(String url)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String name = UUID.randomUUID().toString() + (extension.length() > 0 ? "." + extension : "");
        return new File(directory, name).getPath();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Only the items are written; the listener is not, and directory is static.
        out.writeSerializable(items);
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @SuppressWarnings("unchecked")
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            // Reads back the one Serializable that writeToParcel wrote.
            map.items = (HashMap<String, CacheItem>) in.readSerializable();
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
