/*
 * Drives each playlist manager service directly under Robolectric and checks what it broadcasts
 * and stores for each request. A test builds the service with start and hands it intents made by
 * action or expand through handle, which calls onHandleIntent on the test thread. It then reads
 * the outcome three ways: the newest broadcast whose action carries the screen's prefix, the
 * STATUS string in the manager's shared preferences, and the manager's static current playlist,
 * reached by reflection. Every test loops over all ten screens in one application, so broadcasts
 * pile up and lookups must filter by the screen's prefix.
 */
package com.mivorio.dev706481.app746394;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import streamhost.StreamHost;

/** LOAD, EXPAND, SAVE and CANCEL sent to each of the ten playlist managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Each manager class is found as APP + screen + "_PlaylistManager", and its actions,
     * broadcasts and preferences use APP + screen + ".PlaylistManager" as their prefix. The extras
     * instead share the one EXTRA prefix for all screens.
     */
    private static final String[] SCREENS = {"Audio264163", "Audio264179", "Audio264186", "Audio264190",
            "Audio264193", "Audio264210", "Audio264237", "Audio264250", "Audio264260", "Audio264266"};
    private static final String APP = "com.mivorio.dev706481.app746394.";
    private static final String EXTRA = APP + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loadReportsFreshStaleAndMissingFiles() throws Exception
    {
        for (String screen : SCREENS) {
            // Writes a one-track asset playlist into the app's files under the name the LOAD below
            // asks for. The description "Asset" is what the FRESH check reads back.
            Playlist saved = new Playlist.PlaylistExpander(screen + "/playlist", "Saved").expand(
                    new String[]{"a.wav"}, new String[]{"A"}, new String[]{"Asset"}, new String[]{Playlist.TYPE_ASSET}).build();
            new Playlist.FileStore(saved).save(app, screen + "_playlist.json");
            // Lets the file age a few milliseconds, so the second LOAD, with a maximum age of 1
            // ms, finds it STALE rather than FRESH.
            Thread.sleep(5);
            ServiceController<? extends Service> manager = start(screen);

            // Without a maximum age the saved file loads and becomes the manager's current
            // playlist.
            handle(manager, action(screen, "LOAD").putExtra(EXTRA + "FILENAME", screen + "_playlist.json"));
            assertEquals(screen, APP + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED", lastBroadcast(screen).getAction());
            assertEquals(screen, PlaylistStatus.FRESH.name(), storedStatus(screen));
            assertEquals(screen, "Asset", currentPlaylist(screen).getItem(0).description);

            // The same file, but older than the 1 ms allowed: the manager reports
            // PLAYLIST_NOT_LOADED with STALE.
            handle(manager, action(screen, "LOAD").putExtra(EXTRA + "FILENAME", screen + "_playlist.json")
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertNotLoaded(screen, PlaylistStatus.STALE);

            // A name never written gives NOT_FOUND.
            handle(manager, action(screen, "LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
            assertNotLoaded(screen, PlaylistStatus.NOT_FOUND);
            manager.destroy();
        }
    }

    @Test
    public void expandFetchesTheRemotePlaylistsAndSavesOnRequest() throws Exception
    {
        // Serves the files under src/test/resources/host on the default port for the screens'
        // remote playlist URLs. Try-with-resources stops the host after all ten screens.
        try (StreamHost host = StreamHost.start(new File("src/test/resources/host"), StreamHost.DEFAULT_PORT)) {
            for (String screen : SCREENS) {
                // The screen's track-types array decides how many entries are expandable. Each one
                // adds one track net, since it is replaced by the two tracks of its remote
                // playlist.
                String[] types = app.getResources().getStringArray(array(screen, "types"));
                int expandable = 0;
                for (String type : types)
                    expandable += Playlist.TYPE_EXPANDABLE.equals(type) ? 1 : 0;
                Playlist.PlaylistExpander unexpanded = new Playlist.PlaylistExpander(app);
                // This is the id the expanded playlist should carry, for example
                // "Audio264163/playlist_746394_706481_264163" for Audio264163, since substring(5)
                // drops the five letters of "Audio". The broadcast's PLAYLIST_ID extra is checked
                // against it.
                unexpanded.id = screen + "/playlist_746394_706481_" + screen.substring(5);
                // Seeds the manager's static current playlist with the unexpanded one before the
                // service is created.
                setCurrentPlaylist(screen, unexpanded.build());
                ServiceController<? extends Service> manager = start(screen);

                // Expands from the screen's own resource arrays, fetching each expandable entry
                // from the host.
                handle(manager, expand(screen));
                assertEquals(screen, PlaylistStatus.EXPANDED.name(), storedStatus(screen));
                Intent expanded = lastBroadcast(screen);
                assertEquals(screen, APP + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED", expanded.getAction());
                assertEquals(screen, unexpanded.id, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
                Playlist playlist = currentPlaylist(screen);
                // an expandable entry gives way to the two tracks of its remote playlist
                assertEquals(screen, types.length + expandable, playlist.size());
                assertEquals(screen, screen, playlist.folder);
                // the screens open an asset track as folder + "/" + file
                app.getAssets().open(playlist.folder + "/" + playlist.getItem(0).url).close();
                // Counts live-stream tracks: one from the screen's arrays plus one from each
                // expanded remote playlist, as the assertion below expects.
                int live = 0;
                for (int i = 0; i < playlist.size(); i++)
                    live += playlist.getItem(i).source.isLive() ? 1 : 0;
                assertEquals(screen, 1 + expandable, live);

                // The same expansion with SAVE_AFTER_EXPANDING ends in SAVED instead of EXPANDED.
                // The file named by FILENAME then holds as many tracks as the current playlist.
                handle(manager, expand(screen).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
                assertEquals(screen, PlaylistStatus.SAVED.name(), storedStatus(screen));
                assertEquals(screen, APP + screen + ".PlaylistManager.broadcast.PLAYLIST_SAVED", lastBroadcast(screen).getAction());
                // A FileStore is opened on a name first and read afterwards, and both steps take
                // the context.
                Playlist.FileStore store = new Playlist.FileStore();
                store.open(app, screen + "_playlist.json");
                assertEquals(screen, playlist.size(), store.readPlaylist(app).size());

                // Dropping the titles array's id makes the expansion fail, which the manager both
                // stores and broadcasts as ERROR_EXPANDING.
                Intent noTitles = expand(screen);
                noTitles.removeExtra(EXTRA + "TITLES_RES_ID");
                handle(manager, noTitles);
                assertEquals(screen, PlaylistStatus.ERROR_EXPANDING.name(), storedStatus(screen));
                assertEquals(screen, PlaylistStatus.ERROR_EXPANDING.name(), lastBroadcast(screen).getStringExtra(EXTRA + "STATUS"));
                manager.destroy();
            }
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception
    {
        for (String screen : SCREENS) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen + "/playlist", "Saved");
            // A non-default repeat mode, so the read-back check shows that the mode is written
            // along with the tracks.
            expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            // The second track is a remote file, which the read-back check expects to come back
            // downloadable.
            setCurrentPlaylist(screen, expander.expand(new String[]{"a.wav", "http://localhost/b.wav"}, new String[]{"A", "B"},
                    new String[]{"", ""}, new String[]{Playlist.TYPE_ASSET, Playlist.TYPE_REMOTE_FILE}).build());
            ServiceController<? extends Service> manager = start(screen);

            handle(manager, action(screen, "SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
            Intent saved = lastBroadcast(screen);
            assertEquals(screen, APP + screen + ".PlaylistManager.broadcast.PLAYLIST_SAVED", saved.getAction());
            assertEquals(screen, "saved.json", saved.getStringExtra(EXTRA + "FILENAME"));
            assertEquals(screen, PlaylistStatus.SAVED.name(), storedStatus(screen));
            Playlist.FileStore store = new Playlist.FileStore();
            store.open(app, "saved.json");
            Playlist read = store.readPlaylist(app);
            assertTrue(screen, read.isSameAs(currentPlaylist(screen)) && read.getItem(1).isDownloadable());
            assertEquals(screen, Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
            manager.destroy();
        }
    }

    @Test
    public void cancelStopsTheManagerAndItsNextLoadAndExpand() throws Exception
    {
        for (String screen : SCREENS) {
            ServiceController<? extends Service> manager = start(screen);
            // CANCEL is delivered through onStartCommand rather than handle, and the shadow then
            // reports that the service stopped itself.
            manager.get().onStartCommand(action(screen, "CANCEL"), 0, 1);
            assertTrue(screen, shadowOf(manager.get()).isStoppedBySelf());

            // After a cancel, the next LOAD is refused with an ERROR broadcast carrying
            // CANCELLED_LOADING, whatever the filename.
            handle(manager, action(screen, "LOAD").putExtra(EXTRA + "FILENAME", "any.json"));
            Intent error = lastBroadcast(screen);
            assertEquals(screen, APP + screen + ".PlaylistManager.broadcast.ERROR", error.getAction());
            assertEquals(screen, PlaylistStatus.CANCELLED_LOADING.name(), error.getStringExtra(EXTRA + "STATUS"));
            assertEquals(screen, PlaylistStatus.CANCELLED_LOADING.name(), storedStatus(screen));

            // Seeds a current playlist before the EXPAND that the earlier cancel should stop.
            setCurrentPlaylist(screen, new Playlist.PlaylistExpander(screen + "/playlist", "Cancelled").build());
            // Counts all broadcasts so far, to show that the cancelled EXPAND sends exactly one.
            int sent = shadowOf(app).getBroadcastIntents().size();
            handle(manager, expand(screen));
            assertEquals(screen, sent + 1, shadowOf(app).getBroadcastIntents().size());
            assertEquals(screen, PlaylistStatus.CANCELLED_EXPANDING.name(), lastBroadcast(screen).getStringExtra(EXTRA + "STATUS"));
            assertEquals(screen, PlaylistStatus.CANCELLED_EXPANDING.name(), storedStatus(screen));
            manager.destroy();
        }
    }

    private ServiceController<? extends Service> start(String screen) throws ClassNotFoundException
    {
        // Only create runs, so onCreate has happened but onStartCommand has not. Each test calls
        // the manager's methods itself and must destroy the controller at the end.
        return Robolectric.buildService(Class.forName(APP + screen + "_PlaylistManager").asSubclass(Service.class)).create();
    }

    private static Intent action(String screen, String name)
    {
        return new Intent(APP + screen + ".PlaylistManager.action." + name);
    }

    private Intent expand(String screen)
    {
        // Bundles the resource ids of the screen's four track arrays plus the filename that a save
        // after expanding writes to.
        return action(screen, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"))
                .putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
    }

    private int array(String screen, String name)
    {
        // Resource ids are looked up by the name screen + "_track_" + name in the app's package.
        // getIdentifier gives 0 when no such array exists.
        return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
    }

    /** onHandleIntent, as the manager's worker thread would call it. */
    private static void handle(ServiceController<? extends Service> manager, Intent intent) throws Exception
    {
        // getDeclaredMethod looks only at the manager class itself, so onHandleIntent must be
        // declared there. The call runs synchronously on the test thread, and any exception it
        // throws arrives wrapped in InvocationTargetException.
        Method handle = manager.get().getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager.get(), intent);
    }

    private Intent lastBroadcast(String screen)
    {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Walks back from the newest broadcast, so the result is the latest one for this screen.
        // It gives null when the screen has sent none.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().startsWith(APP + screen + "."))
                return sent.get(i);
        }
        return null;
    }

    private void assertNotLoaded(String screen, PlaylistStatus status)
    {
        Intent notLoaded = lastBroadcast(screen);
        assertEquals(screen, APP + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals(screen, status.name(), notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(screen, status.name(), storedStatus(screen));
    }

    private String storedStatus(String screen)
    {
        // The manager's preferences file is named like its actions, and null means no status has
        // been stored.
        return app.getSharedPreferences(APP + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    /** The manager's static set...Playlist(Playlist). */
    private static void setCurrentPlaylist(String screen, Playlist playlist) throws Exception
    {
        staticPlaylistMethod(screen, true).invoke(null, playlist);
    }

    /** The manager's static get...Playlist(). */
    private static Playlist currentPlaylist(String screen) throws Exception
    {
        return (Playlist)staticPlaylistMethod(screen, false).invoke(null);
    }

    private static Method staticPlaylistMethod(String screen, boolean setter) throws ClassNotFoundException
    {
        // Picks the first static method whose signature fits. getDeclaredMethods has no set order,
        // so this depends on each manager having only one such setter and one such getter.
        for (Method method : Class.forName(APP + screen + "_PlaylistManager").getDeclaredMethods()) {
            boolean matches = setter ? method.getParameterCount() == 1 && method.getParameterTypes()[0] == Playlist.class
                    : method.getParameterCount() == 0 && method.getReturnType() == Playlist.class;
            if (Modifier.isStatic(method.getModifiers()) && matches) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError(screen + " has no static playlist " + (setter ? "setter" : "getter"));
    }
}
