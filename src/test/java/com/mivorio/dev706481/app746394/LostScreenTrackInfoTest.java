/*
 * Parameterized over the two screens. Each parameter row gives the screen's class name and the
 * names of two of its private fields, read by reflection because each screen names its lookup
 * field differently. The base class ScreenTest, built from the screen name, supplies activity,
 * device, screen and the row helpers. Each test picks a row by its type, chooses from the row's
 * menu, settles the device and checks the latest dialog, toast or field.
 */
package com.mivorio.dev706481.app746394;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Track info on the lost screens 264193 and 264210 through each of their helper classes: a file's
 * tags (the TrackInfoCallback), a live stream that gives no status (the fallback Runnable after the
 * live lookup's listener) and an asset that can't be opened (the failure Runnable).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LostScreenTrackInfoTest extends ScreenTest
{
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        // The name pattern "{0}" labels each run with the screen's class name.
        return Arrays.asList(new Object[][] {
                { "Audio264193", "infoLookupTask", "lastFailedInfoUrl" },
                { "Audio264210", "trackInfoTask", "lastFailedInfoUrl" } });
    }

    /** The screen's own names for its running lookup and for the URL of a stream that failed. */
    private final String lookupField;
    private final String errorField;

    public LostScreenTrackInfoTest(String screen, String lookupField, String errorField)
    {
        super(screen);
        this.lookupField = lookupField;
        this.errorField = errorField;
    }

    private Object field(String name) throws ReflectiveOperationException
    {
        // getDeclaredField searches only the activity's own class, not its superclasses. A wrong
        // name throws NoSuchFieldException and fails the test.
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = (TextView)dialog.findViewById(id);
        // Returns null for a view that is not VISIBLE, so assertNull means the row is hidden, not
        // merely empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetsTagsShowUnderItsTitle()
    {
        // The screen opens the asset itself: every file descriptor stands for it here.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The metadata is keyed on "asset", the value the transform gives every descriptor. Only
        // artist and year are given, so the album row must stay hidden.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        int asset = indexOfType(Playlist.TYPE_ASSET);
        chooseFromRowMenu(activity, asset, 6);
        device.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(array(activity, screen, "titles")[asset], text(info, R.id.title_text));
        assertEquals("The Hosts", text(info, R.id.artist_text));
        assertNull(text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals(array(activity, screen, "descriptions")[asset], text(info, R.id.description_text));
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void aStreamThatGivesNoStatusShowsItsItemAndIsNotAskedAgain() throws Exception
    {
        // The port was free a moment ago and the socket is closed again, so the stream URL built
        // on it gets no status from any server.
        ServerSocket closed = new ServerSocket(0);
        String silent = "http://localhost:" + closed.getLocalPort() + "/stream";
        closed.close();
        int live = indexOfType(Playlist.TYPE_LIVE_STREAM);
        // The URL is changed on the item in device.player's playlist, which is where the screen
        // reads it.
        device.player.getPlaylist().getItem(live).url = silent;
        // The first round starts a lookup and records the failed URL in the error field. The
        // second round finds that URL already recorded and shows the dialog without a new lookup,
        // as the assertion on the lookup field checks.
        for (int ask = 0; ask < 2; ask++) {
            chooseFromRowMenu(activity, live, 6);
            assertEquals("a lookup runs only the first time", ask == 0, field(lookupField) != null);
            device.settle();
            assertEquals(silent, field(errorField));
            Dialog info = ShadowDialog.getLatestDialog();
            assertEquals(array(activity, screen, "titles")[live], text(info, R.id.title_text));
            assertNull(text(info, R.id.shoutcast_text));
            assertEquals(array(activity, screen, "descriptions")[live], text(info, R.id.description_text));
        }
    }

    @Test
    public void anAssetThatCannotBeOpenedToastsTheFailure()
    {
        int asset = indexOfType(Playlist.TYPE_ASSET);
        // The test expects the screen to be unable to open this file name, so only the failure
        // toast appears and neither dialog is created.
        device.player.getPlaylist().getItem(asset).url = "gone.wav";
        chooseFromRowMenu(activity, asset, 6);
        device.settle();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
    }
}
