/*
 * Describes one playlist track, passed between components as a Parcelable. Identity is the url
 * alone, compared through isSame. Source tells the player how to open the track and tells the
 * cache whether the track can be downloaded.
 */
package com.mivorio.dev706481.app746394;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. url is the track's key: an asset's file name inside the playlist's
 * folder, or the http URL of a remote file or a live stream. Two items are the same track when
 * they have the same url.
 */
public class AudioItem implements Parcelable
{
    /** Where a track plays from; Playlist's TYPE_ codes name these in the screens' arrays. */
    public enum Source
    {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLive()
        {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its url is null, so its instance isSame is false for any argument, even itself. The static
     * isSame is true for it only when both arguments are this same instance.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.REMOTE_FILE);

    public String title;
    public String url;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String title, String url, String description, Source source)
    {
        this.title = title;
        this.url = url;
        this.description = description;
        this.source = source;
    }

    /** The one item that stands for no track: it has no url, so it is the same as no real track. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    /** Null-safe: two nulls are the same, a null and an item are not. */
    public static boolean isSame(AudioItem a, AudioItem b)
    {
        return a == b || (a != null && a.isSame(b));
    }

    public boolean isSame(AudioItem other)
    {
        // A null url never matches, not even another item with a null url.
        return other != null && url != null && url.equals(other.url);
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /** Only a remote file can be downloaded into the cache: an asset is local, a stream has no end. */
    public boolean isDownloadable()
    {
        return source == Source.REMOTE_FILE;
    }

    /** Remote files and live streams have a URL worth sharing; an asset's file name is not one. */
    public boolean isRemote()
    {
        return !isAsset();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(title);
        out.writeString(url);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The source is written by name so the creator can restore it with valueOf. A null source
        // is written as null.
        out.writeString(source != null ? source.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Reads must follow writeToParcel's order: title, url, description through the
            // constructor, then album, artist, year and source.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String source = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a constant of Source.
            item.source = source != null ? Source.valueOf(source) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
