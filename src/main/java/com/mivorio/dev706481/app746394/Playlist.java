/*
 * Keeps a screen's tracks together with the navigation state the player steps through, and offers
 * two ways to produce such a list. A PlaylistExpander gathers the entries of a screen's parallel
 * arrays and fetches any expandable M3U entries; build() then makes the Playlist and shuffles it
 * when the mode is SHUFFLE. FileStore writes a list as JSON through toJson and reads it back
 * through fromJson, and open() must run before readPlaylist(). All shuffles share the static seed,
 * so two lists with the same track count get the same permutation until resetShuffleSeed(). The
 * expander and the store each guard their state with a synchronized moveOn, so another thread can
 * cancel them.
 */
package com.mivorio.dev706481.app746394;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's tracks with a current index (-1 = none), a play order and the shuffle and repeat
 * modes. Indexes name items in list order, as the screen's rows show them; next and previous
 * follow the play order, which shuffle() mixes and which counts while shuffleMode is SHUFFLE.
 *
 * The screens name each track's kind in their _track_types array with one of the TYPE_ codes.
 * A playlist's id is "<folder>/<name>"; its asset tracks lie in the assets under that folder.
 */
public class Playlist
{
    /** A file in the app's assets, opened as folder + "/" + file. */
    public static final String TYPE_ASSET = "asset";
    /** A file on a remote host (an http URL): played from there, or downloaded into the cache. */
    public static final String TYPE_REMOTE_FILE = "remote";
    /** A live stream (an http URL): it has no end, so it is never cached or set as a ringtone. */
    public static final String TYPE_LIVE_STREAM = "live";
    /**
     * A remote playlist file (M3U, an http URL) that the expander fetches and expands into its
     * tracks: an entry whose #EXTINF length is -1 is a live stream, any other a remote file.
     */
    public static final String TYPE_EXPANDABLE = "playlist";

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        /**
         * OFF stops at either end of the play order, ONE_TRACK repeats the current track only on
         * an automatic advance, and ALL_TRACKS wraps around.
         */
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Why the list moves on. MANUAL (the next button) leaves a track that ONE_TRACK repeats;
     * AUTOMATIC (the end of a track) stays on it.
     */
    public enum AdvanceReason
    {
        MANUAL, AUTOMATIC
    }

    /** AUTOMATIC: the expander expands an expandable entry as soon as it meets it. */
    public enum ExpandMode
    {
        AUTOMATIC
    }

    /**
     * Every shuffle until the next reset uses this seed, so a screen's list and the service's
     * copy of the same tracks get the same order when both are shuffled.
     */
    private static long shuffleSeed = new Random().nextLong();

    public String id;
    public String title;
    /** The asset folder: the id up to its last '/'. */
    public String folder;
    public String description;
    public String link;
    public String author;
    public String artist;
    public String album;
    public String imageUrl;
    public String category;
    public String label;
    public String copyright;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The screen that built the list; the player's notification opens it. */
    public String activityClassName;
    /** The player's state when the screen last handed this list over; its name() is stored. */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * Filled only by the constructor, so the size never changes and always equals order.length.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Item indexes in play order. */
    private int[] order = new int[0];
    /**
     * Holds either -1 or a valid list index: setCurrentIndex clamps, and step only stores values
     * taken from the order.
     */
    private int currentIndex = -1;

    private Playlist(String id, String title, List<AudioItem> tracks)
    {
        this.id = id;
        this.title = title;
        // Example: id "music/rock" gives slash 5 and folder "music". The ids "rock" and "/rock"
        // give slash -1 and 0, and the folder "".
        int slash = id != null ? id.lastIndexOf('/') : -1;
        folder = slash > 0 ? id.substring(0, slash) : "";
        items.addAll(tracks);
        // Starts as the identity order 0, 1, 2 …, which is also the order SEQUENTIAL uses.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
    }

