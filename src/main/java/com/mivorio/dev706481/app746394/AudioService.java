/*
 * Intents reaching onStartCommand dispatch to play, pause, stop, skip and rewind, and a playlist
 * must already have been given through setPlaylist. playTrack builds a new MediaPlayer for every
 * track and prepares it asynchronously. The player's callbacks then carry control onward:
 * onPrepared starts playback, completion goes to moveOnAfter, and errors go to failed, which
 * retries. Every state change passes through setState, which broadcasts it and starts or stops the
 * one-second position ticker on the main looper. FocusManager shares state and focusState with the
 * service: losing focus pauses playback, and regaining it may resume.
 */
package com.mivorio.dev706481.app746394;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The player. The screens bind it, hand it their Playlist with setPlaylist and drive it with
 * intents: play (extra TRACK_INDEX, an index into that playlist), pause, stop, next and previous.
 * It plays an asset from the playlist's folder, a remote file or a live stream by URL, follows the
 * repeat and shuffle modes at the end of a track, and reports what it does in broadcasts:
 * STATE_CHANGED (STATE, PLAYER_TYPE, CURRENT_ITEM), POSITION_CHANGED (SEEK_POSITION, every second
 * while playing), NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), TRACK_CHANGED and ERROR
 * (ERROR_MESSAGE). Subclasses (SoundboardService) change its actions, focus and notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener
{
    static final String PREFIX = "com.mivorio.dev706481.app746394.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_URL = PREFIX + "extra.URL";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    /**
     * With 3, a failing track is tried once and then retried three more times before stop and
     * ERROR. Only a completed track resets the count here, not a successful prepare.
     */
    static final int MAX_RETRIES = 3;
    static final long POSITION_INTERVAL_MILLIS = 1000;

    public enum PlaybackState
    {
        Stopped, Preparing, Playing, Paused
    }

    public enum FocusState
    {
        Unfocused, Focused
    }

    /** Asks the system for audio focus. */
    public class FocusManager implements AudioManager.OnAudioFocusChangeListener
    {
        /** True when the focus of the given AUDIOFOCUS_GAIN kind is granted. */
        public boolean request(int gain)
        {
            AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            // False when no AudioManager is available as well as when focus is refused.
            return manager != null && manager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, gain)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandon()
        {
            AudioManager manager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            if (manager != null)
                manager.abandonAudioFocus(this);
            // Resetting focusState makes the next updateFocus ask for focus again.
            focusState = FocusState.Unfocused;
        }

        @Override
        public void onAudioFocusChange(int change)
        {
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                // Any change other than a full gain, including transient losses, counts as a loss.
                // That loss pauses with byUser false, so resumeOnFocus follows autoResume.
                focusState = FocusState.Focused;
                if (resumeOnFocus && state == PlaybackState.Paused)
                    resume();
            }
            else {
                focusState = FocusState.Unfocused;
                if (state == PlaybackState.Playing)
                    pause(false);
            }
        }
    }

    /** What the loaded track lets the controls do. */
    public interface MediaControls
    {
        enum Capability
        {
            SEEK_TO
        }

        boolean supports(Capability capability);

        void seekTo(int millis);
    }

    /** The player's controls: a loaded track seeks, unless it is a live stream. */
    class PlayerControls implements MediaControls
    {
        @Override
        public boolean supports(Capability capability)
        {
            // Requires prepared, so seeking before onPrepared or after releasePlayer does nothing.
            return capability == Capability.SEEK_TO && prepared && !isStreamingLive();
        }

        @Override
        public void seekTo(int millis)
        {
            if (supports(Capability.SEEK_TO))
                player.seekTo(millis);
        }
    }

    /** Reset to 0 by the screens with every playlist they hand over; counts the retries of a failing track. */
    public int retryCount;
    PlaybackState state = PlaybackState.Stopped;
    FocusState focusState = FocusState.Unfocused;
    FocusManager focusManager;
    MediaControls controls;

    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between a player's onPrepared and the next releasePlayer. It guards every query to
     * the player.
     */
    private boolean prepared;
    private boolean autoResume;
    /**
     * Set by pause: true only after a focus-loss pause while autoResume is on.
     */
    private boolean resumeOnFocus;
    private int playerType;
    private String notificationText;
    private Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Ticks run on the main thread, the same thread that changes state.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The chain ends by itself once state leaves Playing; setState also removes any
            // pending tick.
            if (state == PlaybackState.Playing) {
                sendBroadcast(broadcast("POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        focusManager = new FocusManager();
        controls = new PlayerControls();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            // The action strings come from overridable getters, so a subclass with its own actions
            // reaches the same handlers. Unknown actions are ignored.
            if (getPlayAction().equals(action))
                play(intent);
            else if (getPauseAction().equals(action))
                pause(true);
            else if (getStopAction().equals(action))
                stop();
            else if (getNextAction().equals(action))
                skip();
            else if (getPreviousAction().equals(action))
                rewind();
        }
        // The service is not recreated with a null intent after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        stop();
        super.onDestroy();
    }

    int getServiceId()
    {
        return 0;
    }

    int getNotificationId()
    {
        return 1;
    }

    public String getPlayAction() { return PREFIX + "audio.action.PLAY"; }
    public String getPauseAction() { return PREFIX + "audio.action.PAUSE"; }
    public String getStopAction() { return PREFIX + "audio.action.STOP"; }
    public String getNextAction() { return PREFIX + "audio.action.NEXT"; }
    public String getPreviousAction() { return PREFIX + "audio.action.PREVIOUS"; }

    /** Asks for the focus that playing needs. */
    void updateFocus()
    {
        // Asks only when not already focused. A refused request leaves the state Unfocused, and
        // playback still goes ahead.
        if (focusState != FocusState.Focused && focusManager != null) {
            if (focusManager.request(AudioManager.AUDIOFOCUS_GAIN))
                focusState = FocusState.Focused;
        }
    }

    /** Plays the track at TRACK_INDEX, or the playlist's current track. */
    void play(Intent intent)
    {
        // A missing extra keeps the previous player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (playlist == null || playlist.size() == 0) {
            sendError("No playlist to play");
            return;
        }
        // With no extra the current index is used. Any invalid index, such as -1 or 7 in a
        // five-track list, falls back to 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index))
            index = 0;
        // Paused on the same index continues from the paused position instead of restarting the
        // track.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex())
            resume();
        else
            playTrack(index);
    }

    /** The soundboard's URL action: plays the URL (extra URL, titled by extra TITLE) alone. */
    void loadUrl(Intent intent)
    {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url == null) {
            sendError("No URL to play");
            return;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(url, title);
        // Builds a one-item remote-file playlist. The title falls back to the url itself.
        expander.expand(new String[] { url }, new String[] { title != null ? title : url },
                new String[] { "" }, new String[] { Playlist.TYPE_REMOTE_FILE });
        // Replaces whatever playlist the screens handed over.
        setPlaylist(expander.build());
        playTrack(0);
    }

    void pauseIfPlaying()
    {
        if (state == PlaybackState.Playing)
            pause(true);
    }

    void playIfPaused(Intent intent)
    {
        if (state == PlaybackState.Paused)
            play(intent);
    }

    /** byUser: the user paused; otherwise the focus was lost and comes back to an auto-resume. */
    void pause(boolean byUser)
    {
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            // A pause by the user never arms an automatic resume.
            resumeOnFocus = !byUser && autoResume;
            setState(PlaybackState.Paused);
        }
    }

    void skip()
    {
        // advance returns -1 at the end of the list. moveTo then stops; when already stopped, it
        // only broadcasts TRACK_CHANGED for the new current index.
        moveTo(playlist != null ? playlist.advance(Playlist.AdvanceReason.MANUAL) : -1);
    }

    void rewind()
    {
        moveTo(playlist != null ? playlist.previous() : -1);
    }

    void stop()
    {
        // The ticker is removed first, so no position broadcast queries a released player.
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        if (focusManager != null)
            focusManager.abandon();
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null)
            manager.cancel(getNotificationId());
        // Broadcasts and onPlaybackStop fire only on a real transition, so a second stop, for
        // example from onDestroy, is silent.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", ""));
            onPlaybackStop();
        }
    }

    private void moveTo(int index)
    {
        if (index == -1)
            stop();
        else if (state == PlaybackState.Stopped)
            sendBroadcast(broadcast("TRACK_CHANGED"));
        else
            playTrack(index);
    }

    private void resume()
    {
        updateFocus();
        // Reached only from Paused, which pause sets only while a player exists.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void playTrack(int index)
    {
        // The old player is released before the index changes, so its callbacks can no longer
        // fire.
        releasePlayer();
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        updateFocus();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // prepared is set before start so that the ticker posted by onPrepared's setState
                // can read the position.
                prepared = true;
                mp.start();
                AudioService.this.onPrepared(mp);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlaybackComplete();
                retryCount = 0;
                // Retries start fresh for the next track.
                moveOnAfter(playlist);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                failed("Unable to play " + titleOf(playlist.getCurrentItem()) + " (" + what + ", " + extra + ")");
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        // TRACK_CHANGED and Preparing go out before the data source is set, so the screens update
        // even when opening fails.
        sendBroadcast(broadcast("TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                // An asset is read from the playlist's folder inside the app's assets; for example
                // folder "songs" and url "a.mp3" open "songs/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else
                player.setDataSource(item.url);
            // Subclass hooks: setSource runs before prepareAsync, and start runs after it has been
            // called.
            setSource(item.url);
            player.prepareAsync();
            start(item.url, index);
        } catch (IOException | RuntimeException e) {
            failed("Unable to play " + titleOf(item) + ": " + e.getMessage());
        }
    }

    /** At the end of a track: the same one under ONE_TRACK, else the next in play order, else stop. */
    private void moveOnAfter(Playlist finished)
    {
        if (finished != playlist)
            return;
        // AUTOMATIC lets the playlist apply the repeat and shuffle modes; -1 means nothing
        // follows.
        int next = playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        if (next == -1)
            stop();
        else
            playTrack(next);
    }

    /** A track that can't be played is tried again, up to MAX_RETRIES times, then playing stops. */
    private void failed(String message)
    {
        // Called on every failure, including those that will be retried.
        onPlaybackError();
        // Retries the same index while retryCount is 0, 1 or 2. At 3 it stops and reports the
        // message.
        if (retryCount < MAX_RETRIES && playlist != null && playlist.getCurrentIndex() != -1) {
            retryCount++;
            playTrack(playlist.getCurrentIndex());
        }
        else {
            stop();
            sendError(message);
        }
    }

    private void releasePlayer()
    {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
        // Runs after the track has started. The notification shows the title, then the subclass
        // hook runs.
        setState(PlaybackState.Playing);
        setNotificationText(getNowPlayingText());
        showNotification();
        onPlaybackStart();
    }

    protected void onPlaybackStart()
    {
    }

    protected void onPlaybackStop()
    {
    }

    protected void onPlaybackComplete()
    {
    }

    protected void onPlaybackError()
    {
    }

    /** Told the source of the track that is about to play. */
    protected void setSource(String content)
    {
    }

    /** Told that the track at index id of the playlist, from urlPath, is being started. */
    protected void start(String urlPath, long id)
    {
    }

    void setState(PlaybackState newState)
    {
        state = newState;
        // While Stopped, getCurrentItem is null, so the broadcast then has no CURRENT_ITEM extra.
        Intent intent = broadcast("STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType);
        AudioItem item = getCurrentItem();
        if (item != null)
            intent.putExtra(PREFIX + "extra.CURRENT_ITEM", item);
        sendBroadcast(intent);
        // Removing before posting keeps a single tick chain. The first tick runs at once.
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing)
            handler.post(positionTicker);
    }

    void setNotificationText(String text)
    {
        notificationText = text;
    }

    /** Shows the notification text while playing; a tap opens the screen that owns the playlist. */
    void showNotification()
    {
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;
        String channel = "playback";
        // Channels exist from API 26. Creating one that already exists leaves it as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(channel, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        // A tap opens the playlist's activityClassName, or Activity000 when there is no playlist
        // or no name.
        Intent open = new Intent().setClassName(this, playlist != null && playlist.activityClassName != null
                ? playlist.activityClassName : Activity000.class.getName());
        Notification notification = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, getServiceId(), open, PendingIntent.FLAG_IMMUTABLE))
                .build();
        // The same id that stop cancels.
        manager.notify(getNotificationId(), notification);
    }

    private Intent broadcast(String name)
    {
        // Every broadcast action is PREFIX + "broadcast." + name, with the default category.
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void sendError(String message)
    {
        sendBroadcast(broadcast("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private static String titleOf(AudioItem item)
    {
        return item != null ? item.title : "";
    }

    private boolean isStreamingLive()
    {
        AudioItem item = getCurrentItem();
        return item != null && item.source.isLive();
    }

    /** Hands the service a playlist; what plays now goes on until the next play. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // A null playlist keeps the previous modes as fallbacks for the getters.
        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
            repeatMode = playlist.repeatMode;
        }
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /** The track that is playing, paused or being prepared, or null. */
    public AudioItem getCurrentItem()
    {
        // Stopped gives null even though the playlist still has a current index.
        return playlist != null && state != PlaybackState.Stopped ? playlist.getCurrentItem() : null;
    }

    /** The current track's title, or "" with none. */
    public String getNowPlayingText()
    {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : "";
    }

    public PlaybackState getState()
    {
        return state;
    }

    /** Whether a track is loaded: playing or paused. */
    public boolean hasTrack()
    {
        return prepared;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track comes over the network rather than from the app. */
    public boolean isStreaming()
    {
        AudioItem item = getCurrentItem();
        return item != null && !item.isAsset();
    }

    /** The play position in milliseconds, or -1 when no track is loaded. */
    public int getPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The length of the loaded track in milliseconds, or -1 when unknown (none loaded, or live). */
    public int getDuration()
    {
        // A live stream gives -1 as well, so the screens show no length for it.
        return prepared && !isStreamingLive() ? player.getDuration() : -1;
    }

    public void seekTo(int millis)
    {
        controls.seekTo(millis);
    }

    /** Whether a pause for a lost focus ends when the focus comes back. */
    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // The playlist's mode takes precedence; the field is used only when there is no playlist.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        // Written to both places, so the mode carries over to a later playlist-less state.
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : shuffleMode;
    }
}
