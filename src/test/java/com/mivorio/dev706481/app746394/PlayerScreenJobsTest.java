/*
 * Parameterized over SCREENS through the base class's parameters helper. Each test acts on the
 * screen through clicks, menu items, listener calls or controller lifecycle steps, then calls
 * device.settle so that the services the screen starts or binds, and its background tasks, have
 * run. The assertions then read device.player, device.cache, the modes preferences, toasts,
 * dialogs or started activities. Because Device fixes every track at 60000 ms, times are
 * predictable. Some tests replace ShadowPausedAsyncTask's executor with a list, which holds back
 * lookups or proves that none started.
 */
package com.mivorio.dev706481.app746394;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.app.AppOpsManager;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the screens that have the player's controls: play, pause, previous, next, the seek
 * bar and the times; shuffle and repeat; the options menu; the row menu's sounds and share; state
 * kept over a recreation.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenJobsTest extends ScreenTest
{
    /** The screens with the controls; each screen's issue adds its class. */
    static final String[] SCREENS = {
            "Audio264163", "Audio264179", "Audio264190", "Audio264237", "Audio264250",
            "Audio264260", "Audio264266" };

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens()
    {
        return parameters(SCREENS);
    }

    public PlayerScreenJobsTest(String screen)
    {
        super(screen);
    }

    private void click(int id)
    {
        // Settling after each click delivers the commands the screen sent to the service before
        // any assertion reads it.
        activity.findViewById(id).performClick();
        device.settle();
    }

    private String text(int id)
    {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private SharedPreferences modes()
    {
        // The screen keeps the modes in this file under the keys PLAYLIST_MODE and REPEAT_MODE, as
        // enum names such as "SHUFFLE" or "ALL_TRACKS".
        return activity.getSharedPreferences(APP + "AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void controlsPlayPauseSkipSeekAndShowTheTime()
    {
        Playlist playlist = device.player.getPlaylist();
        click(R.id.play);
        assertTrue(device.player.isPlaying());
        assertEquals(playlist.getItem(0).title, text(R.id.track_title));
        // 60000 ms is shown as minutes and seconds, "1:00".
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.next);
        assertEquals(playlist.getItem(1).title, device.player.getNowPlayingText());
        click(R.id.prev);
        assertEquals(playlist.getItem(0).title, device.player.getNowPlayingText());

        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        // The listener is called directly with progress 30000 and fromUser true. The player then
        // seeks to 30000 ms and the current time reads "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        device.settle();
        assertEquals(30000, device.player.getPosition());
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(device.player.isPaused());
        View time = activity.findViewById(R.id.time_current);
        // Visibility is sampled one timer interval apart; it must differ, so each tick of the
        // timer flips it while paused.
        device.pass(RepeatingTimer.INTERVAL_MILLIS);
        int first = time.getVisibility();
        device.pass(RepeatingTimer.INTERVAL_MILLIS);
        assertTrue("the time blinks while paused", first != time.getVisibility());
        click(R.id.play);
        assertTrue(device.player.isPlaying());
        // Playing again leaves the time visible.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    /**
     * Stopped while paused, after the services went away, the screen lets the time's timer and its
     * bindings go; started again, it binds anew and the time blinks again.
     */
    @Test
    public void stopReleasesTheTimerAndTheServicesAndStartTakesThemUpAgain()
    {
        click(R.id.play);
        click(R.id.pause);
        // The connections are copied before stop changes the shadow's lists. Calling
        // onServiceDisconnected first makes the services look gone, the case this test covers.
        List<ServiceConnection> connections = new ArrayList<>(shadowOf(activity.getApplication()).getBoundServiceConnections());
        for (ServiceConnection connection : connections)
            connection.onServiceDisconnected(null);
        // Pausing and then stopping the screen must unbind every one of those connections, as the
        // next assertion checks.
        controller.pause().stop();
        assertTrue(shadowOf(activity.getApplication()).getUnboundServiceConnections().containsAll(connections));
        View time = activity.findViewById(R.id.time_current);
        int stopped = time.getVisibility();
        device.pass(RepeatingTimer.INTERVAL_MILLIS);
        // An unchanged visibility one interval later shows that the timer no longer runs while the
        // screen is stopped.
        assertEquals("the time stands still while the screen is stopped", stopped, time.getVisibility());

        controller.restart().resume();
        // Restarting and resuming binds again; settling lets the new connections complete before
        // the blink is checked.
        device.settle();
        device.pass(RepeatingTimer.INTERVAL_MILLIS);
        int first = time.getVisibility();
        device.pass(RepeatingTimer.INTERVAL_MILLIS);
        assertTrue("the time blinks again", first != time.getVisibility());
    }

    /** The row menu's reset of a track that isn't playing sets its saved position back to 0. */
    @Test
    public void resetsTheSavedPositionOfATrackThatIsNotPlaying()
    {
        int remote = indexOfType(Playlist.TYPE_REMOTE_FILE);
        String url = device.player.getPlaylist().getItem(remote).url;
        // The cache's saved position is keyed by the track's URL; 30000 ms stands in for a track
        // that was partly heard.
        device.cache.setProgress(url, 30000);
        // The menu item's id carries the row index, and its group id routes it to the reset entry.
        RoboMenuItem reset = new RoboMenuItem(remote);
        reset.setGroupId(18);
        activity.onContextItemSelected(reset);
        assertEquals(0, device.cache.getItem(url).progress);
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu()
    {
        // One click has to update three places at once: the toast, the stored PLAYLIST_MODE and
        // the player's shuffle mode.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.player.getShuffleMode());

        // From the starting mode, one click on the repeat indicator gives ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, device.player.getRepeatMode());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.player.getRepeatMode());
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        Menu menu = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so that the check marks reflect the modes just
        // chosen.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void optionsMenuSharesRefreshesAndStops()
    {
        click(R.id.play);
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String title = device.player.getNowPlayingText();
        // The shared text is the listening_to string filled in with the title now playing.
        assertEquals(activity.getString(R.string.listening_to, title), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        Menu menu = shadowOf(activity).getOptionsMenu();
        // indexOfType gives -1 when no row has the type; only a playlist with an expandable row
        // has a refresh item.
        boolean expandable = indexOfType(Playlist.TYPE_EXPANDABLE) != -1;
        if (expandable) {
            shadowOf(activity).clickMenuItem(R.id.refresh);
            // The refresh item's action view stays expanded while the refresh runs and collapses
            // once the device has settled.
            assertTrue("the spinner turns", menu.findItem(R.id.refresh).isActionViewExpanded());
            device.settle();
            assertFalse(menu.findItem(R.id.refresh).isActionViewExpanded());
        }
        else
            assertNull(menu.findItem(R.id.refresh));

        shadowOf(activity).clickMenuItem(R.id.stop);
        device.settle();
        assertTrue(device.player.isStopped());
    }

    @Test
    public void rowMenuSetsAnAlarmSoundAndShares()
    {
        int asset = indexOfType(Playlist.TYPE_ASSET);
        AppOpsManager appOps = (AppOpsManager)activity.getSystemService(Context.APP_OPS_SERVICE);
        int uid = Process.myUid();
        // Denying the write-settings op makes the screen ask for that permission first. The op is
        // allowed below before the settings screen's result is delivered, so the screen moves on
        // to the storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        chooseFromRowMenu(activity, asset, 3);
        // first the permission to change the system settings, in the system's settings screen
        AlertDialog ask = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView)ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, uid, activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // then the storage permission
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED });
        // After the grant, settling delivers the started SetRingtoneService, whose RINGTONE_SET
        // broadcast the next assertion looks for.
        device.settle();
        assertTrue("the alarm sound is set", shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(sent -> (APP + "SetRingtoneService.RINGTONE_SET").equals(sent.getAction())));

        chooseFromRowMenu(activity, asset, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must contain the asset's title as given in the screen's titles array.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(array(activity, screen, "titles")[asset]));
    }

    @Test
    public void keepsTheTrackInfoAndTheModesOverARecreation()
    {
        click(R.id.indicator_shuffle);
        chooseFromRowMenu(activity, indexOfType(Playlist.TYPE_LIVE_STREAM), 6);
        device.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        String title = ((TextView)info.findViewById(R.id.title_text)).getText().toString();

        // recreate builds a new activity instance, so the field is read again. Laying it out gives
        // the list rows whose count can be compared with the playlist's size.
        controller.recreate();
        activity = controller.get();
        device.settle();
        Device.layout(activity);
        // Android shows a managed dialog again after a recreation; Robolectric keeps no managed
        // dialogs, so the test shows dialog 2 as Android would.
        activity.showDialog(2);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView)shown.findViewById(R.id.title_text)).getText().toString());
        assertEquals(device.player.getPlaylist().size(), list(activity).getAdapter().getItemCount());
        // The shuffle mode read back from device.player has survived the recreation.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.player.getShuffleMode());
    }

    /** Recreated while a file's tags are read, before its list is back, the screen shows the file's info. */
    @Test
    public void showsAFilesInfoWhenRecreatedDuringItsLookup()
    {
        int asset = indexOfType(Playlist.TYPE_ASSET);
        List<Runnable> lookups = new ArrayList<>();
        // With this executor the lookup's runnable is only added to the list and never run, so the
        // lookup is still pending when the screen is recreated. Passing null restores the normal
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        chooseFromRowMenu(activity, asset, 6);
        ShadowPausedAsyncTask.overrideExecutor(null);
        controller.recreate();
        activity = controller.get();
        // The recreated screen must show the file's info even though the first instance's lookup
        // never finished.
        activity.showDialog(3);
        device.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(array(activity, screen, "titles")[asset], ((TextView)info.findViewById(R.id.title_text)).getText().toString());
    }

    /** A stream whose server gives no info shows the track's own fields, and is not asked again. */
    @Test
    public void aStreamThatGaveNoInfoIsNotAskedAgain() throws Exception
    {
        int port;
        // try-with-resources closes the socket, so the port is free again and the URL built on it
        // gets no answer.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        int live = indexOfType(Playlist.TYPE_LIVE_STREAM);
        device.player.getPlaylist().getItem(live).url = "http://localhost:" + port + "/stream";
        chooseFromRowMenu(activity, live, 6);
        device.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(array(activity, screen, "titles")[live], ((TextView)info.findViewById(R.id.title_text)).getText().toString());
        info.dismiss();

        List<Runnable> lookups = new ArrayList<>();
        // While this executor is set, any AsyncTask the screen starts lands in the list, so an
        // empty list proves that no second lookup began.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        chooseFromRowMenu(activity, live, 6);
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertTrue("no second lookup", lookups.isEmpty());
        device.settle();
        // The dialog is shown again without a lookup.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
