/*
 * Tests AudioCacheService against a StreamHost that serves files from a temporary folder. Each
 * test sends an action intent straight to onStartCommand and takes the helper service the cache
 * started from Robolectric's record. It builds that helper with the same intent and runs it, then
 * idles the main looper so the helper's broadcasts reach the cache before its status is checked.
 */
package com.mivorio.dev706481.app746394;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.mivorio.dev706481.app746394.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import streamhost.StreamHost;

/**
 * DOWNLOAD, DELETE, SAVE_CACHE and LOAD_CACHE sent to AudioCacheService by intent. Robolectric
 * only records the services that it starts, so each test runs them as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * send joins these prefixes with short names such as "DOWNLOAD" or "FROM_URI".
     */
    private static final String ACTION = "com.mivorio.dev706481.app746394.AudioCache.action.";
    private static final String EXTRA = "com.mivorio.dev706481.app746394.extra.";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StreamHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception
    {
        // Seven bytes that start with RIFF. The download test expects a file of exactly this
        // length.
        Files.write(folder.newFile("tone.wav").toPath(), new byte[] {'R', 'I', 'F', 'F', 1, 2, 3});
        // An HTML page, which the download is expected to refuse.
        Files.write(folder.newFile("page.html").toPath(), "<html></html>".getBytes());
        // 4096 zero bytes.
        Files.write(folder.newFile("stream.wav").toPath(), new byte[4096]);
        // Port 0 lets the host pick a free port, and host.url builds URLs on that port.
        host = StreamHost.start(folder.getRoot(), 0);
        // create() runs onCreate only. The tests deliver the commands themselves through send.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown()
    {
        // Closes the host so its port is freed before the next test.
        host.close();
    }

    private void send(AudioCacheService service, String action, String extra, String value)
    {
        // Every command uses flags 0 and start id 1.
        service.onStartCommand(new Intent(ACTION + action).putExtra(EXTRA + extra, value), 0, 1);
    }

    /** The intent of the service that the cache service started last. */
    private Intent started(Class<?> type)
    {
        // getNextStartedService removes the intent it returns, so successive calls take the
        // started services in order. If none was started, the intent is null and the test fails.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** DOWNLOAD of a file of the host, run through FileDownloader; its broadcasts delivered. */
    private String download(String name)
    {
        String url = host.url("/files/" + name);
        send(cache, "DOWNLOAD", "FROM_URI", url);
        Intent intent = started(FileDownloader.class);
        // onHandleIntent is called directly, so the download runs to its end on the test thread.
        Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
        // Idling delivers the downloader's broadcasts to the cache.
        shadowOf(Looper.getMainLooper()).idle();
        return url;
    }

    /** Delivers the broadcasts of a downloader running on its own thread, for ten seconds at most. */
    private void idleWhile(BooleanSupplier waiting)
    {
        // The deadline is 10000 ms ahead. The loop ends either when waiting turns false or at the
        // deadline, and the test's assertions then decide the outcome.
        long giveUp = System.currentTimeMillis() + 10000;
        while (waiting.getAsBoolean() && System.currentTimeMillis() < giveUp) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadEndsDownloadedWithTheFileOnDisk() throws Exception
    {
        String url = download("tone.wav");
        assertEquals(Status.DOWNLOADED, cache.getStatus(url));
        assertTrue(cache.isCached(url));
        File file = new File(cache.getPath(url));
        assertEquals(new File(cache.getDirectory()), file.getParentFile());
        // 7 is the length of the bytes written to tone.wav in setUp.
        assertEquals(7, Files.readAllBytes(file.toPath()).length);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast sent must be DOWNLOADED.
        assertEquals("com.mivorio.dev706481.app746394.AudioCache.broadcast.DOWNLOADED", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void aWebPageIsRefused()
    {
        String url = download("page.html");
        // The page ends as ERROR and leaves no file at the path the cache would have used.
        assertEquals(Status.ERROR, cache.getStatus(url));
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndTheItem()
    {
        String url = download("tone.wav");
        File file = new File(cache.getPath(url));
        // Runs AsyncTasks inline, so the delete's background work is done by the time the looper
        // is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        send(cache, "DELETE", "FROM_URI", url);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // A deleted URL reads as READY again.
        assertEquals(Status.READY, cache.getStatus(url));
    }

    @Test
    public void aSavedCacheLoadsInANewService()
    {
        String url = download("tone.wav");
        // SAVE_CACHE only starts AudioCacheSaver, and the saver is then run by hand to write the
        // file.
        send(cache, "SAVE_CACHE", "FILENAME", "test_cache.dat");
        Intent save = started(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);

        // A second instance that has downloaded nothing itself, so the asserted values must come
        // from the saved file.
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        send(next, "LOAD_CACHE", "FILENAME", "test_cache.dat");
        Intent load = started(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        // The loaded entry has the same path and DOWNLOADED status as in the service that saved
        // it.
        assertEquals(cache.getPath(url), next.getPath(url));
        assertTrue(next.isCached(url));
        assertEquals(Status.DOWNLOADED, next.getStatus(url));
    }

    @Test
    public void cancelStopsARunningDownload()
    {
        String url = host.url("/stream");
        send(cache, "DOWNLOAD", "FROM_URI", url);
        Intent intent = started(FileDownloader.class);
        // startCommand hands the intent to the IntentService's own worker thread, so the download
        // keeps running while the test goes on.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
        // Waits until the cache has seen the download start.
        idleWhile(() -> cache.getStatus(url) != Status.DOWNLOADING);
        // Cancelling starts another FileDownloader command, which started() takes from the record
        // next.
        cache.cancelDownload(url);
        // Delivers that cancel command to the same running downloader, with start id 2.
        downloader.withIntent(started(FileDownloader.class)).startCommand(0, 2);
        idleWhile(() -> cache.getStatus(url) == Status.DOWNLOADING);
        assertEquals(Status.CANCELLED, cache.getStatus(url));
        // No partial file remains at the temporary path after the cancel.
        assertFalse(new File(cache.getTempPath(url)).exists());
    }
}
