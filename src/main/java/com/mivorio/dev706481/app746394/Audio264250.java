/*
 * Shows one list of audio tracks built from resource arrays, with play, pause, previous, next,
 * seek, shuffle and repeat controls that drive a bound AudioService, plus a bound
 * AudioCacheService for per-track download state. The playlist is either built directly from the
 * arrays or loaded, expanded and saved by Audio264250_PlaylistManager, which hands the result back
 * through a static setter and getter and announces it by broadcast. Each new playlist passes
 * through syncServicePlaylist, so the service keeps its current track. Service broadcasts update
 * the seek bar, buttons and title only while this activity's list is the one playing. Track
 * context menus lead to ringtone, notification and alarm setting through a write-settings then
 * storage permission chain, sharing, a two-dialog track info lookup and cache actions. Services
 * and receivers are bound and registered in onStart and released in onStop.
 */
package com.mivorio.dev706481.app746394;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev706481.app746394.AudioService.PlaybackState;
import com.mivorio.dev706481.app746394.CacheItem.Status;
import com.mivorio.dev706481.app746394.Playlist.AdvanceReason;
import com.mivorio.dev706481.app746394.Playlist.ExpandMode;
import com.mivorio.dev706481.app746394.Playlist.ShuffleMode;
import com.mivorio.dev706481.app746394.Playlist.PlaylistExpander;
import com.mivorio.dev706481.app746394.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio264250 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackContextMenuListener {
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" parent with this activity as context.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same string resource is used as the toolbar title in onCreate, so the analytics
        // title and the visible title stay in step.
        return getString(R.string.Audio264250_activity_title);
    }

    /**
     * Lower-casing the fixed prefix gives the event name "audio_event". The click and menu
     * handlers call it alongside getActivityTitleForAnalytics.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean enabled = true;

    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. The
     * Stopped and NOW_PLAYING_TEXT_CHANGED branches compare it with the no_track string to decide
     * whether to blank the title, and it survives recreation under "StatusText".
     */
    private String statusText;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppName.getResId.
     */
    int appNameId = -1;
    /**
     * Both are -1 when no permission flow is pending. The request code is 1, 2 or 3
     * (ringtone, notification, alarm). The track index is taken from the
     * context menu item id. Every path that ends a flow resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart, before the service is bound.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Both colours start equal and are replaced by applyThemeColors. The active colour tints the
     * transport buttons, the text and any enabled indicator; the inactive colour tints indicators
     * whose mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set only by onToolbarSwatchReady when a swatch arrives, and then used as the background of
     * the controls bar.
     */
    private int toolbarColor;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding turns true when bindService is
     * called. onStart checks both so a second bind is not started while one is pending, and onStop
     * unbinds when either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * The audio service connection, passed to bindService in onStart and in playTrack, and to
     * unbindService in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the
            // AudioService. A binder of any other class would fail this cast.
            Audio264250.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio264250.this.serviceBound = true;
            Audio264250.this.updateSeekBar();
            // onStop stops the blink. If the service is still paused on this list when the
            // connection returns, the blinking elapsed time resumes, just as a Paused broadcast
            // would start it.
            if (Audio264250.this.audioService.getState() == PlaybackState.Paused && Audio264250.this.isCurrentPlaylistPlaying() && Audio264250.this.blinkHandler != null) {
                Audio264250.this.blinkHandler.start();
            }
            // Reconciles the two playlists once the service is known. An empty service takes this
            // activity's list. A service already holding an equal list (isSameAs) keeps its own
            // instance, and the activity and adapter adopt that instance so both sides share the
            // same current index and state. A service playing a different list is left alone.
            if (!(Audio264250.this.playlist == null || Audio264250.this.audioService == null)) {
                Playlist syncPlaylist = Audio264250.this.audioService.getPlaylist();
                if (syncPlaylist == null || syncPlaylist.size() == 0) {
                    Audio264250.this.audioService.setPlaylist(Audio264250.this.playlist);
                    // Each hand-over resets the service's retry counter and turns auto-resume off.
                    // playTrack, the play button and the context-menu pause and stop do the same
                    // before sending a command.
                    Audio264250.this.audioService.retryCount = 0;
                    Audio264250.this.audioService.setAutoResume(false);
                } else if (Audio264250.this.playlist.isSameAs(syncPlaylist)) {
                    Audio264250.this.playlist = syncPlaylist;
                    Audio264250.this.audioService.retryCount = 0;
                    Audio264250.this.audioService.setAutoResume(false);
                    TrackListAdapter adapter = (TrackListAdapter) Audio264250.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(syncPlaylist);
                    }
                }
                // refreshPending asks for the first track to start once the service is available.
                // Clearing it after playTrack makes the request fire only once, whether it is
                // consumed here or in setupAdapter.
                if (Audio264250.this.refreshPending) {
                    Audio264250.this.playTrack(0);
                    Audio264250.this.refreshPending = false;
                }
            }
            // Indicators are redrawn from the stored preferences, not from the service. The user's
            // last choice is shown even if the service holds another list.
            Audio264250.this.updateShuffleIndicator(Audio264250.this.getShuffleMode());
            Audio264250.this.updateRepeatIndicator(Audio264250.this.getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays until onDestroy, so
            // methods that test audioService for null still see the old object.
            Audio264250.this.serviceBound = false;
        }
    };
    private boolean cacheBound;
    /**
     * Assigned in onServiceConnected of cacheConnection. It is read by the context-menu download,
     * cancel, progress and delete actions, and by CacheStatusTask.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Audio264250.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio264250.this.cacheBound = true;
            // The cache service is pointed at this activity's own cache file on every connect, so
            // hasItem, getItem and status calls refer to this list's entries.
            Audio264250.this.audioCacheService.switchCache("Audio264250_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio264250.this.cacheBound = false;
            Audio264250.this.cacheService = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds.
     * onContextItemSelected checks them again before acting, so turning one off disables both the
     * entry and its handler.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Cancelled with interruption and cleared in onStop. Its result is ignored once cancelled,
     * because onPostExecute checks isCancelled.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * True when the track arrays need expanding by the playlist manager. It chooses between the
     * load/expand path and the direct build in onCreate, decides whether onRestart and onStop
     * touch the manager, and survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * onCreate resets it to false. When it is set, setupAdapter or onServiceConnected starts track
     * 0, and whichever runs first clears it.
     */
    private boolean refreshPending;
    private boolean blinkOn = false;
    /**
     * Each tick flips the elapsed-time label between visible and invisible. The Paused state
     * starts it. Playing, Stopped and Preparing stop it and force the label visible again, because
     * a tick could have left it hidden.
     */
    private RepeatingTimer blinkHandler = new RepeatingTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio264250.this.currentTimeView != null) {
                if (Audio264250.this.blinkOn) {
                    Audio264250.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio264250.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio264250.this.blinkOn = !Audio264250.this.blinkOn;
            }
        }
    });
    /**
     * Polls the service position once a second while playing. It reposts itself only while
     * isPlaying is true, so the chain ends by itself on pause or stop; updateSeekBar starts it
     * again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (Audio264250.this.audioService != null) {
                if (Audio264250.this.seekBar != null) {
                    int pos = Audio264250.this.audioService.getPosition();
                    // A position of -1 means the service has none. The label then shows "0:00",
                    // and ProgressBar clamps the -1 progress to its minimum.
                    if (pos != -1) {
                        Audio264250.this.seekBar.setProgress(pos);
                        Audio264250.this.setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        Audio264250.this.seekBar.setProgress(pos);
                        Audio264250.this.setCurrentTime("0:00");
                    }
                    if (Audio264250.this.audioService.isPlaying()) {
                        Audio264250.this.seekBar.postDelayed(Audio264250.this.progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a request for the refresh animation made before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is found, and it is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept (true) or removed (false) when the options
     * menu is built.
     */
    private boolean needRefresh;
    private Playlist playlist;
    private CacheStore cacheService;
    private View trackInfoView;
    /**
     * Created on the main thread in field initialisation, so posted runnables run on the UI thread
     * even when showTrackInfo is reached from a loader callback.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Captured from the default display in onCreate; -1 remains if no display is returned.
     */
    private int displayRotation = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Track info state shared by the two dialogs. Id 3 is the progress dialog that starts a lookup
     * for trackInfoItem. Id 2 shows the resulting fields. All of these except the task survive
     * recreation through onSaveInstanceState.
     */
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and set to null once a result is shown.
     */
    TrackInfoTask trackInfoTask;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoShoutcast;
    /**
     * Holds the URI of a live stream whose info lookup gave nothing. isNewInfoUrl refuses it, so
     * that stream is not queried again. Being volatile, a write is visible to other threads at
     * once.
     */
    volatile String lastFailedInfoUrl;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions that SetRingtoneService
     * broadcasts, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is only compared; neither outcome is acted upon.
            String action = intent.getAction();
            if (!"com.mivorio.dev706481.app746394.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev706481.app746394.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives AudioService broadcasts, registered in onStart. Every action is ignored unless this
     * activity's playlist is the one the service holds, so playback of another list never moves
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio264250.this.isCurrentPlaylistPlaying()) {
                String nowPlayingText;
                int position;
                if ("com.mivorio.dev706481.app746394.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must be the name of a PlaybackState constant. Enum.valueOf
                    // throws on a missing (null) or unknown name.
                    PlaybackState thisState = PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev706481.app746394.extra.STATE"));
                    intent.getIntExtra("com.mivorio.dev706481.app746394.extra.PLAYER_TYPE", 0);
                    switch (thisState) {
                        case Playing:
                            Audio264250.this.updateSeekBar();
                            Audio264250.this.updatePlayPauseButtons(true);
                            if (Audio264250.this.blinkHandler != null && Audio264250.this.currentTimeView != null) {
                                Audio264250.this.blinkHandler.stop();
                                Audio264250.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio264250.this.updatePlayPauseButtons(false);
                            if (Audio264250.this.blinkHandler != null) {
                                Audio264250.this.blinkHandler.start();
                            }
                            break;
                        case Stopped:
                            // onStop sets seekBar to null, so on a Stopped state it is looked up
                            // again before being reset to 0.
                            if (Audio264250.this.seekBar == null) {
                                Audio264250.this.seekBar = (SeekBar) Audio264250.this.findViewById(R.id.seekbar);
                            }
                            if (!(Audio264250.this.seekBar == null)) {
                                Audio264250.this.seekBar.setProgress(0);
                            }
                            Audio264250.this.setCurrentTime("0:00");
                            Audio264250.this.updatePlayPauseButtons(false);
                            if (Audio264250.this.blinkHandler != null && Audio264250.this.currentTimeView != null) {
                                Audio264250.this.blinkHandler.stop();
                                Audio264250.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Blanks the title on stop unless it already reads no_track, so the
                            // no_track placeholder is kept while other leftover text is cleared.
                            if (Audio264250.this.statusText != null && !Audio264250.this.statusText.equals(Audio264250.this.getString(R.string.no_track))) {
                                Audio264250.this.setTrackTitle("");
                            }
                            break;
                        // Preparing shows the service's now-playing text straight away and
                        // switches to the pause button before audio starts, with the elapsed time
                        // reset to "0:00".
                        case Preparing:
                            if (Audio264250.this.audioService != null) {
                                Audio264250.this.setTrackTitle(Audio264250.this.audioService.getNowPlayingText());
                            }
                            Audio264250.this.updatePlayPauseButtons(true);
                            if (Audio264250.this.blinkHandler != null && Audio264250.this.currentTimeView != null) {
                                Audio264250.this.blinkHandler.stop();
                                Audio264250.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (!(Audio264250.this.seekBar == null)) {
                                Audio264250.this.seekBar.setProgress(0);
                            }
                            Audio264250.this.setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // After any state change the whole list is redrawn, so rows that mark the
                    // current track and its play state follow the service.
                    RecyclerView.Adapter adapter = Audio264250.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev706481.app746394.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio264250.this.seekBar != null) {
                        position = intent.getIntExtra("com.mivorio.dev706481.app746394.extra.SEEK_POSITION", 0);
                        Audio264250.this.seekBar.setProgress(position);
                        Audio264250.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev706481.app746394.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    nowPlayingText = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.NOW_PLAYING_TEXT");
                    // Empty or null text becomes the no_track placeholder. While the service is
                    // stopped, new text is blanked unless the title already shows no_track, so a
                    // stopped player keeps an empty title. Example: stopped, statusText "Song",
                    // text "Next" gives "".
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio264250.this.audioService != null && Audio264250.this.audioService.getState() == PlaybackState.Stopped
                                && Audio264250.this.statusText != null
                                && !Audio264250.this.statusText.equals(Audio264250.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio264250.this.getString(R.string.no_track);
                    }
                    Audio264250.this.setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev706481.app746394.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev706481.app746394.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio264250.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Receives playlist manager broadcasts. LOADED and EXPANDED install the new playlist,
     * NOT_LOADED falls back to expansion, and ERROR with ERROR_EXPANDING stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean refreshingService;
            RepeatMode newRepeatMode;
            ShuffleMode newShuffleMode;
            Playlist newPlaylist;
            if ("com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service
                // holds no list or still holds the old one, so it must be moved to the new
                // instance. A service playing another list is left alone.
                refreshingService = Audio264250.this.audioService != null && (Audio264250.this.audioService.getPlaylist() == null || Audio264250.this.audioService.getPlaylist().isSameAs(Audio264250.this.playlist));
                newRepeatMode = Audio264250.this.getRepeatMode();
                newShuffleMode = Audio264250.this.getShuffleMode();
                // The manager returns the playlist through a static accessor, the same slot
                // savePlaylist and expandPlaylist fill before starting it. A null result leaves
                // the current list in place.
                newPlaylist = Audio264250_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    Audio264250.this.playlist = newPlaylist;
                    // Stored repeat and shuffle preferences override whatever modes the loaded
                    // list carried.
                    Audio264250.this.playlist.repeatMode = newRepeatMode;
                    Audio264250.this.playlist.shuffleMode = newShuffleMode;
                    // Syncing before setupAdapter carries the service's current index and state
                    // into the new list before the rows are bound.
                    Audio264250.this.syncServicePlaylist(Audio264250.this.playlist);
                    Audio264250.this.setupAdapter();
                    Audio264250.this.updateShuffleIndicator(Audio264250.this.getShuffleMode());
                    Audio264250.this.updateRepeatIndicator(Audio264250.this.getRepeatMode());
                    // Only the LOADED path saves here. The EXPANDED path asked the manager to save
                    // after expanding (SAVE_AFTER_EXPANDING).
                    Audio264250.this.savePlaylist();
                    if (refreshingService) {
                        Audio264250.this.audioService.setPlaylist(Audio264250.this.playlist);
                        Audio264250.this.audioService.retryCount = 0;
                    }
                    Audio264250.this.updateSeekBar();
                    // Resumes the paused-time blink when the service is paused on this (new) list.
                    if (!(Audio264250.this.audioService == null || !Audio264250.this.isCurrentPlaylistPlaying() || Audio264250.this.audioService.getState() != PlaybackState.Paused || Audio264250.this.blinkHandler == null)) {
                        Audio264250.this.blinkHandler.start();
                    }
                }
            } else if ("com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load a stored list, the list is rebuilt by expansion,
                // which also starts the refresh animation.
                Audio264250.this.expandPlaylist();
            } else if ("com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                refreshingService = Audio264250.this.audioService != null && (Audio264250.this.audioService.getPlaylist() == null || Audio264250.this.audioService.getPlaylist().isSameAs(Audio264250.this.playlist));
                newRepeatMode = Audio264250.this.getRepeatMode();
                newShuffleMode = Audio264250.this.getShuffleMode();
                newPlaylist = Audio264250_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    Audio264250.this.playlist = newPlaylist;
                    Audio264250.this.playlist.repeatMode = newRepeatMode;
                    Audio264250.this.playlist.shuffleMode = newShuffleMode;
                    Audio264250.this.syncServicePlaylist(Audio264250.this.playlist);
                    Audio264250.this.setupAdapter();
                    Audio264250.this.updateShuffleIndicator(Audio264250.this.getShuffleMode());
                    Audio264250.this.updateRepeatIndicator(Audio264250.this.getRepeatMode());
                    if (refreshingService) {
                        Audio264250.this.audioService.setPlaylist(Audio264250.this.playlist);
                        Audio264250.this.audioService.retryCount = 0;
                    }
                }
                // The animation stops even when the manager returned no playlist, so the spinner
                // never outlives the expand request.
                Audio264250.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // acts, by stopping the animation that expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio264250.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track entries with files on disk and with the service's
     * playback state, off the main thread. It returns true when any entry changed so the list is
     * redrawn. The activity field must be assigned before execute, because doInBackground reads it
     * without a null check.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        Audio264250 activity;

        CacheStatusTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed;
            // With no playlist or no bound cache service there is nothing to check, and false
            // means no redraw.
            if (this.activity.playlist == null || this.activity.audioCacheService == null) {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.audioCacheService;
                }
                return false;
            }
            // A completed entry stays completed only when isCacheAvailable is true and its file
            // exists at getPath. Otherwise it is marked incomplete. isAvailable gates the starting
            // of queued downloads.
            boolean wifiConnected = ConnectivityUtils.isCacheAvailable();
            boolean downloadsAllowed = ConnectivityUtils.isAvailable();
            // With no audio service only the completion check runs, because no row can be the
            // current track.
            if (this.activity.audioService == null) {
                int count = this.activity.playlist.size();
                changed = false;
                // Checking isCancelled on each pass lets cancel(true) from onStop end a long loop
                // early.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem track = this.activity.playlist.getItem(i);
                    if (track != null) {
                        String uri = track.url;
                        if (this.activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            if (cacheItem.completed) {
                                boolean cacheExists;
                                if (wifiConnected && this.activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.activity.audioCacheService.getPath(uri)).exists()) {
                                    cacheExists = true;
                                } else {
                                    cacheExists = false;
                                }
                                if (!cacheExists) {
                                    this.activity.audioCacheService.setCompleted(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else {
                // A list counts as playing when the service's list isSameAs this one. Only then
                // can a row be the current track.
                boolean playlistPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                // AudioItem.empty() stands in when another list is playing, so that isSame
                // matches no row in this list.
                AudioItem playingTrack = playlistPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = this.activity.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem track = this.activity.playlist.getItem(i);
                    if (track != null) {
                        String uri = track.url;
                        boolean isPlayingTrack = track.isSame(playingTrack);
                        if (this.activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            if (cacheItem.completed) {
                                boolean cacheExists;
                                if (wifiConnected && this.activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.activity.audioCacheService.getPath(uri)).exists()) {
                                    cacheExists = true;
                                } else {
                                    cacheExists = false;
                                }
                                if (!cacheExists) {
                                    this.activity.audioCacheService.setCompleted(uri, false);
                                    changed = true;
                                }
                            }
                            CacheItem.Status status = cacheItem.status;
                            // When downloads are allowed, a QUEUED entry starts downloading unless
                            // the track is not downloadable or is a live source. The call passes
                            // false for both download flags.
                            if (downloadsAllowed && status == CacheItem.Status.QUEUED) {
                                if (track.isDownloadable() && !track.source.isLive()) {
                                    this.activity.audioCacheService.download(track.url, false, false);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playlistPlaying || !isPlayingTrack)) {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row's status follows the service: STREAMING when playing
                        // from the network, PLAYING when playing otherwise, PAUSED when paused. A
                        // stopped service leaves the status unchanged.
                        if (playlistPlaying && isPlayingTrack) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    changed = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // doInBackground returns a Boolean on every path. Nothing is redrawn after cancellation.
            if (!isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Accepts only the ringtone types that setAsMedia is called with. Any other value throws.
     */
    private String getMediaTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The view is looked up lazily and cached. onStop does not clear this one, and a layout
     * without it simply skips the text.
     */
    private void setCurrentTime(String elapsedTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(elapsedTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is recorded before the view lookup, so the receivers' comparisons stay right even
     * when the title view is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * A themeColor of -1 means derive the active colour from the toolbar theme's primary text
     * colour. Otherwise the given colour is used. Called with -1 from onCreate and with the swatch
     * text colour from onToolbarSwatchReady.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int toolbarStyleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarStyleId));
            }
        } else {
            this.activeColor = themeColor;
        }
        // The inactive colour falls back to the active one. When the toolbar theme exists, its
        // accent colour replaces it, with activeColor passed in as the default.
        this.inactiveColor = this.activeColor;
        int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            this.inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarStyle), this.activeColor);
        }
        ImageView img = findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
        img = findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start with the inactive tint. updateShuffleIndicator and
        // updateRepeatIndicator retint them according to the current mode.
        img = findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.activeColor);
        }
    }

    /**
     * Request codes 1, 2 and 3 map to setAsMedia types 1, 2 and 4. With WRITE_EXTERNAL_STORAGE
     * already granted, the action runs at once and the pending codes are
     * cleared. Otherwise the codes stay set until onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        // Granted already: the action runs now. Rationale needed: a confirm dialog comes first.
        // Otherwise the system dialog is requested directly. In the two request paths the answer
        // returns to onRequestPermissionsResult with this same request code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setAsMedia(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsMedia(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsMedia(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button
                    // keeps the pending codes, so the permission result can finish the action.
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Audio264250.this.permissionRequestCode = -1;
                            Audio264250.this.permissionTrackIndex = -1;
                            return;
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request uses the stored field, which requestStoragePermission
                            // set to the same code before showing this dialog.
                            ActivityCompat.requestPermissions(Audio264250.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio264250.this.permissionRequestCode);
                            return;
                        default:
                            Audio264250.this.permissionRequestCode = -1;
                            Audio264250.this.permissionTrackIndex = -1;
                            return;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio264250.this.permissionRequestCode = -1;
                    Audio264250.this.permissionTrackIndex = -1;
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Before API level 23 (M) the write-settings permission is granted at install time, so no
     * runtime check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the pending action, then asks for confirmation. OK opens the system screen that
     * manages write-settings access for this package, with result code 50. onActivityResult then
     * continues with requestStoragePermission. Cancel, dismiss and other buttons clear the pending
     * action.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio264250.this.permissionRequestCode = -1;
                        Audio264250.this.permissionTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev706481.app746394"));
                        Audio264250.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio264250.this.permissionRequestCode = -1;
                        Audio264250.this.permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio264250.this.permissionRequestCode = -1;
                Audio264250.this.permissionTrackIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves both buttons, so callers tell OK and Cancel apart through
        // the which argument.
        new AlertDialog.Builder(this).setMessage(confirmMessage).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, so rows are rebound without
     * a new adapter. The scroll position saved by savePlaybackState under "listIndex" is restored,
     * defaulting to the top.
     */
    private void setupAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio264250));
            } else {
                TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean isCurrentPlaylistPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                // A pending autoplay starts track 0 only when the service is stopped, or is paused
                // on another list. Playback of this list, paused or playing, and any other list
                // that is playing are not interrupted.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylistPlaying)) {
                    playTrack(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * Applies the mode to the local list, reshuffling it for SHUFFLE, and then to the service's
     * list. It stores the mode under "PLAYLIST_MODE" with a synchronous commit and shows the toast
     * when one is given.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // When the service shares this activity's instance, the local shuffle has already
                // reordered it and hasSameOrder is true, so no second shuffle runs. A service list
                // in a different order is shuffled on its own.
                boolean reshuffle;
                if (this.playlist != null) {
                    reshuffle = !servicePlaylist.hasSameOrder(this.playlist);
                } else {
                    reshuffle = true;
                }
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev706481.app746394.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only applies the active tint. SEQUENTIAL and any
     * other mode reset the drawable and apply the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The stored preference wins. Because getString supplies SEQUENTIAL as its default, the
     * playlist and service fallbacks are reached only when getSharedPreferences returns null. A
     * stored string that names no ShuffleMode constant makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev706481.app746394.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return ShuffleMode.SEQUENTIAL;
    }

    /**
     * The service is updated first, then the local list, the indicator and the preference stored
     * under "REPEAT_MODE". Unlike shuffle, no order changes.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev706481.app746394.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Of the two filters set here, the later call with activeColor is the one that
                    // stays on the view.
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Same lookup order as getShuffleMode: the preference, with OFF as default, wins whenever the
     * preferences file is available.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev706481.app746394.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return RepeatMode.OFF;
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * list's state name and current index, in this activity's private preferences. setupAdapter
     * reads "listIndex" back to restore the scroll.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * One Toast is reused, so rapid toggles replace the text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Compares with isSameAs, not identity, so an equal list held by the service counts as this
     * one. It gates the receivers, the seek bar and the prev and next buttons.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available. PHONE_TYPE_NONE means
        // the device has no voice radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * menuItemId is a track index. External storage must be mounted and live streams are refused.
     * The ringtone type also needs telephony; notifications and alarms do not. The actual work
     * is done by SetRingtoneService.
     */
    private void setAsMedia(int menuItemId, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // source, then telephony for the ringtone type only. Each failure shows its own toast and
        // sends nothing to SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem trackItem = null;
            if (this.playlist != null) {
                int trackIndex;
                // An index outside the list becomes -1, so getItem is never called with it and the
                // "could not get selected item" toast is shown.
                if (this.playlist.isValidIndex(menuItemId)) {
                    trackIndex = menuItemId;
                } else {
                    trackIndex = -1;
                }
                if (trackIndex != -1) {
                    trackItem = this.playlist.getItem(trackIndex);
                }
                if (trackItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                } else if (trackItem.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                } else if (isTelephonyAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev706481.app746394.SetRingtoneService.AUDIO_ITEM", trackItem);
                    // SetRingtoneService receives the item, the playlist's folder and the
                    // RingtoneManager type.
                    intent.putExtra("com.mivorio.dev706481.app746394.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev706481.app746394.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingTrackInfo = false;
        ViewStub stub;
        Display display;
        super.onCreate(savedInstanceState);
        // MivorioActivity's creation runs first, so the layout from setContentView exists before
        // any view below is looked up.
        setToolbarTitle(R.string.Audio264250_activity_title);
        // The controls stub is inflated before the play and pause lookups below, so those views
        // exist. View.NO_ID as the inflated id leaves the inflated layout's own id in
        // place.
        stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often.
        // The other controls only need their click listener.
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton ib2 = findViewById(R.id.prev);
        if (ib2 != null) {
            ib2.setOnClickListener(this);
        }
        ib2 = findViewById(R.id.next);
        if (ib2 != null) {
            ib2.setOnClickListener(this);
        }
        ib2 = findViewById(R.id.indicator_shuffle);
        if (ib2 != null) {
            ib2.setOnClickListener(this);
        }
        ib2 = findViewById(R.id.indicator_repeat);
        if (ib2 != null) {
            ib2.setOnClickListener(this);
        }
        this.recyclerView = findViewById(R.id.recycler);
        // A fixed-size hint lets RecyclerView skip relayout of itself when the rows change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once. The share actions use it for the fallback "listening to" text.
        if (this.appNameId == -1) {
            this.appNameId = AppName.getResId(this);
        }
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores the track info state saved by onSaveInstanceState, under the same keys. A
            // saved pending item means the lookup was interrupted by recreation.
            this.lastFailedInfoUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Re-applies the saved title text, which also refills statusText.
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // An autoplay request never survives recreation.
        this.refreshPending = false;
        // When the manager is already loading or expanding, for example after a rotation during a
        // refresh, no new request starts, because its broadcast will deliver the playlist to the
        // receiver registered in onStart.
        if (!Audio264250_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio264250_track_types, R.array.Audio264250_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // A day is passed as the maximum age of a
                // stored playlist. It becomes 0 when track info was shown or being fetched before
                // recreation.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Lists that need no expansion are built synchronously from the four resource
                // arrays, with the modes taken from preferences, so the adapter can be set up at
                // once.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Audio264250/playlist_746394_706481_264250";
                PlaylistExpander trackExpander = expander.withTracks(this, R.array.Audio264250_track_files, R.array.Audio264250_track_titles, R.array.Audio264250_track_descriptions, R.array.Audio264250_track_types);
                trackExpander.expandMode = ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.activityClassName = getClass().getName();
                this.playlist = trackExpander.build();
                setupAdapter();
            }
        } else {
            // After recreation these flags came from the bundle. On a fresh start while the
            // manager is busy they are recomputed from the arrays.
            if (savedInstanceState == null) {
                boolean tracksRead = Playlist.isExpandable(this, R.array.Audio264250_track_types, R.array.Audio264250_track_files);
                this.playlistExpandable = tracksRead;
                this.needRefresh = tracksRead;
            }
            // The refresh menu item may not exist yet. startRefreshAnimation then only sets
            // startProgressWhenReady, and onCreateOptionsMenu finishes the job.
            if (Audio264250_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust playback volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner goes into the content layout's ad container when one is present.
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlaybackMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev706481.app746394.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev706481.app746394.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a flag, matching the unconditional
        // unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706481.app746394.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev706481.app746394.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev706481.app746394.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev706481.app746394.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev706481.app746394.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.mivorio.dev706481.app746394.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev706481.app746394.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter3);
            }
        }
        // Refreshes controls from whatever service reference is held. onServiceConnected calls it
        // again once the new binding is live.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio264250_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll, state and current index even if the process is
        // later killed.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio264250_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheStatusTask != null) {
            this.cacheStatusTask.cancel(true);
            this.cacheStatusTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        unbindService(this.cacheConnection);
        // onServiceConnected starts the blinking again after the next start's bind.
        this.blinkHandler.stop();
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping these cached views forces fresh lookups. A null trackTitleView also makes the
        // next updateSeekBar set the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this activity's list to the service first, so pressing play takes
                    // over from any other list and starts at the list's current index, or 0
                    // without a list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev706481.app746394.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev706481.app746394.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While this list plays, previous and next go to the service. Otherwise only the
                // local selection moves and the rows are redrawn, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF, each change with its own toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Sharing, when enabled, is pinned to the toolbar with its own icon. Otherwise the share
        // item is removed from the inflated menu.
        if (this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for lists that can be refreshed. An animation requested
        // before the menu existed starts now that the item can be found.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // MivorioActivity's three-argument overload receives the inflater and menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                MenuItem selectedItem = submenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();
            if (submenu != null) {
                int resId;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = submenu.findItem(resId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves scroll and state before a refresh so they can be restored once the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.share:
                String textToSend = "";
                // With no loaded track in the service, the text describes the list's current item.
                // Otherwise the service's now-playing title is used, unless it is the no_track
                // placeholder, and a remote item's URL is appended. Example: title "Song" with
                // remote URL U gives the listening_to text for "Song", then a space and U.
                if (this.audioService == null || !this.audioService.hasTrack()) {
                    if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                        textToSend = getNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String title = this.audioService.getNowPlayingText();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        textToSend = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (textToSend.length() > 0) {
                            textToSend = textToSend + " ";
                        }
                        textToSend = textToSend + item2.url;
                    }
                }
                // With nothing to describe, the text falls back to the listening_to line with the
                // app name.
                if (textToSend.length() == 0) {
                    textToSend = getString(R.string.listening_to, AppName.getText(this, this.appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToSend);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // The shuffle entries leave consumed false, so the return value comes from
            // MivorioActivity's handler.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // Each repeat entry is consumed only when a playlist exists. Otherwise the item goes
            // on to MivorioActivity's handler.
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                break;
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen. When access is now granted and an action
        // is pending, the chain moves on to the storage permission. Otherwise the pending action
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.permissionRequestCode == -1 || this.permissionTrackIndex == -1)) {
                    requestStoragePermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 match the request codes from requestStoragePermission. An empty result
        // array, as when the request is interrupted, counts as a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsMedia(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared after every result, granted or not, so a later result
        // cannot reuse a stale track index.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Builds the share line. For example, title "Song", album "Album" and year "1999" with no
     * artist give "Song (Album, 1999)". Artist and year alone give "Song (Artist, 1999)". Without
     * a title only the URI is used. A result that is not empty passes through the listening_to
     * format.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackTitle;
        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String text = trackTitle + " (";
                    if (hasAlbum) {
                        text = text + trackAlbum;
                        if (hasArtist) {
                            text = text + ", " + trackArtist;
                        }
                        if (hasYear) {
                            text = text + ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        text = text + trackArtist;
                        if (hasYear) {
                            text = text + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        text = text + trackYear;
                    }
                    trackTitle = text + ")";
                }
                // The URL of a remote item is appended after a space. A title-less item already
                // used its URL alone in the branch below, so it is never added twice.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + item.url;
                }
            } else {
                String trackUri = item.url;
                if (trackUri == null || trackUri.length() <= 0) {
                    trackTitle = "";
                } else {
                    trackTitle = item.url;
                }
            }
        } else {
            trackTitle = "";
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    private void playTrack(int index) {
        // The index is set on the local list first, so the adapter's highlight and the list handed
        // to the service agree.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // Nothing is sent when the adapter returns no item for the index or no service is known.
        // The selection change above still stands.
        if (!(item == null || this.audioService == null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev706481.app746394.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Clearing the cached title view makes the next updateSeekBar take the title from the
            // service.
            this.trackTitleView = null;
            // When the service is not bound, the same play intent is used to bind.
            // onServiceConnected then refreshes the seek bar. When bound, the refresh happens now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where it can be found again.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist syncPlaylist = this.audioService.getPlaylist();
            if (syncPlaylist != null) {
                // A new shuffle seed is picked before the lists are compared, so that the result does
                // not depend on any earlier comparison.
                Playlist.resetShuffleSeed();
                // When the service already holds this activity's current instance, no index
                // mapping is needed and only the state is copied. A service holding an unrelated
                // list returns early and keeps its own list.
                if (!syncPlaylist.isSameInstance(this.playlist)) {
                    if (!syncPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The current index is kept when the service's current item sits at that
                    // index. Otherwise the track is searched in the new list by item, then by URL.
                    // Example: the service plays A, but its list has index -1; A found at 5 in the
                    // new list sets index 5.
                    int trackIndex = syncPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSame(syncPlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is not found (-1) leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.state = this.audioService.getState();
            }
            // The service gets the new list even when it held none before, and its retry counter
            // starts again.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.action.SAVE", null, this, Audio264250_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", "Audio264250_playlist.json");
        // The list goes into the manager's static slot before the service starts, so SAVE finds it
        // waiting.
        Audio264250_PlaylistManager.setPlaylist(this.playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        // maxAgeMillis is passed as the MAX_AGE_MILLISECS extra.
        Intent intent = new Intent("com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.action.LOAD", null, this, Audio264250_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", "Audio264250_playlist.json");
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // An empty list carrying id, modes and activity class is placed in the manager's slot. The
        // four track arrays go by resource id, and the manager saves after expanding and
        // broadcasts PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio264250_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio264250/playlist_746394_706481_264250";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio264250_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264250_track_files);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264250_track_titles);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264250_track_descriptions);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264250_track_types);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", "Audio264250_playlist.json");
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // With the refresh item present, its action view is expanded as the progress indicator.
        // Without it, the request is deferred through startProgressWhenReady.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio264250.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio264250.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio264250.this.trackInfoTask != null) {
                            Audio264250.this.trackInfoTask.cancel(true);
                            Audio264250.this.trackInfoTask = null;
                            Audio264250.this.trackInfoItem = null;
                            Audio264250.this.removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        final AudioItem trackItem;
        // Dialog 2 is refilled from the stored fields on every preparation, including the one
        // after recreation. The description section also restores the saved scroll position once
        // layout has run.
        if (dialogId == 2) {
            // Each optional field hides its heading, divider and text together when
            // empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv = this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(this.trackInfoTitle);
                    }
                }
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                tv = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                tv = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                tv = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                tv = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio264250.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            // Live streams are queried only when isNewInfoUrl accepts the URI; otherwise empty info
            // is shown. Other tracks are read from assets or by URL.
            if (this.trackInfoItem != null) {
                trackItem = this.trackInfoItem;
                if (trackItem.source.isLive()) {
                    if (isNewInfoUrl(trackItem.url)) {
                        this.trackInfoItem = trackItem;
                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                            @Override
                            public void onResult(AudioItemInfo info) {
                                Audio264250.this.showTrackInfo(trackItem, info);
                            }
                        };
                        TrackInfoLoader loader = new TrackInfoLoader(listener);
                        this.trackInfoTask = loader;
                        loader.execute(trackItem.url);
                    } else {
                        showTrackInfo(trackItem, AudioItemInfo.empty());
                    }
                } else {
                    this.trackInfoItem = trackItem;
                    TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                        @Override
                        public void onResult(AudioItemInfo info) {
                            Audio264250.this.showTrackInfo(trackItem, info);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetTrackInfoLoader assetLoader = new AssetTrackInfoLoader(listener);
                        this.trackInfoTask = assetLoader;
                        try {
                            String uri = trackItem.url;
                            // Asset tracks are opened inside the playlist's folder when it has
                            // one. Example: folder "music" and URL "a.mp3" open "music/a.mp3".
                            if (!(this.playlist == null || this.playlist.folder == null || "".equals(this.playlist.folder))) {
                                uri = this.playlist.folder + "/" + uri;
                            }
                            assetLoader.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Audio264250.this.showTrackInfo(trackItem, AudioItemInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        UrlTrackInfoLoader urlLoader = new UrlTrackInfoLoader(listener);
                        this.trackInfoTask = urlLoader;
                        urlLoader.execute(trackItem.url);
                    }
                }
            } else if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Audio264250.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * False for null and for the URI stored in lastFailedInfoUrl.
     */
    private boolean isNewInfoUrl(String url) {
        return url != null && !url.equals(this.lastFailedInfoUrl);
    }

    /**
     * Clears the pending lookup at once and posts the UI work: remove the progress dialog, fill
     * the fields, show dialog 2. Empty info, compared by reference with AudioItemInfo.empty(),
     * gives the plain title and an empty status block. Otherwise the song title follows after a
     * blank line, and the status block lists online state, listeners, peak, maximum and bitrate.
     */
    void showTrackInfo(final AudioItem trackItem, final AudioItemInfo info) {
        this.trackInfoItem = null;
        this.trackInfoTask = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Audio264250.this.removeDialog(3);
                    if (info == null || info == AudioItemInfo.empty()) {
                        Audio264250.this.trackInfoTitle = trackItem.title;
                        Audio264250.this.trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            Audio264250.this.trackInfoTitle = trackItem.title + newline + newline + info.getSongTitle();
                        } else {
                            Audio264250.this.trackInfoTitle = trackItem.title;
                        }
                        Audio264250.this.trackInfoShoutcast = (info.online != 0 ? Audio264250.this.getString(R.string.metadata_status_online) : Audio264250.this.getString(R.string.metadata_status_offline))
                                + newline + Audio264250.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newline + Audio264250.this.getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline + Audio264250.this.getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline + Audio264250.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    Audio264250.this.trackInfoArtist = "";
                    Audio264250.this.trackInfoAlbum = "";
                    Audio264250.this.trackInfoYear = "";
                    Audio264250.this.trackInfoDescription = trackItem.description;
                    Audio264250.this.trackInfoScrollY = 0;
                    Audio264250.this.showingTrackInfo = true;
                    Audio264250.this.showDialog(2);
                    // A stream that gave no info is not asked again.
                    if ((info == null || info == AudioItemInfo.empty()) && trackItem.source.isLive() && Audio264250.this.isNewInfoUrl(trackItem.url)) {
                        Audio264250.this.lastFailedInfoUrl = trackItem.url;
                    }
                }
            });
        }
    }

    /** Ends the track info lookup. */
    void endTrackInfoLookup() {
        this.trackInfoTask = null;
    }

    /** Clears the item whose info was looked up. */
    void clearPendingTrackInfoItem() {
        this.trackInfoItem = null;
    }

    /** The looked-up fields are shown from the top when dialog 2 is prepared. */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on each call because onStop drops the reference. It
        // stays disabled unless the service is playing this list.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.hasTrack()) {
                // The maximum is the track duration, so progress and seekTo share the service's
                // position unit. Positions and durations of -1 are shown as "0:00".
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the one-second polling only while playing. progressRunnable stops
                // reposting itself once playback ends.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is replaced on every call. Only user drags act, and they seek only
            // while this list is the one playing.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio264250.this.audioService != null) {
                        if (Audio264250.this.isCurrentPlaylistPlaying()) {
                            Audio264250.this.audioService.seekTo(progress);
                        }
                        Audio264250.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isActivelyPlaying) {
        // The pause button shows only when the caller reports playing and the service is playing
        // this list. Otherwise play shows, so exactly one of the two is visible when both exist.
        if (isActivelyPlaying && isCurrentPlaylistPlaying()) {
            isActivelyPlaying = true;
        } else {
            isActivelyPlaying = false;
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isActivelyPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (isActivelyPlaying) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && isTelephonyAvailable()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int contextItemId = item.getItemId();
        // An item id of -1 carries no track index, so such items go to MivorioActivity.
        if (contextItemId != -1) {
            handled = true;
            switch (item.getGroupId()) {
                case 1:
                    // The ringtone-type groups pass through the write-settings permission first
                    // and then the storage permission. Either may finish later, in
                    // onActivityResult or onRequestPermissionsResult.
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, contextItemId);
                            break;
                        } else {
                            requestWriteSettingsPermission(1, contextItemId);
                            break;
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, contextItemId);
                            break;
                        } else {
                            requestWriteSettingsPermission(2, contextItemId);
                            break;
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, contextItemId);
                            break;
                        } else {
                            requestWriteSettingsPermission(3, contextItemId);
                            break;
                        }
                    }
                    break;
                case 4:
                    // Shares the selected row's description, falling back to the app-name line
                    // when the row gives no text.
                    if (this.shareEnabled) {
                        String textToSend;
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(contextItemId);
                            if (audioItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else {
                                textToSend = getNowPlayingText(audioItem);
                                if (textToSend.length() == 0) {
                                    textToSend = getString(R.string.listening_to, AppName.getText(this, this.appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, textToSend);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            break;
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(contextItemId);
                        if (trackItem != null) {
                            boolean isInternetStream = trackItem.source.isLive();
                            // Storing the item before showDialog(3) lets onPrepareDialog start the
                            // lookup for it.
                            this.trackInfoItem = trackItem;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                // Groups 11 and 12 download a non-live, downloadable track, with AUTOPLAY true and
                // false respectively. They use the bound cache service when there is one, or else
                // start it with a DOWNLOAD intent.
                case 11:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(contextItemId);
                        if (!(downloadItem == null || !downloadItem.isDownloadable() || downloadItem.source.isLive())) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(downloadItem.url, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev706481.app746394.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev706481.app746394.extra.FROM_URI", downloadItem.url);
                                intent.putExtra("com.mivorio.dev706481.app746394.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(contextItemId);
                        if (!(downloadItem == null || !downloadItem.isDownloadable() || downloadItem.source.isLive())) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(downloadItem.url, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev706481.app746394.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev706481.app746394.extra.FROM_URI", downloadItem.url);
                            intent.putExtra("com.mivorio.dev706481.app746394.extra.AUTOPLAY", false);
                            startService(intent);
                            break;
                        }
                    }
                    break;
                // Cancels the row's download only while the cache service is bound.
                case 13:
                    if (this.playlist != null) {
                        if (this.audioCacheService != null) {
                            AudioItem cacheItem = this.playlist.getItem(contextItemId);
                            if (cacheItem != null) {
                                this.audioCacheService.cancelDownload(cacheItem.url);
                                break;
                            }
                        }
                    }
                    break;
                case 14:
                    playTrack(contextItemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(contextItemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing. Other rows do nothing.
                    if (this.audioService != null && this.playlist != null) {
                        boolean servicePlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (servicePlaying && this.playlist.isCurrentIndex(contextItemId)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean servicePlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                        if (servicePlaying && this.playlist.isCurrentIndex(contextItemId)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean servicePlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                        boolean positionReset = false;
                        // Resetting the current track also seeks the player to 0. Any other row
                        // only has its saved cache progress zeroed, and the rows are redrawn when
                        // anything changed.
                        if (servicePlaying && this.playlist.isCurrentIndex(contextItemId)) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUrl(contextItemId), 0);
                            }
                            positionReset = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUrl(contextItemId), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file through the bound service, or through a DELETE
                // intent when it is not bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(contextItemId);
                        if (downloadItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(downloadItem.url);
                                break;
                            }
                            Intent intent = new Intent("com.mivorio.dev706481.app746394.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev706481.app746394.extra.FROM_URI", downloadItem.url);
                            startService(intent);
                            break;
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastFailedInfoUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions are ignored. Any other position starts playback of that row through
        // playTrack.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
