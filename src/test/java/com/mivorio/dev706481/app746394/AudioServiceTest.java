/*
 * Robolectric tests that drive AudioService, SoundboardService and SetRingtoneService by calling
 * onStartCommand or onHandleIntent directly, then advancing the main looper so the shadow media
 * player's prepare and completion callbacks run. The checks read the STATE_CHANGED broadcasts, the
 * playlist index, the posted notification and the shadow content resolver. setUp makes every track
 * report 3000 ms, so idling by multiples of 3000 ms steps through whole tracks. Intents name the
 * service classes only to look real; nothing is routed through the system.
 */
package com.mivorio.dev706481.app746394;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.content.ContentUris;
import android.provider.MediaStore;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    /**
     * Prefix of every action, extra and broadcast name the app uses; the tests build those names
     * by concatenation, so they must change together with the app's prefix.
     */
    private static final String PREFIX = "com.mivorio.dev706481.app746394.";
    private Application app;

    @Before
    public void setUp()
    {
        // The shadow of this application records every broadcast sent, which statesSent reads
        // back.
        app = RuntimeEnvironment.getApplication();
        // Every track lasts 3 s and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Three asset tracks of the screen 264163's folder. */
    private static Playlist assetPlaylist()
    {
        // expand takes four parallel arrays with one entry per track: files, titles, a third
        // string array and the source kind. All three tracks share one asset file, so only the
        // titles "One", "Two" and "Three" tell them apart in the assertions.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio264163/test", "Test");
        String[] files = { "morning_bell.wav", "morning_bell.wav", "morning_bell.wav" };
        return expander.expand(files, new String[] { "One", "Two", "Three" }, new String[] { "", "", "" },
                new String[] { "asset", "asset", "asset" }).build();
    }

    private List<String> statesSent()
    {
        // The shadow keeps every broadcast since the test began, so this list is the whole history
        // in send order, not just the latest changes.
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ((PREFIX + "broadcast.STATE_CHANGED").equals(intent.getAction()))
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
        return states;
    }

    private static void idle(long millis)
    {
        // idleFor moves the paused main looper's clock forward and runs every task due by then,
        // including the shadow player's prepare and completion events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void send(AudioService service, String action)
    {
        // Flags 0 and start id 1 are passed every time. idle(0) then runs the tasks posted for the
        // current instant, so the new track is prepared and playing before the caller asserts.
        service.onStartCommand(new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass()), 0, 1);
        idle(0);
    }

    @Test
    public void playsAPlaylistThroughTheBoundAndStartedService()
    {
        // create() only runs onCreate; the service is never started through the system, and each
        // command below is handed to it by hand.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent bind = new Intent(PREFIX + "audio.action.START", null, app, AudioService.class);
        // The binder keeps a reference to the service that made it, so reading serviceRef proves
        // that binding reaches this same instance.
        assertEquals(service, ((ServiceBinder)service.onBind(bind)).serviceRef.get());
        Playlist playlist = assetPlaylist();
        service.setPlaylist(playlist);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        // Index 1 picks the second item, so the text read back is "Two".
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
        service.onStartCommand(play, 0, 1);
        idle(0);
        assertEquals(List.of("Preparing", "Playing"), statesSent());
        assertEquals("Two", service.getNowPlayingText());
        // 3000 is the duration that setUp's MediaInfo gives every source.
        assertEquals(3000, service.getDuration());

        // From index 1, next goes to 2 ("Three"); the two previous steps then go 2 to 1 to 0
        // ("One").
        send(service, service.getNextAction());
        assertEquals("Three", service.getNowPlayingText());
        send(service, service.getPreviousAction());
        send(service, service.getPreviousAction());
        assertEquals("One", service.getNowPlayingText());
        send(service, service.getPauseAction());
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        // The first play, the next and the two previous steps each start a track and add
        // "Preparing", "Playing"; that is four pairs, and the pause adds "Paused", nine entries in
        // all.
        assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Paused"), statesSent());
        send(service, service.getStopAction());
        assertTrue(service.isStopped());
        // After stop the reported position is -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void endOfATrackFollowsTheRepeatMode()
    {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = assetPlaylist();
        service.setPlaylist(playlist);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        // Starting on the last index, 2, lets each repeat mode show what it does after the final
        // track.
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 2);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        service.onStartCommand(play, 0, 1);
        // The track ends at 3000 ms; at 3500 ms ONE_TRACK has restarted index 2 and is 500 ms into
        // it. That offset keeps every later check halfway through a track.
        idle(3500);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Now at 6500 ms, the replay ended at 6000 ms, and ALL_TRACKS wraps from the last index to
        // 0.
        idle(3000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // At 9500 ms track 0 ended at 9000 ms and OFF moves on to 1. At 12500 ms index 2 is
        // playing, and at 15500 ms the last track has ended with nothing after it, so the service
        // stops.
        idle(3000);
        assertEquals(1, playlist.getCurrentIndex());
        idle(3000);
        idle(3000);
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardPlaysWithItsOwnActionAndNotification()
    {
        SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
        service.setPlaylist(assetPlaylist());
        // The soundboard has its own action name instead of AudioService's play action.
        Intent play = new Intent(PREFIX + "soundboard.action.PLAY", null, app, SoundboardService.class);
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 0);
        service.onStartCommand(play, 0, 1);
        idle(0);
        assertTrue(service.isPlaying());
        NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The assertion reads the notification posted with id 2, whose text is the track's title
        // followed by " (playing)".
        assertEquals("One (playing)",
                shadowOf(shadowOf(manager).getNotification(2)).getContentText().toString());
    }

    @Test
    public void setsAnAssetAsRingtoneAndRefusesALiveStream()
    {
        Playlist playlist = assetPlaylist();
        // The three extras give the item, its playlist's folder and the ringtone type, here the
        // alarm.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM", playlist.getItem(0));
        intent.putExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        // onHandleIntent is called on the test thread, so the work runs there, not on the
        // IntentService worker.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        ShadowContentResolver resolver = shadowOf(service.getContentResolver());
        // The test expects the service's insert into the external audio table to come back as row
        // 1.
        Uri entry = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Bytes the service writes to that entry are captured here; the last assertion compares
        // their count with the asset's size on disk, so the whole file must have been copied.
        resolver.registerOutputStream(entry, copy);
        service.onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(PREFIX + "SetRingtoneService.RINGTONE_SET", sent.get(sent.size() - 1).getAction());
        // The first insert's values have to mark the entry as an alarm sound.
        assertTrue(resolver.getInsertStatements().get(0).getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(new File("src/main/assets/Audio264163/morning_bell.wav").length(), copy.size());

        // A live stream item reuses the same intent; the service must answer with ERROR as the
        // latest broadcast instead of setting a sound.
        AudioItem live = new AudioItem("Live", "http://localhost:1/stream", "", AudioItem.Source.LIVE_STREAM);
        intent.putExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM", live);
        service.onHandleIntent(intent);
        sent = shadowOf(app).getBroadcastIntents();
        assertEquals(PREFIX + "SetRingtoneService.ERROR", sent.get(sent.size() - 1).getAction());
    }
}
