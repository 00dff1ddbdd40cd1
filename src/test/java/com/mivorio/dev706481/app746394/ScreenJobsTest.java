/*
 * Runs the same checks against every audio screen: the parameterized runner makes one test
 * instance per name in SCREENS. ScreenTest starts that screen with a fresh Device before each test
 * and closes both afterwards. The checks read the screen through its RecyclerView rows and context
 * menu, and the player through device.player, comparing both with the screen's own resource
 * arrays.
 */
package com.mivorio.dev706481.app746394;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs that every audio screen has: its playlist in the list, a tap that plays, the playlist
 * built from its arrays or through its manager, and track info.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest extends ScreenTest
{
    /** The screens these jobs run over; each screen's issue adds its class. */
    static final String[] SCREENS = {
            "Audio264163", "Audio264179", "Audio264186", "Audio264190", "Audio264193",
            "Audio264210", "Audio264237", "Audio264250", "Audio264260", "Audio264266" };

    /**
     * Each parameter is the screen's class name, which also prefixes its resource arrays, and {0}
     * shows it in the test names.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return parameters(SCREENS);
    }

    public ScreenJobsTest(String screen)
    {
        super(screen);
    }

    @Test
    public void listsItsPlaylistAndPlaysTheTrackTapped()
    {
        RecyclerView list = list(activity);
        Playlist playlist = device.player.getPlaylist();
        assertNotNull("the screen hands its playlist to the player", playlist);
        assertEquals(playlist.size(), list.getAdapter().getItemCount());
        for (int i = 0; i < playlist.size(); i++)
            assertEquals(playlist.getItem(i).title, row(activity, i).getText().toString());

        // Tapping row 1 should start that track, and settle lets the player reach Playing before
        // the checks.
        row(activity, 1).performClick();
        device.settle();
        assertEquals(AudioService.PlaybackState.Playing, device.player.getState());
        assertEquals(playlist.getItem(1).title, device.player.getNowPlayingText());
        assertTrue("the playing row is marked", row(activity, 1).isActivated());
        assertFalse(row(activity, 0).isActivated());
    }

    @Test
    public void buildsItsPlaylistFromItsArraysOrThroughItsManager() throws Exception
    {
        String[] titles = array(activity, screen, "titles");
        Playlist playlist = device.player.getPlaylist();
        // Screens whose types include an expandable entry get their playlist through the manager;
        // the others get it straight from their arrays.
        boolean expandable = indexOfType(Playlist.TYPE_EXPANDABLE) != -1;
        if (expandable) {
            // loaded, found missing, expanded from the host's playlist file and saved
            assertTrue(playlist.size() > titles.length - 1);
            assertEquals(-1, playlist.indexOfUrl(array(activity, screen, "files")[indexOfType(Playlist.TYPE_EXPANDABLE)]));
            assertTrue(new File(activity.getFilesDir(), screen + "_playlist.json").isFile());
            // a new start loads the saved playlist
            controller.pause().stop().destroy();
            device.settle();
            controller = open(screen);
            activity = controller.get();
            assertEquals(playlist.size(), list(activity).getAdapter().getItemCount());
            // A PLAYLIST_LOADED broadcast shows that the reopened screen took its playlist from
            // the saved file.
            assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream().anyMatch(
                    sent -> (APP + screen + ".PlaylistManager.broadcast.PLAYLIST_LOADED").equals(sent.getAction())));
        }
        else {
            assertEquals(titles.length, playlist.size());
            for (int i = 0; i < titles.length; i++)
                assertEquals(titles[i], playlist.getItem(i).title);
        }
        // Either way, the playlist's folder is the screen's name.
        assertEquals(screen, playlist.folder);
    }

    @Test
    public void showsTheTrackInfoOfALiveStream()
    {
        // The host reports this song title for the live stream, and the info dialog's title must
        // end with it.
        device.host.setSongTitle("The Morning Song");
        int live = indexOfType(Playlist.TYPE_LIVE_STREAM);
        // Chooses the group 6 item from the context menu of the first live-stream row.
        chooseFromRowMenu(activity, live, 6);
        assertNotNull("dialog 3 runs while the lookup does", shadowOf(activity).getDialogById(3));
        device.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String title = ((TextView)info.findViewById(R.id.title_text)).getText().toString();
        // The dialog's title joins the track's title from the arrays with the song title from the
        // host.
        assertTrue(title, title.startsWith(array(activity, screen, "titles")[live]));
        assertTrue(title, title.endsWith("The Morning Song"));
        String status = ((TextView)info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.contains(activity.getString(R.string.metadata_status_online)));
        // The bitrate line is checked against the app's metadata_bitrate string formatted with
        // 128.
        assertTrue(status, status.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }
}