    /** Whether any entry of the two parallel arrays is of the expandable type. */
    public static boolean isExpandable(Context context, int typesArray, int filesArray)
    {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArray);
        String[] files = res.getStringArray(filesArray);
        // Stops at the shorter array, and skips an expandable entry whose file is empty.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_EXPANDABLE.equals(types[i]) && files[i].length() > 0)
                return true;
        }
        return false;
    }

    /** Picks a new shuffle seed; the screens call it before they compare a list with the service's. */
    public static void resetShuffleSeed()
    {
        shuffleSeed = new Random().nextLong();
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** The item at a list index, or null for an index out of range. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /** An index out of range leaves no current track. */
    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index)
    {
        // The -1 check makes isCurrentIndex(-1) false even when no track is current.
        return index != -1 && index == currentIndex;
    }

    /** The url of the item at a list index (the cache's key), or null. */
    public String getUrl(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** The list index of this very item object, or -1. */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++) {
            // Compares by identity, so an equal copy of the item is not found.
            if (items.get(i) == item)
                return i;
        }
        return -1;
    }

    /** The list index of the first item with this url, or -1. */
    public int indexOfUrl(String url)
    {
        // A null url fails the loop condition at once and yields -1.
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url))
                return i;
        }
        return -1;
    }

    /**
     * Moves to the next track in play order and returns its index. Past the last track it wraps
     * to the first under ALL_TRACKS; under OFF and ONE_TRACK it stays and returns -1. With no
     * current track it moves to the first.
     */
    public int advance(AdvanceReason reason)
    {
        // Only an AUTOMATIC advance replays the track; a MANUAL one goes on to step even under
        // ONE_TRACK. With no current track it steps to the first.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return currentIndex;
        return step(1);
    }

    /** The mirror of advance: before the first track it wraps to the last only under ALL_TRACKS. */
    public int previous()
    {
        return step(-1);
    }

    private int step(int direction)
    {
        int count = items.size();
        if (count == 0)
            return -1;
        // With no current track, both directions start at play position 0. Otherwise the current
        // track's play position moves by one.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) + direction;
        // Example with 3 tracks under ALL_TRACKS: from position 2, +1 gives 3, and (3+3)%3 is 0.
        // From position 0, -1 gives -1, and (-1+3)%3 is 2. Under OFF both return -1 and leave
        // currentIndex as it was.
        if (position < 0 || position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            position = (position + count) % count;
        }
        // Turns the play position back into a list index and makes it current.
        currentIndex = trackAt(position);
        return currentIndex;
    }

    private int positionOf(int index)
    {
        // Only SHUFFLE searches the order. In SEQUENTIAL the position equals the index, and any
        // shuffled order kept in the array is ignored.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int p = 0; p < order.length; p++) {
                if (order[p] == index)
                    return p;
            }
        }
        return index;
    }

    private int trackAt(int position)
    {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /** Mixes the play order with the current seed; the items and the current index stay. */
    public void shuffle()
    {
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            positions.add(i);
        // A fresh Random with the same seed gives the same permutation for the same size, so
        // repeated shuffles give the same order until the seed is reset.
        Collections.shuffle(positions, new Random(shuffleSeed));
        for (int p = 0; p < order.length; p++)
            order[p] = positions.get(p);
    }

    /** The same logical playlist: both have the same id, which is not null. */
    public boolean isSameAs(Playlist other)
    {
        // Two lists whose ids are both null never count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same instance, not just the same id. */
    public boolean isSameInstance(Playlist other)
    {
        return other == this;
    }

    /** The same tracks in the same play order, so shuffling one of the two would part them. */
    public boolean hasSameOrder(Playlist other)
    {
        // Each side is read in its own play order, following its own shuffle mode, so a shuffled
        // and a sequential copy of the same tracks can differ.
        if (other == null || other.size() != size())
            return false;
        for (int p = 0; p < size(); p++) {
            if (!AudioItem.isSame(getItem(trackAt(p)), other.getItem(other.trackAt(p))))
                return false;
        }
        return true;
    }

    /**
     * Enums are stored by name(). Android's JSONObject.put drops a key whose value is null, and
     * fromJson's optString(…, null) turns a missing key back into null. activityClassName is not
     * written, so a list read back has it null.
     */
    private JSONObject toJson() throws JSONException
    {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
                    .put("description", item.description).put("album", item.album)
                    .put("artist", item.artist).put("year", item.year).put("source", item.source.name()));
        }
        JSONArray playOrder = new JSONArray();
        for (int index : order)
            playOrder.put(index);
        return new JSONObject().put("id", id).put("title", title).put("description", description)
                .put("link", link).put("author", author).put("artist", artist).put("album", album)
                .put("imageUrl", imageUrl).put("category", category).put("label", label)
                .put("copyright", copyright).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("state", state.name())
                .put("currentIndex", currentIndex).put("order", playOrder).put("tracks", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException
    {
        JSONArray tracks = json.getJSONArray("tracks");
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // url and source are required: getString throws JSONException when either is missing,
            // and valueOf throws IllegalArgumentException for an unknown name. readPlaylist wraps
            // both as IOException.
            AudioItem item = new AudioItem(track.optString("title", null), track.getString("url"),
                    track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
            item.album = track.optString("album", null);
            item.artist = track.optString("artist", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), items);
        playlist.description = json.optString("description", null);
        playlist.link = json.optString("link", null);
        playlist.author = json.optString("author", null);
        playlist.artist = json.optString("artist", null);
        playlist.album = json.optString("album", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.category = json.optString("category", null);
        playlist.label = json.optString("label", null);
        playlist.copyright = json.optString("copyright", null);
        // The modes and the state must be stored constant names. A renamed constant makes valueOf
        // throw here.
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.state = AudioService.PlaybackState.valueOf(json.getString("state"));
        JSONArray playOrder = json.getJSONArray("order");
        // The stored order is copied only when its length matches the track count. Otherwise the
        // identity order set by the constructor stays.
        for (int p = 0; p < playlist.order.length && playOrder.length() == playlist.order.length; p++)
            playlist.order[p] = playOrder.getInt(p);
        // setCurrentIndex turns an out-of-range stored index into -1.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Builds a Playlist from the four parallel arrays of a screen (files, titles, descriptions,
     * types) with the list's metadata and modes. An entry of the expandable type is fetched over
     * HTTP and expanded into its tracks on the caller's thread; cancel() stops that from another
     * thread. A failed fetch fails the whole expansion, and build() then gives null.
     */
    public static class PlaylistExpander
    {
        private enum State
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public String id;
        public String title;
        public String description;
        public String link;
        public String author;
        public String artist;
        public String album;
        public String imageUrl;
        public String category;
        public String label;
        public String copyright;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The screen that owns the list. */
        public String activityClassName;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Read by cancel() and the is… methods from other threads. It changes only through the
         * synchronized moveOn.
         */
        private volatile State state = State.PENDING;
        /**
         * Set while a fetch is connected, so that cancel() can disconnect a read that is blocked.
         */
        private volatile HttpURLConnection connection;

        /** A screen's expander: it sets the id and the modes, then adds its arrays or none. */
        public PlaylistExpander(Context context)
        {
        }

        /** A manager's expander for the list with this id and title. */
        public PlaylistExpander(String id, String title)
        {
            // The expander leaves the modes, the metadata and activityClassName at their defaults
            // until the caller sets them.
            this.id = id;
            this.title = title;
        }

        /** Adds the entries of the four string-array resources. */
        public PlaylistExpander withTracks(Context context, int files, int titles, int descriptions, int types)
        {
            Resources res = context.getResources();
            return expand(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /** Adds the entries of the four arrays, expanding the expandable ones; runs once. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Only the first call does the work; a later call, or a call after cancel(), returns
            // without adding anything.
            if (!moveOn(State.PENDING, State.RUNNING))
                return this;
            try {
                // The state is checked before each entry, so a cancel takes effect between
                // entries. titles, descriptions and types must be at least as long as files.
                for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                    if (TYPE_EXPANDABLE.equals(types[i]))
                        fetch(files[i], descriptions[i]);
                    else
                        tracks.add(new AudioItem(titles[i], files[i], descriptions[i], sourceOf(types[i])));
                }
                // Fails when cancel() ran during the loop, which leaves CANCELLED so that build()
                // gives null.
                moveOn(State.RUNNING, State.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                // One failed fetch marks the whole expansion FAILED. Tracks already added stay in
                // the list, but build() will not use them.
                moveOn(State.RUNNING, State.FAILED);
            }
            return this;
        }

        private static AudioItem.Source sourceOf(String type)
        {
            if (TYPE_ASSET.equals(type))
                return AudioItem.Source.ASSET;
            // Any type other than asset or live, including "remote", becomes a remote file.
            return TYPE_LIVE_STREAM.equals(type) ? AudioItem.Source.LIVE_STREAM : AudioItem.Source.REMOTE_FILE;
        }

        /** Reads the M3U file at url and adds its entries, each with the expandable entry's description. */
        private void fetch(String url, String description) throws IOException
        {
            HttpURLConnection http = (HttpURLConnection)new URL(url).openConnection();
            http.setConnectTimeout(15000);
            http.setReadTimeout(15000);
            // Published before getResponseCode blocks, so that cancel() can reach the open
            // connection.
            connection = http;
            try {
                // Any status other than 200 is an IOException and fails the expansion.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException(url + ": HTTP " + http.getResponseCode());
                BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                boolean live = false;
                // Stops reading as soon as the state leaves RUNNING, keeping the entries added up
                // to then.
                for (String line; state == State.RUNNING && (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:-1,Radio" takes the text between index 8 and the
                        // comma, "-1", which makes the entry live with the title "Radio".
                        // "#EXTINF:215,Song" is not live. With no comma, the rest of the line is
                        // the length and the title is null.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String entry = new URL(new URL(url), line).toString();
                        // Without a title, the part after the last '/' of the resolved URL names
                        // the track.
                        tracks.add(new AudioItem(title != null ? title : entry.substring(entry.lastIndexOf('/') + 1),
                                entry, description, live ? AudioItem.Source.LIVE_STREAM : AudioItem.Source.REMOTE_FILE));
                        // Resetting these limits an #EXTINF line to the entry that follows it.
                        title = null;
                        live = false;
                    }
                }
            } catch (IOException e) {
                // An IOException after cancel(), such as one caused by the disconnect, is
                // swallowed. Only a failure while RUNNING reaches expand().
                if (state == State.RUNNING)
                    throw e;
            } finally {
                connection = null;
                http.disconnect();
            }
        }

        /**
         * A compare-and-set: the state moves only when it still equals from. This keeps cancel()
         * and expand() from overwriting each other's transition.
         */
        private synchronized boolean moveOn(State from, State to)
        {
            if (state != from)
                return false;
            state = to;
            return true;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build()
        {
            // Only FAILED and CANCELLED give null. An expander still PENDING builds a list with no
            // tracks.
            if (state == State.FAILED || state == State.CANCELLED)
                return null;
            // The Playlist constructor copies the tracks into its own list, so the expander's list
            // can change later without affecting it.
            Playlist playlist = new Playlist(id, title, tracks);
            playlist.description = description;
            playlist.link = link;
            playlist.author = author;
            playlist.artist = artist;
            playlist.album = album;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.label = label;
            playlist.copyright = copyright;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.activityClassName = activityClassName;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }

        /** Stops an expansion that is waiting or running, even one blocked on the network. */
        public void cancel()
        {
            // Tries both transitions, and only a successful one disconnects. DONE and FAILED
            // expanders stay as they are.
            if (moveOn(State.PENDING, State.CANCELLED) || moveOn(State.RUNNING, State.CANCELLED)) {
                // Copied to a local variable because fetch's finally block may clear the field at
                // the same moment.
                HttpURLConnection http = connection;
                if (http != null)
                    http.disconnect();
            }
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist file in the app's files folder: JSON with the playlist and the
     * time it was saved. open() reads the file and its save time, readPlaylist() then gives the
     * playlist; save() writes one. A missing file is a FileNotFoundException, an unreadable one
     * an IOException. Setting state to CANCELLED from another thread makes a read give nothing.
     */
    public static class FileStore
    {
        public enum LoaderState
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Public so that another thread can set CANCELLED directly; the store's own transitions go
         * through moveOn.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        /**
         * Non-null only in a store made for saving, which is how isReading and isWriting tell the
         * two apart.
         */
        private Playlist playlist;
        /**
         * The parsed file, kept between open() and readPlaylist().
         */
        private JSONObject content;

        /** A store that reads a file. */
        public FileStore()
        {
        }

        /** A store that saves this playlist. */
        public FileStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public void open(Context context, String fileName) throws IOException
        {
            // Only a PENDING store reads, so a second call, or a call after a cancel, does
            // nothing.
            if (!moveOn(LoaderState.PENDING, LoaderState.RUNNING))
                return;
            boolean read = false;
            try {
                // A missing file throws FileNotFoundException here. It is an IOException, so it
                // passes through unchanged and the finally block marks the store FAILED.
                InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; )
                        bytes.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                content = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without savedAt fails like malformed JSON does.
                timestamp = content.getLong("savedAt");
                read = true;
            } catch (JSONException e) {
                throw new IOException(fileName + " is not a playlist file", e);
            } finally {
                // Ends as DONE or FAILED. If the state was set to CANCELLED meanwhile, the move
                // fails and CANCELLED stays.
                moveOn(LoaderState.RUNNING, read ? LoaderState.DONE : LoaderState.FAILED);
            }
        }

        /** The playlist that open() read, or null when there is none or the read was cancelled. */
        public Playlist readPlaylist(Context context) throws IOException
        {
            // Gives null when open() did not read a file, even when the store is not cancelled.
            if (content == null || isCancelled())
                return null;
            try {
                return fromJson(content.getJSONObject("playlist"));
            } catch (JSONException | IllegalArgumentException e) {
                // Sets FAILED directly, whatever the state was, even after open() finished as
                // DONE.
                state = LoaderState.FAILED;
                throw new IOException("not a playlist", e);
            }
        }

        /** Writes the playlist with the time now. */
        public void save(Context context, String fileName) throws IOException
        {
            // Unlike open(), save goes on when the store is not PENDING. The final move then
            // changes the state only if the store is RUNNING.
            moveOn(LoaderState.PENDING, LoaderState.RUNNING);
            boolean written = false;
            try {
                // Needs the store made with a playlist, and stamps the time the data is built.
                byte[] data = new JSONObject().put("savedAt", System.currentTimeMillis())
                        .put("playlist", playlist.toJson()).toString().getBytes(StandardCharsets.UTF_8);
                // FileOutputStream replaces any file of that name that already exists.
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName));
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                written = true;
            } catch (JSONException e) {
                throw new IOException("cannot write " + fileName, e);
            } finally {
                moveOn(LoaderState.RUNNING, written ? LoaderState.DONE : LoaderState.FAILED);
            }
        }

        private synchronized boolean moveOn(LoaderState from, LoaderState to)
        {
            if (state != from)
                return false;
            state = to;
            return true;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoaderState.RUNNING;
        }

        public boolean isReading()
        {
            // A running store counts as reading only when it holds no playlist, that is, when it
            // was made with the empty constructor.
            return isRunning() && playlist == null;
        }

        public boolean isWriting()
        {
            return isRunning() && playlist != null;
        }
    }
}
