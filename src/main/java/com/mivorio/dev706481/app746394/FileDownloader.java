/*
 * onStartCommand runs on the main thread and records cancellations in a set shared with the
 * worker. onHandleIntent then takes the queued requests one at a time. download streams the
 * response into a ".part" file, which onHandleIntent renames to TO_PATH only on success, and one
 * result broadcast follows. A CANCEL intent is queued as well, and its own turn removes its entry
 * from the set.
 */
package com.mivorio.dev706481.app746394;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread, and tells
 * AudioCacheService how it went: DOWNLOADING once the answer is accepted, then DOWNLOADED
 * (with AUTOPLAY), CANCELLED or ERROR (with ERROR_MESSAGE). The file is written beside TO_PATH
 * (the cache's temp path) and takes its name only when complete. An answer of one of the
 * UNACCEPTABLE_MIME_TYPES (a web page instead of audio) is refused.
 */
public class FileDownloader extends IntentService
{
    static final String ACTION_CANCEL = "com.mivorio.dev706481.app746394.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.mivorio.dev706481.app746394.FileDownloader.broadcast.";
    private static final String EXTRA = "com.mivorio.dev706481.app746394.extra.";

    /** URIs whose CANCEL has come and not yet had its own turn on the worker. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /** CANCEL is noted here on the main thread, so it reaches the download running on the worker. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        // super still queues the CANCEL, so it later reaches onHandleIntent, where its entry is
        // cleared. It comes before any download of the same URI queued after it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Each download queued before this CANCEL has run, so it has nothing left to stop.
            cancelled.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "FROM_URI", fromUri);
        reply.putExtra(EXTRA + "TO_PATH", toPath);
        // For TO_PATH ".../x.mp3" the data goes to ".../x.mp3.part".
        File part = new File(toPath + ".part");
        String result;
        try {
            result = download(intent, fromUri, part, reply);
            // A failed rename becomes an ERROR like any other I/O failure.
            if (result.equals("DOWNLOADED") && !part.renameTo(new File(toPath)))
                throw new IOException(toPath);
        } catch (IOException e) {
            result = "ERROR";
            // Connection failures, HTTP error statuses (getInputStream throws IOException for 4xx
            // and 5xx) and write failures all end up here.
            reply.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_download_file, fromUri));
        }
        // Runs on every path; after a successful rename the part file no longer exists, so nothing
        // is deleted.
        part.delete();
        if (result.equals("DOWNLOADED"))
            reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        sendBroadcast(reply.setAction(BROADCAST + result));
    }

    /** Copies the answer into part; returns DOWNLOADED, CANCELLED or ERROR (refused). */
    private String download(Intent intent, String fromUri, File part, Intent reply) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            InputStream in = connection.getInputStream();
            // Keeps the lowercased media type: "Audio/MPEG; charset=x" gives "audio/mpeg", and a
            // null content type gives "null".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                reply.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unacceptable_file_type, fromUri, type));
                // Refused before anything is written, and the non-DOWNLOADED result skips the
                // rename.
                return "ERROR";
            }
            // A copy is sent, so the final broadcast's action is not shared with it.
            sendBroadcast(new Intent(reply).setAction(BROADCAST + "DOWNLOADING"));
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check comes before each read of up to 8192 bytes, so a cancel stops
                // the copy within one buffer.
                while (!cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            // The partial file is removed by the caller. The cancel entry stays until the CANCEL
            // intent's own turn.
            return cancelled.contains(fromUri) ? "CANCELLED" : "DOWNLOADED";
        } finally {
            // Disconnects on every exit, including a refused type and exceptions.
            connection.disconnect();
        }
    }
}
