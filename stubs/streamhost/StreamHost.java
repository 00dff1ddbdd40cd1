/*
 * STAND-IN: the internet radio and file hosts that the playlists name. It is not part of the app:
 * tests and the start example run it in-process on localhost. It serves
 *   /stream        a live stream (the bytes of stream.wav in its folder, over and over; /stream/2
 *                  is a second station of the same server),
 *   /7.html        the stream's SHOUTcast-style status, computed from its own state:
 *                  current listeners, stream status, peak, max, unique listeners, bitrate, song title,
 *   /files/<name>  a file of its folder (audio files and playlist files), typed by its extension.
 */
package streamhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class StreamHost implements Closeable
{
    /** The port that the app's playlists name. */
    public static final int DEFAULT_PORT = 18080;

    private final HttpServer server;
    private final File folder;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private volatile int maxListeners = 32;
    private volatile int bitrate = 128;
    private volatile String songTitle = "";
    private volatile boolean sourceConnected = true;

    private StreamHost(HttpServer server, File folder)
    {
        this.server = server;
        this.folder = folder;
        server.createContext("/7.html", this::status);
        server.createContext("/stream", this::stream);
        server.createContext("/files/", this::file);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts on the given port (0: any free one); a port still held by another run is waited for. */
    public static StreamHost start(File folder, int port) throws IOException
    {
        long giveUp = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                return new StreamHost(HttpServer.create(new InetSocketAddress("localhost", port), 16), folder);
            } catch (BindException e) {
                if (System.currentTimeMillis() > giveUp)
                    throw e;
                try {
                    Thread.sleep(250);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public String url(String path)
    {
        return "http://localhost:" + getPort() + path;
    }

    public void setSongTitle(String title)
    {
        songTitle = title;
    }

    public void setBitrate(int kbps)
    {
        bitrate = kbps;
    }

    public void setMaxListeners(int max)
    {
        maxListeners = max;
    }

    public void setSourceConnected(boolean connected)
    {
        sourceConnected = connected;
    }

    @Override
    public void close()
    {
        server.stop(0);
        ((java.util.concurrent.ExecutorService)server.getExecutor()).shutdownNow();
    }

    private void status(HttpExchange exchange) throws IOException
    {
        String body;
        synchronized (this) {
            body = "<html><body>" + currentListeners + "," + (sourceConnected ? 1 : 0) + "," + peakListeners + ","
                    + maxListeners + "," + uniqueListeners.size() + "," + bitrate + "," + songTitle + "</body></html>";
        }
        send(exchange, 200, "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    private void stream(HttpExchange exchange) throws IOException
    {
        File source = new File(folder, "stream.wav");
        if (!sourceConnected || !source.isFile()) {
            send(exchange, 503, "text/plain", "no source".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (this) {
            if (currentListeners >= maxListeners) {
                send(exchange, 503, "text/plain", "server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        // The request's headers, including any Icy-MetaData request, are ignored, and only raw
        // audio bytes are sent. Unlike SHOUTcast servers, which can interleave song-title metadata
        // into the stream for clients that ask for it, this host exposes the title only through
        // /7.html.
        try {
            byte[] data = Files.readAllBytes(source.toPath());
            exchange.getResponseHeaders().set("Content-Type", contentType(source.getName()));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                while (sourceConnected && data.length > 0) {
                    out.write(data);
                    out.flush();
                }
            }
        } catch (IOException listenerLeft) {
            // the listener closed its connection
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private void file(HttpExchange exchange) throws IOException
    {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/html", "<html><body>not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    static String contentType(String name)
    {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3"))
            return "audio/mpeg";
        if (lower.endsWith(".wav"))
            return "audio/x-wav";
        if (lower.endsWith(".ogg"))
            return "audio/ogg";
        if (lower.endsWith(".m3u"))
            return "audio/x-mpegurl";
        if (lower.endsWith(".pls"))
            return "audio/x-scpls";
        if (lower.endsWith(".json"))
            return "application/json";
        if (lower.endsWith(".html") || lower.endsWith(".htm"))
            return "text/html";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
