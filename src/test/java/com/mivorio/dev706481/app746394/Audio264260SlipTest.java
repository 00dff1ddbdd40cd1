/*
 * Stores a LOADING status for the screen's playlist manager before the activity starts, so the
 * screen has no playlist of its own yet. The test then gives the player a twenty-track list,
 * presses shuffle and expects that list's mode set to SHUFFLE and its order changed.
 */
package com.mivorio.dev706481.app746394;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The slip mended in Audio264260's shuffle sync (`: true` where `: false` was meant). */
@RunWith(RobolectricTestRunner.class)
public class Audio264260SlipTest extends ScreenTest
{
    public Audio264260SlipTest()
    {
        super("Audio264260");
    }

    /** The manager's stored status says a load is running, so the screen waits for its playlist. */
    @Before
    @Override
    public void start() throws Exception
    {
        // Written before super.start so the screen reads it on creation. commit writes
        // synchronously. The file name is APP, then the screen name, then ".PlaylistManager".
        RuntimeEnvironment.getApplication().getSharedPreferences(APP + screen + ".PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        super.start();
    }

    private static Playlist twentyTracks()
    {
        // With twenty tracks there are 20! orders, so a shuffle keeps the original order with a
        // chance of about 1 in 2.4e18.
        String[] files = new String[20];
        String[] titles = new String[20];
        String[] types = new String[20];
        for (int i = 0; i < files.length; i++) {
            files[i] = "http://localhost:18080/files/track" + i + ".wav";
            titles[i] = "Track " + i;
            types[i] = Playlist.TYPE_REMOTE_FILE;
        }
        // Each call builds a new list in the same order, so the second call in the test serves as
        // an unshuffled reference.
        return new Playlist.PlaylistExpander("Other/list", "Other").expand(files, titles, titles, types).build();
    }

    @Test
    public void shufflesThePlayersListWhileItsOwnIsNotThere()
    {
        Playlist playing = twentyTracks();
        device.player.setPlaylist(playing);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        device.settle();
        // shuffleMode is a field of the list itself, so the press must have changed the player's
        // list.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        assertFalse("the player's list is shuffled", playing.hasSameOrder(twentyTracks()));
    }
}
