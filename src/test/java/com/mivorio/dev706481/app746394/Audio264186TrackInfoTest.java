/*
 * Opens the screen's track-info dialog from a row's context menu and checks what it shows in three
 * cases: faked metadata for an asset, a live stream pointed at a port with nothing listening, and
 * an asset that does not exist. activity, device and screen are inherited from ScreenTest, and
 * each menu choice is followed by device.settle before the dialog is inspected.
 */
package com.mivorio.dev706481.app746394;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info of the screen 264186 through its helper classes: a file's tags (TrackInfoCallback),
 * the item's own fields when a stream gives no info (RefreshRunnable after ItemInfoListener) and a
 * lookup that can't start (ErrorRunnable).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio264186TrackInfoTest extends ScreenTest
{
    public Audio264186TrackInfoTest()
    {
        super("Audio264186");
    }

    private static String text(Dialog dialog, int id)
    {
        // An id that is not a TextView in the dialog throws, which fails the test.
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheTagsOfAnAsset()
    {
        // Robolectric's retriever looks metadata up by data source. The transform maps every file
        // descriptor to the key "asset", so the asset that TrackInfo.read opens finds the metadata
        // added below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_GENRE, "Talk");
        // Only artist and genre are set, so the title, album and year tags come back empty.
        int index = indexOfType(Playlist.TYPE_ASSET);
        // Menu item 6 is the choice that opens the info dialog in these tests.
        chooseFromRowMenu(activity, index, 6);
        device.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // Since the tags have no title, the dialog shows the playlist's own title for the row.
        assertEquals(array(activity, screen, "titles")[index], text(info, R.id.title_text));
        assertEquals("The Hosts", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        // With no year tag, the year row shows the genre and its heading reads the genre label.
        assertEquals(activity.getString(R.string.Audio264186_genre), text(info, R.id.year_heading));
        assertEquals("Talk", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The description shows the row's entry from the screen's files array.
        assertEquals(array(activity, screen, "files")[index], text(info, R.id.description_text));
    }

    @Test
    public void showsTheItemsOwnFieldsWhenAStreamGivesNoInfoAndAsksItNoMore() throws Exception
    {
        int port;
        // Port 0 takes a free port, and closing the socket at once leaves that port with nothing
        // listening, so the lookup fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        int live = indexOfType(Playlist.TYPE_LIVE_STREAM);
        String silent = "http://localhost:" + port + "/stream";
        // url is a public field, changed in place on the player's playlist item.
        device.player.getPlaylist().getItem(live).url = silent;
        chooseFromRowMenu(activity, live, 6);
        device.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(array(activity, screen, "titles")[live], text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // Without stream info, the description falls back to the stream's URL.
        assertEquals(silent, text(info, R.id.description_text));
        // The screen records the URL whose lookup failed.
        assertEquals(silent, ((Audio264186)activity).lastFailedInfoUrl);

        info.dismiss();
        chooseFromRowMenu(activity, live, 6);
        // Checked before settle: the second choice must start no lookup at all, because this URL
        // is the last one that failed.
        assertNull("a stream that gave no info is not asked again", ((Audio264186)activity).trackInfoTask);
        device.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(silent, text(ShadowDialog.getLatestDialog(), R.id.description_text));
    }

    @Test
    public void tellsWhenAnAssetCannotBeOpened()
    {
        int index = indexOfType(Playlist.TYPE_ASSET);
        device.player.getPlaylist().getItem(index).url = "missing.wav";
        chooseFromRowMenu(activity, index, 6);
        device.settle();
        // The asset cannot be opened, so the progress dialog with id 3 is gone, a toast reports
        // the failure and infoReady stays false.
        assertNull("dialog 3 is removed", shadowOf(activity).getDialogById(3));
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(((Audio264186)activity).infoReady);
    }
}
