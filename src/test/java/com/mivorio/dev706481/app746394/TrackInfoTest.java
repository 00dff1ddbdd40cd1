/*
 * Robolectric tests that run the track-info loaders as AsyncTasks and check what reaches their
 * callbacks. Live lookups run against an in-process StreamHost, against a port where nothing
 * listens, or against a plain web page. File lookups get their tags from
 * ShadowMediaMetadataRetriever, which keys them by data source. Every task goes through finish,
 * which waits for the background work and then runs the main looper so the callbacks fire before
 * the assertions. Both callbacks append to the shared reports list in arrival order, so the tests
 * can compare the whole sequence.
 */
package com.mivorio.dev706481.app746394;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import streamhost.StreamHost;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * JUnit makes a new instance for each test, so this list starts empty every time. It mixes
     * AudioItemInfo results with error strings.
     */
    private final List<Object> reports = new ArrayList<>();

    /** Listens the way 264266's helper does: the error, then the result. */
    private final TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
    {
        @Override
        public void onResult(AudioItemInfo info)
        {
            reports.add(info);
        }

        @Override
        public void onError(String url, int code)
        {
            reports.add(code + " " + url);
        }
    };

    /** Waits for the background part, then lets the main thread deliver the result. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception
    {
        // get blocks until the background work ends and throws TimeoutException after 20 s. The
        // result is delivered on the main looper, which Robolectric runs only when told to, so
        // idle() is what makes the callback fire.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveLookupReadsTheStatusThatTheHostComputes() throws Exception
    {
        // Port 0 lets the host pick any free port. Closing the host stops its server and its
        // stream threads.
        try (StreamHost host = StreamHost.start(new File("src/test/resources/host"), 0)) {
            host.setSongTitle("Night Drive, Live");
            host.setBitrate(96);
            // Reading one byte guarantees the host has already counted this connection, because
            // stream() updates its counters before any data is sent. That makes current, peak and
            // unique listeners 1 during the lookup.
            InputStream listening = new URL(host.url("/stream")).openStream();
            listening.read();
            finish(new TrackInfoLoader(listener).execute(new String[] {host.url("/stream")}));
            listening.close();
        }
        AudioItemInfo info = (AudioItemInfo)reports.get(0);
        assertEquals(1, reports.size());
        // Expected values: 1 current listener; online 1 because the source stays connected; peak
        // 1; max 32, the host's default; unique 1 (one local address); and the bitrate of 96 set
        // above.
        assertEquals(Arrays.asList(1, 1, 1, 32, 1, 96), Arrays.asList(info.currentListeners, info.online,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        // The title contains a comma, so this checks that the comma-separated status body is not
        // split inside the title.
        assertEquals("Night Drive, Live", info.getSongTitle());
    }

    @Test
    public void failedLiveLookupsReportTheUrlAndWhyThenNothingFound() throws Exception
    {
        // Binding and then closing a socket gives a port where nothing listens, so connecting to
        // it is refused.
        ServerSocket closed = new ServerSocket(0);
        String silent = "http://localhost:" + closed.getLocalPort() + "/stream";
        closed.close();
        finish(new TrackInfoLoader(listener).execute(silent));

        HttpServer website = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The site answers every path with a 200 HTML page that has no status figures.
        website.createContext("/", exchange -> {
            byte[] page = "<html><body>Welcome</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        website.start();
        String notRadio = "http://localhost:" + website.getAddress().getPort() + "/";
        try {
            finish(new TrackInfoLoader(listener).execute(notRadio));
        } finally {
            website.stop(0);
        }
        // The unreachable port yields code -1 and the non-radio page yields -3. Each error is
        // followed by AudioItemInfo.empty(), which the list comparison matches through equals.
        assertEquals(Arrays.asList("-1 " + silent, AudioItemInfo.empty(), "-3 " + notRadio, AudioItemInfo.empty()),
                reports);
    }

    @Test
    public void fileLookupsReadTheTagsOfAnAssetAndOfAUrl() throws Exception
    {
        File wav = new File("src/test/resources/host/stream.wav");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(wav, ParcelFileDescriptor.MODE_READ_ONLY), 0, wav.length());
        // The shadow finds these tags only if the retriever is given a source equal to this one:
        // the same descriptor, offset 0 and the full file length.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, wav.length());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
        // No server runs in this test. The tags for this URL come only from the shadow, keyed by
        // the URL string.
        String url = "http://localhost:18080/files/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Demos");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        final List<TrackInfo> found = new ArrayList<>();
        TrackInfoCallback callback = new TrackInfoCallback()
        {
            @Override
            public void onTrackInfo(TrackInfo info)
            {
                found.add(info);
            }
        };
        finish(new AssetTrackInfoLoader(callback).execute(new AssetFileDescriptor[] {asset}));
        finish(new UrlTrackInfoLoader(callback).execute(new String[] {url}));

        // Results arrive asset first, because finish waits for each task before the next one
        // starts.
        TrackInfo tone = found.get(0);
        // A bitrate of 705600 bps is expected as 705 (705600 / 1000 = 705.6, truncated). Tags that
        // were never added come back as "".
        assertEquals(Arrays.asList("Tone", "Mivorio", "", "2024", "", 705),
                Arrays.<Object>asList(tone.getSongTitle(), tone.artist, tone.album, tone.year, tone.genre, tone.bitrate));
        TrackInfo song = found.get(1);
        // No bitrate was added for this URL, so the expected bitrate is 0.
        assertEquals(Arrays.asList("", "", "Demos", "", "Jazz", 0),
                Arrays.<Object>asList(song.getSongTitle(), song.artist, song.album, song.year, song.genre, song.bitrate));
    }

    @Test
    public void anUnreadableFileGivesNoTags() throws Exception
    {
        String url = "http://localhost:18080/files/broken.mp3";
        // The shadow makes setting this source throw IllegalArgumentException. The expected single
        // empty result shows the failure reaches onResult, with no onError entry.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("bad"));
        finish(new UrlTrackInfoLoader(listener).execute(url));
        assertEquals(Arrays.asList(AudioItemInfo.empty()), reports);
    }
}
