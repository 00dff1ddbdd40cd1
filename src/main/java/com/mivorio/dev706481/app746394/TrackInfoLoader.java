/*
 * Runs off the main thread. It resolves /7.html against the stream URL, reads the whole body as
 * UTF-8, then splits the text between <body> and </body> into seven comma-separated fields and
 * parses them into an AudioItemInfo. An I/O failure records NO_ANSWER through fail(). A missing
 * body, too few fields or a non-numeric count records NOT_A_STATUS_PAGE. In both cases the
 * listener first gets onError and then an empty result.
 */
package com.mivorio.dev706481.app746394;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Looks up a live stream: reads the SHOUTcast-style status page
 * of the stream's server, <scheme://host:port>/7.html, whose body holds "current listeners, stream
 * status, peak, max, unique listeners, bitrate, song title".
 */
class TrackInfoLoader extends TrackInfoTask<String>
{
    /** The server gave no page (no answer, or an error status). */
    static final int NO_ANSWER = -1;
    /** The server's answer was not a status page. */
    static final int NOT_A_STATUS_PAGE = -3;

    /**
     * Applies to both the connect and the read, 15 s each, so a silent server ends the lookup as
     * NO_ANSWER.
     */
    private static final int TIMEOUT = 15000;

    TrackInfoLoader(Callback listener)
    {
        super(listener);
    }

    @Override
    protected AudioItemInfo doInBackground(String... urls)
    {
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(new URL(urls[0]), "/7.html").openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // For an HTTP error status, getInputStream throws an IOException, which counts as
                // NO_ANSWER just as a refused connection does.
                InputStream in = connection.getInputStream();
                try {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; )
                        body.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                // The body is decoded only after the whole stream has been read, so a multi-byte
                // character split across two buffers decodes intact.
                page = body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException noAnswer) {
            return fail(urls[0], NO_ANSWER);
        }
        // Locale.ROOT keeps the lowercasing the same whatever the device's language.
        String lower = page.toLowerCase(Locale.ROOT);
        int start = lower.indexOf("<body>");
        int end = lower.indexOf("</body>");
        // The song title is the rest of the line: it may hold commas of its own.
        String[] fields = start >= 0 && end > start ? page.substring(start + 6, end).split(",", 7) : new String[0];
        // The split limit of 7 gives exactly seven fields whenever there are at least six commas:
        // "3,1,10,100,5,128,Artist, Song" has the title "Artist, Song". Fewer commas give fewer
        // fields and NOT_A_STATUS_PAGE.
        if (fields.length == 7) {
            try {
                AudioItemInfo info = new AudioItemInfo();
                info.currentListeners = Integer.parseInt(fields[0].trim());
                // The second field, the stream status, is stored as online.
                info.online = Integer.parseInt(fields[1].trim());
                info.peakListeners = Integer.parseInt(fields[2].trim());
                info.maxListeners = Integer.parseInt(fields[3].trim());
                info.uniqueListeners = Integer.parseInt(fields[4].trim());
                info.bitrate = Integer.parseInt(fields[5].trim());
                // Unlike the counts, the title is kept untrimmed.
                info.songTitle = fields[6];
                return info;
            } catch (NumberFormatException notANumber) {
                // not a status page either
            }
        }
        return fail(urls[0], NOT_A_STATUS_PAGE);
    }
}
