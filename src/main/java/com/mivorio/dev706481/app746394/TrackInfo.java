/*
 * read chooses the retriever's data source by the argument's type and reads each tag through
 * tag(), which turns a missing tag into "". It then converts the bitrate. Any RuntimeException
 * along the way makes the result AudioItemInfo.empty(), and the finally block releases the
 * retriever on every path.
 */
package com.mivorio.dev706481.app746394;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of an asset or a remote file: the title is the song title (getSongTitle()), the bitrate
 * is in kbit/s like a stream's; a tag that the file lacks is "".
 */
class TrackInfo extends AudioItemInfo
{
    /**
     * After read these fields are never null: a tag that is absent is stored as "".
     */
    String artist;
    String album;
    String year;
    String genre;

    /** Reads the tags of an AssetFileDescriptor or a URL; an unreadable source gives empty(). */
    static AudioItemInfo read(Object source)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor file = (AssetFileDescriptor)source;
                // The offset and length limit the reading to the descriptor's part of its file.
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } else
                retriever.setDataSource((String)source, new HashMap<String, String>());
            TrackInfo info = new TrackInfo();
            info.songTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            String bitsPerSecond = tag(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // The tag is in bit/s, e.g. "128000" gives 128 and a missing tag gives 0. A
            // non-numeric tag throws NumberFormatException, which is caught below as unreadable.
            info.bitrate = bitsPerSecond.length() > 0 ? Integer.parseInt(bitsPerSecond) / 1000 : 0;
            return info;
        } catch (RuntimeException unreadable) {
            return empty();
        } finally {
            try {
                // Runs after both the return and the catch, so the retriever is freed whether
                // reading succeeded or not.
                retriever.release();
            } catch (IOException ignored) {
                // the tags are read already
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        // extractMetadata returns null for a tag that the source does not carry.
        return value != null ? value : "";
    }
}
