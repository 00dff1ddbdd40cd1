/*
 * Exercises Playlist on its own, with no service or screen: moving through three tracks under each
 * repeat mode, the shuffled play order, the kinds of sameness, and the expander's failure and
 * cancellation. Most tests start from threeTracks, which builds one asset, one remote file and one
 * live stream. Only the expansion test runs a host and a listening socket.
 */
package com.mivorio.dev706481.app746394;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import streamhost.StreamHost;

/** The rules the managers and screens rest on: moving through a list, shuffling, expanding. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private static Playlist threeTracks(String id)
    {
        // One track of each plain type, so the list has three entries with indices 0 to 2.
        String[] types = {Playlist.TYPE_ASSET, Playlist.TYPE_REMOTE_FILE, Playlist.TYPE_LIVE_STREAM};
        return new Playlist.PlaylistExpander(id, "Three").expand(new String[]{"a.wav", "http://h/b.wav", "http://h/stream"},
                new String[]{"A", "B", "C"}, new String[]{"", "", ""}, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        Playlist playlist = threeTracks("x/1");
        // A fresh playlist has no current track yet, so the first advance lands on 0 and the next
        // on 1.
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.advance(Playlist.AdvanceReason.MANUAL));
        // At either end, OFF and ONE_TRACK both refuse to move: the call gives -1 and the current
        // index stays where it was.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK}) {
            playlist.repeatMode = mode;
            playlist.setCurrentIndex(2);
            assertEquals(mode.name(), -1, playlist.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(mode.name(), 2, playlist.getCurrentIndex());
            playlist.setCurrentIndex(0);
            assertEquals(mode.name(), -1, playlist.previous());
            assertEquals(mode.name(), 0, playlist.getCurrentIndex());
        }
        // ALL_TRACKS wraps both ways: from 0, previous goes to 2, and from there advance returns
        // to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, playlist.previous());
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleMixesThePlayOrderOnlyWhileShuffleIsOn()
    {
        Playlist playlist = threeTracks("x/1");
        Playlist copy = threeTracks("x/1");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        copy.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Two equal lists must shuffle to the same order, as the next assertion requires.
        playlist.shuffle();
        copy.shuffle();
        assertTrue(copy.hasSameOrder(playlist));
        // Three advances while shuffled visit each track once. A fourth gives -1 under the repeat
        // mode the playlist was built with.
        Set<Integer> played = new HashSet<Integer>();
        for (int i = 0; i < 3; i++)
            played.add(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, played.size());
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.MANUAL));

        // Back in SEQUENTIAL, advancing follows list order again, from 0 to 1.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(0);
        assertEquals(1, playlist.advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void sameListSameInstanceAndSameOrderDiffer()
    {
        Playlist playlist = threeTracks("x/1");
        Playlist reloaded = threeTracks("x/1");
        // Two lists built alike count as the same list in the same order, yet they are different
        // instances.
        assertTrue(playlist.isSameAs(reloaded) && playlist.hasSameOrder(reloaded));
        assertFalse(playlist.isSameInstance(reloaded));
        assertTrue(playlist.isSameInstance(playlist));
        assertFalse(playlist.isSameAs(threeTracks("x/2")) || playlist.isSameAs(null));
        // indexOf matches the item object itself, so an equal item from the other list is not
        // found, while indexOfUrl finds it by URL.
        assertEquals(-1, playlist.indexOf(reloaded.getItem(1)));
        assertEquals(1, playlist.indexOfUrl(reloaded.getItem(1).url));
        assertTrue(AudioItem.isSame(playlist.getItem(1), reloaded.getItem(1)));
        // An empty item or null never matches a real one.
        assertFalse(AudioItem.isSame(AudioItem.empty(), playlist.getItem(1)) || AudioItem.isSame(null, playlist.getItem(1)));
    }

    @Test
    public void anExpansionFailsOnAMissingPlaylistAndStopsWhenCancelled() throws Exception
    {
        // Port 0 lets the host pick a free port, so the URL has to come from host.url.
        try (StreamHost host = StreamHost.start(new File("src/test/resources/host"), 0)) {
            Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("x/1", "Missing");
            missing.expand(new String[]{host.url("/files/none.m3u")}, new String[]{"None"}, new String[]{""},
                    new String[]{Playlist.TYPE_EXPANDABLE});
            // A remote playlist that cannot be fetched leaves nothing to build, so build gives
            // null.
            assertNull(missing.build());
        }
        // a host that takes the request and never answers: the expansion waits until cancelled
        try (ServerSocket silent = new ServerSocket(0)) {
            final String url = "http://localhost:" + silent.getLocalPort() + "/slow.m3u";
            final Playlist.PlaylistExpander waiting = new Playlist.PlaylistExpander("x/1", "Waiting");
            Thread expansion = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    waiting.expand(new String[]{url}, new String[]{"Slow"}, new String[]{""},
                            new String[]{Playlist.TYPE_EXPANDABLE});
                }
            });
            expansion.start();
            // accept returns once the expansion thread has connected. The socket then stays open
            // and silent, so the expansion blocks waiting for a reply.
            try (Socket request = silent.accept()) {
                // Gives the expansion time to reach its wait before cancelling.
                Thread.sleep(100);
                waiting.cancel();
                // Waits at most five seconds, and the assertion below then shows that the cancel
                // ended the blocked expansion.
                expansion.join(5000);
            }
            assertFalse(expansion.isAlive());
            assertTrue(waiting.isCancelled());
            assertNull(waiting.build());
        }
    }
}
