/*
 * Shows an audio playlist in a list with a control bar (transport buttons, shuffle, repeat, seek
 * bar) and drives playback through a bound AudioService, while AudioCacheService keeps cache
 * records and downloads. onStart binds both services and registers receivers for player, ringtone
 * and playlist-manager broadcasts; onStop undoes this and saves an expandable playlist. A
 * non-expandable playlist is built in place from resource arrays, while an expandable one is
 * loaded or expanded by Audio264260_PlaylistManager and arrives by broadcast. A track's context
 * menu sets it as a sound after permission steps, shares it, or loads its info into a dialog.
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

import java.io.File;
import java.io.IOException;

/**
 * Rows of the TrackListAdapter report taps to onTrackSelected and long presses to
 * onCreateTrackContextMenu through the two listener interfaces. onClick serves the control-bar
 * buttons that onCreate registers and tells them apart by view id.
 */
public class Audio264260 extends MivorioActivity implements TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackContextMenuListener, View.OnClickListener {

    //
    // Constants
    //
    private static final int RINGTONE_CONTEXT_MENU_GROUP_ID = 1;
    /**
     * Together with RINGTONE's 1, these are the group ids that the track context menu adds, and
     * onContextItemSelected switches on them to pick the action. That switch also answers groups
     * 11 to 19 for cache and playback actions on a single track, so all these ids must stay
     * distinct from each other.
     */
    private static final int NOTIFICATION_CONTEXT_MENU_GROUP_ID = 2;
    private static final int ALARM_CONTEXT_MENU_GROUP_ID = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP_ID = 6;

    /**
     * Each request code names the sound type to set. The same value travels through
     * requestPermissions, pendingRequestType and onRequestPermissionsResult, where it is mapped to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Both switches use these
     * constants by name, so only their being distinct matters.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen that requestWriteSettingsThenSet opens.
     * onActivityResult recognizes it and calls canWriteSettings again instead of looking at the
     * result code.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    //
    // Dialogs
    //
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids for showDialog. METADATA_DIALOG is the indeterminate progress shown while
     * track info loads, and TRACK_INFO_DIALOG displays the result. onCreateDialog and
     * onPrepareDialog both switch on these ids.
     */
    static final int METADATA_DIALOG = 3;

    /**
     * Name of the shared preferences file that holds REPEAT_MODE and PLAYLIST_MODE, which is the
     * shuffle mode. The list scroll position and player state are stored elsewhere, in
     * getPreferences, which is private to this activity class.
     */
    private static final String APP_PREFS_KEY = "com.mivorio.dev706481.app746394.AudioActivity";
    /**
     * The playlist manager gets this one file name for LOAD, for EXPAND with saving after
     * expanding, and for SAVE, so all three act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio264260_playlist.json";
    /**
     * The maximum age of a saved playlist: one day.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    //
    // Analytics
    //
    private static String getAnalyticsEventName() {
        // Evaluates to "audio_event". The left operand is already a String, so '_' is appended as
        // a character rather than added as a number.
        return "Audio".toLowerCase() + '_' + "event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264260_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    //
    // Activity overrides
    //
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    //
    // Static variables
    //
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    private static boolean isFirstLaunch = true;

    //
    // Member variables
    //
    private Playlist playlist;
    /**
     * The only adapter ever set is the TrackListAdapter created in refreshPlaylistView. playTrack
     * and the player connection cast the adapter back to that type, so setting another adapter
     * would break those casts.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheStore cacheLoader;
    private MenuItem refreshMenuItem;
    /**
     * True when Playlist.isExpandable says the resource track list has to go through the playlist
     * manager. In that case the manager service loads or expands the playlist, onRestart checks it
     * again and onStop saves it. When false, the playlist is built in place in onCreate.
     */
    private boolean playlistExpandable;
    private AudioService audioService;
    /**
     * playerConnection sets serviceBound to true once the service is connected.
     * serviceBindRequested keeps onStart from binding a second time while a bind is still pending.
     * onStop unbinds if either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Null until cacheConnection connects. Until then, the download and delete context actions
     * send intents to AudioCacheService instead, while cancel and progress reset need the bound
     * instance.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SeekBar seekBar;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private boolean retainingInstance;
    /**
     * A ringtone-type request held while the user goes through the write-settings screen or the
     * permission dialogs: the request code and the track index. -1 in either field means nothing
     * is pending, and each path through those flows resets both fields once it ends.
     */
    private int pendingRequestType = -1;
    private int pendingRequestId = -1;
    private CacheSyncTask cacheSyncTask;
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    private int toolbarColor;

    /**
     * When true, the next player connection or refreshPlaylistView starts track 0 and clears the
     * flag. onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Records that a refresh animation was asked for while refreshMenuItem was still missing, and
     * onCreateOptionsMenu replays it once the item exists. It is saved as
     * StartProgressWhenActionReady, so a rotation during an expand keeps the indicator.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh action. It follows whether the playlist is
     * expandable and is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Both colours default to ARGB white at alpha 0xdf (223 of 255) until applyThemeColors
     * replaces them from the toolbar theme or swatch.
     */
    private int activeColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;

    /**
     * Last text handed to setTrackTitle, kept even when the title view couldn't be found yet. It
     * is saved in the instance state and compared with the no_track string to decide whether the
     * title is blanked when playback stops.
     */
    private String statusText;

    /**
     * Each flag gates both adding its context menu entry and carrying out the action in
     * onContextItemSelected, so turning one off hides and disables its entry. Adding the ringtone
     * entry also requires telephony. shareActionEnabled, below, governs the toolbar share action
     * instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Next visibility of the blinking current-time view; blinkHelper flips it on each tick.
     */
    private boolean blinkOn = false;

    /**
     * A single toast reused by showToast, created lazily for the first non-empty message.
     */
    private Toast messageToast = null;

    /**
     * Resource id of the app name from AppName.getResId, looked up once in onCreate and used for
     * the fallback share text. -1 means it hasn't been looked up yet.
     */
    private int appNameId = -1;
    private int lastRotation = -1;

    /**
     * Cached play and pause buttons. updatePlayPauseButtons keeps exactly one of them visible and
     * looks them up again if they are null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Receivers exist only between onStart and onStop. onStart registers each one only while its
     * field is null, and onStop unregisters it and sets the field to null, so no receiver is
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    //
    // Inner classes
    //
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Activity whose playlist, services and list the task reads. It must be assigned before
         * execute, since doInBackground and onPostExecute both go through it without a null check.
         */
        Audio264260 activity;

        @Override
        protected final void onPostExecute(Boolean changed) {
            final boolean hasChanges = changed;
            // The list is redrawn only when the task wasn't cancelled and at least one cache
            // record changed. notifyDataSetChanged redraws all rows, because the task doesn't
            // track which records changed.
            if (!isCancelled() && hasChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Boolean doInBackground(Void... objects) {
            // Becomes true whenever a cache record is written, including status writes that store
            // the same value again. onPostExecute uses it to decide whether to redraw.
            boolean hasChanges = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                // isCacheAvailable gates the file check below. When it is false, exists is false
                // for every completed record, so each completed record is reset to not completed.
                // isAvailable only gates restarting queued downloads.
                boolean isFastNet = ConnectivityUtils.isCacheAvailable();
                boolean isDataConnected = ConnectivityUtils.isAvailable();

                if (activity.audioService != null) {
                    
                    // The service's current item matters only while the service plays a playlist
                    // that isSameAs this one. Otherwise currentItem is AudioItem.empty(),
                    // playlistPlaying is false, and the status updates for the playing track are
                    // skipped.
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
            
                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass, so onStop's cancel(true) ends the scan
                    // between items instead of after the whole playlist.
                    for (int index = 0; index < count; index++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;

                            boolean isPlayingTrack = item.isSame(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.completed) {
                                    // A completed record keeps its flag only if isCacheAvailable
                                    // holds and the cached file for its URL exists. Otherwise
                                    // completion is cleared for that URL.
                                    boolean exists = isFastNet && activity.cachedFileExists(url);
                                    if (!exists) {
                                        activity.cacheService.setCompleted(url, false);
                                        hasChanges = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items restart only with a data connection, and only if
                                // they are downloadable and not live. The third download argument,
                                // false, matches the download-only action of group 12, whose
                                // intent form sets AUTOPLAY to false.
                                if (isDataConnected && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!playlistPlaying || !isPlayingTrack) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }
                            // The service's current track then gets its status from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other player state its record keeps its value.
                            if (playlistPlaying && isPlayingTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        hasChanges = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        hasChanges = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
            
                } else {
                    
                    // Without a bound player, only the completion check runs and statuses are left
                    // untouched.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.completed) {
                                    boolean exists = isFastNet && activity.cachedFileExists(url);
                                    if (!exists) {
                                        activity.cacheService.setCompleted(url, false);
                                        hasChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            
            return hasChanges;
        }

        @Override
        protected final void onCancelled() {
        }
    }

    //
    // Service connections
    //
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The AudioService instance is taken from the binder's serviceRef. This connection is
            // only used to bind AudioService, which is what makes the cast hold.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();

            serviceBound = true;

            // The seek bar can only be filled once the service is known, so it is refreshed on
            // every connect, including reconnects after onStop.
            updateSeekBar();

            // If the service is already paused, the blinking time display starts again; onStop
            // stopped it before the unbind.
            AudioService.PlaybackState playbackState = audioService.getState();
            if (playbackState == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no playlist or an empty one, it gets this activity's
                // playlist. If it already holds one that isSameAs this one, the service's object
                // replaces the activity's, so both share one instance and the adapter follows the
                // service's current track. A different, non-empty playlist in the service is left
                // alone. In both adopting branches the retry count is reset and auto-resume is
                // turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // A refresh requested before the service connected starts the first track now.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }

            // The indicators are drawn from the saved preference values, not from the service's
            // modes.
            updateShuffleIndicator(getShuffleModeSetting());

            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    
    /**
     * Cache service connection. On connect, the reference is stored and the service is switched to
     * "Audio264260_cache.dat" in the same callback, before other code on this thread can use it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

            cacheBound = true;
            cacheService.switchCache("Audio264260_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Disconnection drops cacheLoader along with the bound flag.
            cacheLoader = null;
        }
    };

    //
    // Track info dialog data
    //
    private View trackInfoView;
    /**
     * Track info dialog contents. They are kept in fields and in the saved instance state so
     * onPrepareDialog can refill the dialog after recreation. A null or empty string hides its
     * section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; onPrepareDialog for METADATA_DIALOG starts a loader for
     * it. If onCreate restores a non-null value, a load of an expandable playlist uses a max age
     * of 0 instead of one day.
     */
    AudioItem pendingInfoItem;
    /**
     * Running info loader. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when results arrive.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Live-stream URL whose last info lookup produced nothing. isNewInfoUrl returns false for it,
     * so that stream opens the info dialog without a new lookup. It is saved under the
     * LastBad7Html key.
     */
    volatile String lastFailedInfoUrl;
    /**
     * True while the info dialog is meant to be shown; its OK button and cancel clear it. It is
     * saved so onCreate and onPrepareDialog can refill the dialog after recreation.
     */
    boolean showingTrackInfo;

    //
    // Target methods
    //
    @Override
    public void onTrackSelected(int trackIndex) {
        // Negative indexes are ignored. Any other index goes to playTrack, which resolves the item
        // through the adapter.
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            String eventName = getAnalyticsEventName();
            String paramName = getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {

        // No menu is built for a missing playlist or an invalid index. Each entry gets the track
        // index as its item id, which onContextItemSelected uses to find the track.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                // A track that resolves gets its title as the header and a track info entry. A
                // null item still gets the sound and share entries, under a generic header.
                menu.setHeaderTitle(item.title);

                menu.add(TRACK_INFO_CONTEXT_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Setting a ringtone needs a phone radio; hasTelephony is false only for
            // PHONE_TYPE_NONE.
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(RINGTONE_CONTEXT_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(NOTIFICATION_CONTEXT_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(ALARM_CONTEXT_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(SHARE_CONTEXT_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    //
    // Override methods
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is pinned to the toolbar with its icon; with sharing
        // off, the item is removed from the inflated menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh action is wanted, so startRefreshAnimation
        // has something to expand. A refresh requested before the menu existed (refreshAnimating)
        // starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle items leave handled false, so the superclass also sees them. Repeat items count
        // as handled only when a playlist is present.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;
            // Stop sends a service intent with the service's own stop action. With no service
            // bound, the item still counts as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(playIntent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // Refresh first stores the scroll position and player state, then asks the
                // playlist manager to expand again. The result comes back as a PLAYLIST_EXPANDED
                // broadcast, which also ends the animation.
                savePlaylistState();

                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String paramName = getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio264260.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.share:
                // The share text is the service's now-playing text, unless it is the no_track
                // string, followed by the URL for a remote item. Without a service track, the text
                // is built from the playlist's current item, and if it is still empty the app name
                // is used. Example: now-playing "Song" on a remote item at u gives
                // listening_to("Song") followed by a space and u.
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack()) {
                    String serviceTitleText = audioService.getNowPlayingText();
                    if (serviceTitleText != null && serviceTitleText.length() > 0 &&
                            !serviceTitleText.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, serviceTitleText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (trackTitle.length() > 0)
                            trackTitle += " ";
                        trackTitle += item2.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        trackTitle = buildListeningToText(playlist.getCurrentItem());
                    }
                }

                if (trackTitle.length() == 0)
                    trackTitle = getString(R.string.listening_to, AppName.getText(Audio264260.this, appNameId));

                Intent intent2 = new Intent(Intent.ACTION_SEND);
                intent2.setType("text/plain");
                intent2.putExtra(Intent.EXTRA_TEXT, trackTitle);

                startActivity(intent2);

                handled = true;
                break;

            default:
                break;

        }

        // Anything not handled here goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                // The checked submenu item follows the saved shuffle mode: SEQUENTIAL checks
                // shuffle_mode_off, and any other mode checks shuffle_mode_on.
                Playlist.ShuffleMode currentMode = getShuffleModeSetting();
                int id;
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;
                MenuItem shuffleOnOrOffItem = shuffleModeMenu.findItem(id);
                if (shuffleOnOrOffItem != null)
                    shuffleOnOrOffItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode currentRepeatMode = getRepeatModeSetting();
                int id;
                // The repeat submenu checks the entry for the saved mode; an unexpected mode
                // checks the off entry.
                switch (currentRepeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatModeItemId = repeatModeMenu.findItem(id);
                if (repeatModeItemId != null)
                    repeatModeItemId.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // Entries added by onCreateTrackContextMenu carry the track index as item id and the
        // action as group id. An id of -1 goes to the superclass.
        int contextMenuIndex = item.getItemId();
        if (contextMenuIndex != -1) {
            handled = true;
            String eventName;
            String paramName;
            switch (item.getGroupId()) {
                // Each sound type needs write-settings access first. If canWriteSettings already
                // holds, the flow goes on to the storage permission. Otherwise the system settings
                // screen is offered, and onActivityResult resumes with the same request code and
                // track index.
                case RINGTONE_CONTEXT_MENU_GROUP_ID:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, contextMenuIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, contextMenuIndex);
                        }
                    }
                    break;
                case NOTIFICATION_CONTEXT_MENU_GROUP_ID:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, contextMenuIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, contextMenuIndex);
                        }
                    }
                    break;
                case ALARM_CONTEXT_MENU_GROUP_ID:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, contextMenuIndex);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND, contextMenuIndex);
                        }
                    }
                    break;
                case SHARE_CONTEXT_MENU_GROUP_ID:
                    // Sharing one row builds its text with buildListeningToText and falls back to
                    // the app name. A missing playlist or item shows an error toast and starts
                    // nothing.
                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(contextMenuIndex);
                            if (audioItem != null) {
                                String trackTitle = buildListeningToText(audioItem);
                                if (trackTitle.length() == 0)
                                    trackTitle = getString(R.string.listening_to, AppName.getText(Audio264260.this, appNameId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else
                                Toast.makeText(Audio264260.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(Audio264260.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Stores the item and opens the progress dialog; the dialog's onPrepareDialog
                // branch starts the loader that matches the item.
                case TRACK_INFO_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(contextMenuIndex);
                        if (item2 != null) {
                            item2.source.isLive();
                            pendingInfoItem = item2;
                            showDialog(METADATA_DIALOG);
                        }
                    }
                    break;

                case 11:
                    // Download into the cache and play when ready
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                // With the cache service bound, the download starts directly.
                                // Otherwise the same request is sent as a DOWNLOAD intent, whose
                                // AUTOPLAY extra carries what download's third argument carries.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev706481.app746394.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev706481.app746394.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev706481.app746394.extra.AUTOPLAY", true);

                                    startService(intent);
                                }

                                eventName = getAnalyticsEventName();
                                paramName = getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download into the cache only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev706481.app746394.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev706481.app746394.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev706481.app746394.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuIndex);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.url);
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the chosen track.
                    playTrack(contextMenuIndex);
                    eventName = getAnalyticsEventName();
                    paramName = getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(contextMenuIndex);
                    eventName = getAnalyticsEventName();
                    paramName = getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause acts only when the service plays this playlist and the chosen track is
                    // its current one, so a menu opened on another row can't pause playback. Group
                    // 17 applies the same check to stop.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewind the track and reset its bookmark
                    if (audioService != null && playlist != null) {
                        boolean mustNotify;
                        // Seeking to 0 applies only to the track the service is on. The stored
                        // progress of any track is zeroed whenever the cache service is bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(contextMenuIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUrl(contextMenuIndex), 0);
                            mustNotify = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(contextMenuIndex), 0);
                            mustNotify = true;
                        } else {
                            mustNotify = false;
                        }

                        // The list is redrawn only if a position or stored progress was reset.
                        if (mustNotify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    // Deletion goes straight to the bound cache service, or is sent as a DELETE
                    // intent for the track's URL when the service isn't bound yet.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(contextMenuIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev706481.app746394.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev706481.app746394.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else
            handled = super.onContextItemSelected(item);

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio264260_activity_title);

        // The control bar is inflated from a ViewStub. setInflatedId(View.NO_ID) keeps whatever id
        // the inflated layout's root declares, and if inflation returns nothing the stub is
        // hidden.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached for updatePlayPauseButtons; prev, next, shuffle and repeat
        // only need this activity as their click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes don't change its own size,
        // which saves layout passes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppName.getResId(this);

        boolean forceReloadPlaylist = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedInfoUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info lookup or an open info dialog forces a reload. If the expandable
            // playlist is loaded below, it is loaded with a max age of 0 instead of one day.
            forceReloadPlaylist = pendingInfoItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restored status text is shown at once; setTrackTitle finds the view itself.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;

        // While the manager is still loading or expanding, no new request is sent; the outcome
        // arrives through the receivers that onStart registers. Only a fresh start works out
        // expandability here, because recreation restored it.
        if (Audio264260_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio264260_track_types,
                        R.array.Audio264260_track_files);
            }
            if (Audio264260_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        } else {
            // Otherwise the resource arrays decide. A non-expandable list is built in place from
            // the track arrays and shown at once. An expandable one is requested from the manager,
            // and the receiver adopts it on PLAYLIST_LOADED or expands the playlist on
            // PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio264260_track_types,
                    R.array.Audio264260_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same id, expand mode and saved modes as expandPlaylist, but only this
                // build adds the track arrays itself.
                expander.id = "Audio264260/playlist_746394_706481_264260";
                expander = expander.withTracks(this,
                        R.array.Audio264260_track_files,
                        R.array.Audio264260_track_titles,
                        R.array.Audio264260_track_descriptions,
                        R.array.Audio264260_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleModeSetting();
                expander.repeatMode = getRepeatModeSetting();
                expander.activityClassName = this.getClass().getName();

                playlist = expander.build();
                refreshPlaylistView();
            } else {
                needRefreshAction = true;

                boolean isFirstLoad = !showingTrackInfo && !forceReloadPlaylist;

                // A first load accepts a saved playlist up to one day old (86,400,000 ms). A
                // recreation with track info in progress passes 0.
                long maxAgeMilliSecs = isFirstLoad ? MAX_PLAYLIST_AGE_MILLISECS : 0;

                loadPlaylistIfStale(maxAgeMilliSecs);
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

    	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        	lastRotation = display.getRotation();

        // -1 makes applyThemeColors take the active colour from the toolbar theme.
        applyThemeColors(-1);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen, the permission is checked again. If it is granted,
        // the held request moves on to the storage step; otherwise the request is dropped.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                boolean granted = canWriteSettings();
                if (granted) {
                    if (pendingRequestType != -1 && pendingRequestId != -1) {
                        requestStoragePermissionThenSet(pendingRequestType, pendingRequestId);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestId = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // For managed dialogs, onCreateDialog runs once per id until removeDialog discards the
        // instance, and onPrepareDialog runs before every showing.
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both closing paths clear showingTrackInfo, so recreating the
                            // activity doesn't reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            case METADATA_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the loader and discards the dialog. With no loader
                        // running, the dialog just closes as cancelled.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingInfoItem = null;

                            removeDialog(METADATA_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Only the info loader and the references are dropped here, because onStop already unbound
        // the services and unregistered the receivers.
        super.onDestroy();
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }

        pendingInfoItem = null;

        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and player state are stored on each pause, so refreshPlaylistView
        // can return to the same row.
        savePlaylistState();

        retainingInstance = false;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // The dialog is filled only while showingTrackInfo is set. An empty title shows the
            // track_has_no_title string.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }

                    // The artist, album, year, stream and description sections follow one rule:
                    // with a non-empty string the heading, divider and text become visible, and
                    // otherwise all three are hidden.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistDivider != null)
                            artistDivider.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistDivider != null)
                            artistDivider.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumDivider != null)
                            albumDivider.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumDivider != null)
                            albumDivider.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearDivider != null)
                            yearDivider.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearDivider != null)
                            yearDivider.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastDivider != null)
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastDivider != null)
                            shoutcastDivider.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionDivider != null)
                            descriptionDivider.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the scroll view lays out the
                            // new text. Scrolling immediately would be limited by the height of
                            // the old content.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionDivider != null)
                            descriptionDivider.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == METADATA_DIALOG) {
            final AudioItem audioItem = pendingInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // A live item's info is fetched only when isNewInfoUrl reports its URL as
                    // new. Otherwise the info dialog opens with empty info.
                    boolean hasDifferentContent = isNewInfoUrl(audioItem.url);
                    if (hasDifferentContent) {
                        pendingInfoItem = audioItem;
                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onResult(AudioItemInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                        };
                        // The loader's callback hands its result to showTrackInfo, which removes
                        // this progress dialog and opens the info dialog.
                        TrackInfoLoader loader = new TrackInfoLoader(callback);
                        infoLoadTask = loader;
                        loader.execute(audioItem.url);
                    } else {
                        showTrackInfo(audioItem, AudioItemInfo.empty());
                    }
                } else {
                    pendingInfoItem = audioItem;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onResult(AudioItemInfo info) {
                            showTrackInfo(audioItem, info);
                        }
                    };
                    // Asset tracks are opened from the app's assets, under the playlist folder
                    // when one is set: folder "music" and url "a.mp3" open "music/a.mp3". If
                    // opening fails, the info dialog opens with empty info.
                    if (audioItem.isAsset()) {
                        AssetTrackInfoLoader loader = new AssetTrackInfoLoader(callback);
                        infoLoadTask = loader;
                        AssetFileDescriptor afd = null;
                        try {
                            String url = audioItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                url = folder + '/' + url;
                            afd = getAssets().openFd(url);
                            loader.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            // The progress dialog has to be removed from a posted runnable
                            infoLoadTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, AudioItemInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is looked up by its URL.
                        UrlTrackInfoLoader loader = new UrlTrackInfoLoader(callback);
                        infoLoadTask = loader;
                        loader.execute(audioItem.url);
                    }
                }
            } else {
                // The progress dialog has to be removed from a posted runnable
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(METADATA_DIALOG);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Storage permission results for the three sound types. A grant sets the held track with
        // the type given by the request code, and any outcome clears the held request afterwards.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                // An empty result array, as when the request is interrupted, counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRequestId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked again. An EXPANDED status triggers a new expand,
        // and a SAVED status a reload with the one-day max age; other statuses leave the playlist
        // as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio264260_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The scroll offset is read from the live dialog only while the dialog is showing.
        // Otherwise no offset is saved, and onCreate restores 0.
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when it is set, so otherwise onCreate reads null.
        if (pendingInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        savedInstanceState.putString("LastBad7Html", lastFailedInfoUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // The playback mode preference is read again on each start.
        playerMode = PodcastPreferences.getPlaybackMode(this);

        // Binding sends a START intent with player type 0, and BIND_AUTO_CREATE creates the
        // service if needed. The flag blocks a second bind while the first is still pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev706481.app746394.audio.action.START",
                null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev706481.app746394.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, which keeps the two
        // calls balanced.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Player broadcasts cover state, now-playing text, position, track change and errors.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev706481.app746394.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev706481.app746394.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev706481.app746394.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev706481.app746394.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev706481.app746394.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
    
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter2 =
                    new IntentFilter("com.mivorio.dev706481.app746394.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.mivorio.dev706481.app746394.SetRingtoneService.ERROR");
            filter2.addCategory(Intent.CATEGORY_DEFAULT);
    
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter2);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter3 =
                    new IntentFilter("com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.broadcast.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
    
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter3);
        }

        // If the player isn't bound yet, this disables the seek bar; onServiceConnected fills it
        // in later.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio264260_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // An outstanding cache sync is cancelled so it doesn't go on using services that are about
        // to be unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service is unbound once a bind was requested, completed or not. Both flags are
        // reset, so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        // onServiceConnected starts the blinking again after the next start's bind.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
            
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again. A null trackTitleView also
        // makes the next updateSeekBar refill the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh item and clears any pending animation request.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        // -1 means no toolbar colour and leaves the bar's background as it is. The title colour
        // goes on to applyThemeColors in either case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlBar = findViewById(R.id.music_controls);
            if (controlBar != null)
                controlBar.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * onCreate calls this with -1, and it is called again whenever the toolbar swatch is ready, so
     * later calls repaint views that are already tinted. Both colours are resolved before any view
     * is tinted.
     */
    private void applyThemeColors(int titleColor) {
        // -1 means no title color was supplied, so the active colour comes from the toolbar theme when
        // one resolves. If none resolves, the previous active colour stays.
        if (titleColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else
            activeColor = titleColor;

        // Shuffle and repeat indicators use iconColor when inactive. Playback controls and times
        // use the active colour.
        iconColor = activeColor;
        // iconColor starts as activeColor and becomes the theme's accent colour when the toolbar
        // theme resolves, with activeColor passed as the second argument to getAccentColor. A
        // themeId of 0 means the attribute didn't resolve.
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), activeColor);

        // These locals shadow the playButton and pauseButton fields and leave the fields
        // untouched.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView track_title = findViewById(R.id.track_title);
        if (track_title != null)
            track_title.setTextColor(activeColor);
        TextView time_current = findViewById(R.id.time_current);
        if (time_current != null)
            time_current.setTextColor(activeColor);

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView time_total = findViewById(R.id.time_total);
        if (time_total != null)
            time_total.setTextColor(activeColor);
    }

    
    //
    // Event handlers
    //
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                
                // Play hands the playlist to the service and starts its current index, or index 0
                // when there is no playlist. Without a bound service the tap does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev706481.app746394.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev706481.app746394.extra.PLAYER_TYPE", 0);
                    startService(playIntent);


                    String eventName = getAnalyticsEventName();
                    String paramName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go through service
                // actions. Otherwise only the playlist's current index moves and the list is
                // redrawn, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                    } else {
                        Toast.makeText(Audio264260.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Audio264260.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL goes to SHUFFLE and any other mode goes back to
                // SEQUENTIAL, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    String mode = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, mode);
                } else {
                    String mode = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, mode);
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap moves repeat from OFF to ONE_TRACK, from ONE_TRACK to ALL_TRACKS and
                // from ALL_TRACKS back to OFF, with a toast naming the new mode.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                String mode;
                switch (repeatMode) {
                    case OFF:
                        mode = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, mode);
                        break;
                    case ONE_TRACK:
                        mode = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, mode);
                        break;
                    case ALL_TRACKS:
                        mode = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, mode);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    //
    // Broadcast receivers
    //
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev706481.app746394.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev706481.app746394.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playlist manager broadcasts. A loaded or expanded playlist replaces the activity's
     * one, a playlist that couldn't be loaded triggers an expand, and an expand error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the playlist is replaced: it is true when the service
                // holds an equivalent playlist or none at all. Only then is the new playlist
                // handed to the service below; a service on another playlist keeps that one.
                boolean isPlayingSomething = audioService != null &&
                        ((audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist)) ||
                                audioService.getPlaylist() == null);

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                // The playlist comes through the manager's static current playlist, not through
                // the intent.
                Playlist loadedPlaylist = Audio264260_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The saved modes override whatever modes the stored playlist held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    bindPlaylistFrom(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());
                    // After a load, the playlist is saved back with the preference modes applied.
                    savePlaylist();
                    
                    if (isPlayingSomething) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    
                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the playlist is expanded from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingSomething = audioService != null &&
                        ((audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist)) ||
                                audioService.getPlaylist() == null);

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist loadedPlaylist = Audio264260_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    bindPlaylistFrom(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    if (isPlayingSomething) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The refresh animation stops after every expand broadcast, whether or not a
                // playlist came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra carries a PlaylistStatus name; only ERROR_EXPANDING has any
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Reacts to player broadcasts only while isPlayingThisPlaylist holds; otherwise each broadcast
     * is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev706481.app746394.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString =
                        intent.getStringExtra("com.mivorio.dev706481.app746394.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev706481.app746394.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the pause button and resets the position to 0:00.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            // Preparing, Playing and Stopped stop the blink and set the time view
                            // visible, because the blink may have stopped in its invisible phase.
                            if (blinkHelper != null) {
                                if (timeCurrentView != null) {
                                    blinkHelper.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null) {
                                if (timeCurrentView != null) {
                                    blinkHelper.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        // Paused shows the play button and starts the current time blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        // Stopped finds the seek bar again if needed and resets it. It clears the
                        // title unless the status text is unset or already reads no_track.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                if (timeCurrentView != null) {
                                    blinkHelper.stop();
                                    timeCurrentView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state broadcast redraws all rows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev706481.app746394.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra, which defaults to 0, moves the seek bar and the time
                    // text. Nothing happens while the seekBar field is null.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev706481.app746394.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev706481.app746394.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. A non-empty text is blanked while the service
                    // is stopped, unless the title already reads no_track. Example: stopped, with
                    // title "Song" and new text "Song 2", the title becomes empty.
                    String text = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev706481.app746394.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev706481.app746394.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without one changes
                    // nothing.
                    String message = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    //
    // Animation
    //
    private final Handler handler = new Handler();
    
    /**
     * Expands the refresh item's action view. If the menu isn't built yet, the request is kept in
     * refreshAnimating for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else
            refreshAnimating = true;
    }
    
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    //
    // Seek bar
    //
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Polls the service position once a second. A position of -1 is passed to the
                    // seek bar as it is, but the time text shows 0:00.
                    int serviceSeekPosition = audioService.getPosition();
                    if (serviceSeekPosition != -1) {
                        seekBar.setProgress(serviceSeekPosition);
                        setCurrentTimeText(TimeFormatter.format(serviceSeekPosition));
                    } else {
                        seekBar.setProgress(serviceSeekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself only while the service plays, so pausing or stopping ends the
                    // loop until updateSeekBar starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    //
    // Repeat blink
    //
    private RepeatingTimer blinkHelper = new RepeatingTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until setCurrentTimeText has looked up the view. Each tick applies
            // blinkOn and then flips it, so visible and invisible alternate.
            if (timeCurrentView != null) {
                if (blinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    //
    // Private methods
    //
    private void setTrackTitle(String title) {
        
        // Save last status text even if it couldn't be shown yet
        statusText = title;
        
        // The view is looked up lazily, and again after onStop has cleared it.
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode = null;
        // Reads REPEAT_MODE with OFF as the default. Because getString returns that default, the
        // playlist and service fallbacks run only when no preferences object is returned.
        SharedPreferences prefs = getSharedPreferences(APP_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode shuffleMode = null;
        // Same pattern for shuffle, stored under PLAYLIST_MODE with SEQUENTIAL as the default.
        SharedPreferences prefs = getSharedPreferences(APP_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    
    /**
     * Holds the request, explains why write-settings access is needed and, on OK, opens the system
     * write-settings page for this package; onActivityResult continues from there. Cancel, or
     * dismissing the dialog, clears the held request.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int index) {
        pendingRequestType = requestCode;
        pendingRequestId = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case android.content.DialogInterface.BUTTON_POSITIVE:
                            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI points the settings screen at this app's own toggle.
                            writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev706481.app746394"));
                            startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingRequestId = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestId = -1;
                }
            }
        );
    }

    /**
     * If storage writes are already allowed, the sound is set at once and the request cleared.
     * Otherwise Android's rationale check decides whether an explanation dialog comes first, and
     * the answer arrives in onRequestPermissionsResult under the same request code.
     */
    private void requestStoragePermissionThenSet(final int requestCode, final int index) {
        pendingRequestType = requestCode;
        pendingRequestId = index;

        if (!canWriteFiles()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case android.content.DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestType still holds requestCode at this point, so
                                    // the result is matched to the right sound type.
                                    ActivityCompat.requestPermissions(Audio264260.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestId = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingRequestId = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestId = -1;
        }
    }

    private boolean canWriteFiles() {
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED;
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument. The back key
     * or a tap outside the dialog reaches cancelListener.
     */
    private void showPermissionDialog(String requestReason,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(requestReason)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    private boolean hasTelephony() {
        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as PHONE_TYPE_CDMA and gives true; only
        // PHONE_TYPE_NONE gives false.
        int phoneType = telephonyManager == null ? TelephonyManager.PHONE_TYPE_CDMA : telephonyManager.getPhoneType();
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_NONE:
                result = false;
                break;
            default:
                result = true;
                break;
        }
        return result;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23, write-settings isn't a runtime permission, so it counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    private String getSoundTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types are accepted; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Builds the share text: the title, then artist, album and year in brackets where present,
     * then the URL for streams. Title "Song", artist "Band" and year "1999" give "Song (Band,
     * 1999)", wrapped in the listening_to string; with nothing to tell the text is empty.
     */
    private String buildListeningToText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;
            // Without a title, the URL alone is used, with no brackets and no second URL: an empty
            // title with url u gives listening_to(u).
            if (trackTitle == null || trackTitle.length() <= 0) {
                if (item.url != null && item.url.length() > 0)
                    trackTitle = item.url;
                else
                    trackTitle = "";
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeYear = year != null && year.length() > 0;
    
                // Brackets appear only if something fills them: album and year without an artist
                // give "Song (Album, 1999)", and a year alone gives "Song (1999)".
                if (includeArtist || includeAlbum || includeYear) {
                    trackTitle += " (";
                    if (includeArtist) {
                        trackTitle += artist;
                        if (includeAlbum)
                            trackTitle += ", " + album;
                        if (includeYear)
                            trackTitle += ", " + year;
                    } else if (includeAlbum) {
                        trackTitle += album;
                        if (includeYear)
                            trackTitle += ", " + year;
                    } else {
                        if (includeYear)
                            trackTitle += year;
                    }
                    trackTitle += ')';
                }
                
                // Remote items get their URL appended after a space.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.url;
                }
            }
        }
        
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    private boolean cachedFileExists(String url) {
        // No cache service, or a null or empty URL, counts as not cached. Otherwise the cache
        // service maps the URL to a path whose file must exist.
        return cacheService != null && url != null && url.length() > 0 &&
                new File(cacheService.getPath(url)).exists();
    }
    
    //
    // Playback
    //
    private void playTrack(int trackIndex) {

        // The playlist's current index moves before the item lookup, so the selection changes even
        // when no item is found.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem item = null;

        // The item is read through the adapter. With no adapter or a null item, nothing is sent to
        // the service.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(trackIndex);
        }

        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                Intent playIntent = 
                    new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                playIntent.putExtra("com.mivorio.dev706481.app746394.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                // Dropping the title view makes the next updateSeekBar refill the title from the
                // service.
                trackTitleView = null;

                // Before a connection exists, the play intent is also used as the bind intent, and
                // the connection callback refreshes the seek bar. When already bound, the seek bar
                // is refreshed at once.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
                } else
                    updateSeekBar();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when there are both a service and a playlist and isSameAs accepts the
        // service's playlist.
        return audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Receiver for SetRingtoneService's RINGTONE_SET and ERROR broadcasts, registered in onStart
     * and cleared in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {

        // The checks run in order: external storage mounted, a playlist present, a valid index
        // with an item, an item that isn't live, and a phone radio for ringtones. Each failure
        // shows its own toast. On success, SetRingtoneService receives the item, the playlist
        // folder and the RingtoneManager type.
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {

            if (playlist != null) {
            
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
    
                if (audioItem != null) {
                    if (!audioItem.source.isLive()) {
                        // Notification and alarm sounds don't need telephony; only TYPE_RINGTONE
                        // does.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
    
                            Intent ringtoneIntent = new Intent(Audio264260.this,
                                    SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev706481.app746394.SetRingtoneService.AUDIO_ITEM", audioItem);
                            ringtoneIntent.putExtra("com.mivorio.dev706481.app746394.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    
                            ringtoneIntent.putExtra("com.mivorio.dev706481.app746394.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    
                            Audio264260.this.startService(ringtoneIntent);
                        } else {
                            Toast.makeText(Audio264260.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio264260.this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio264260.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio264260.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            Toast.makeText(Audio264260.this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }

    }

    private boolean isNewInfoUrl(String url) {
        // Null is never new. With lastFailedInfoUrl set to "a", "a" gives false and "b" gives
        // true; with nothing recorded, any non-null URL is new.
        return url != null && !url.equals(lastFailedInfoUrl);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored. The toast is created once with empty text and
        // updated on each call.
        if (message != null && message.length() > 0) {
            if (messageToast == null)
                messageToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (messageToast != null) {
                messageToast.setText(message);
                messageToast.show();
            }
        }
    }

    /**
     * Clears the pending lookup at once, then on the handler removes the progress dialog, fills
     * the info fields and shows the info dialog. Posting keeps these dialog calls on the thread
     * that created the handler, which is the thread the activity was constructed on.
     */
    void showTrackInfo(final AudioItem item, final AudioItemInfo info) {

        pendingInfoItem = null;
        infoLoadTask = null;

        if (handler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    removeDialog(METADATA_DIALOG);

                    if (info != null && info != AudioItemInfo.empty()) {
                        String delim = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            // With info, the song title follows a blank line: title "Radio X" and
                            // song "Tune" give "Radio X", two line separators, then "Tune".
                            trackInfoTitle = item.title + delim + delim + info.getSongTitle();
                        } else
                            trackInfoTitle = item.title;
                        // Any non-zero online value counts as online. The listener counts, peak,
                        // maximum and bitrate follow, one per line.
                        String status = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

                        trackInfoShoutcast = status + delim +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + delim +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + delim +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + delim +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // This path fills in no tag data, so artist, album and year are blanked, which
                    // hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // A stream that gave no info is not asked again.
                    if ((info == null || info == AudioItemInfo.empty()) && item.source.isLive() && isNewInfoUrl(item.url))
                        lastFailedInfoUrl = item.url;
                }
            };

            handler.post(runnable);
        }
    }

    //
    // Hooks of the track-info helpers (FallbackTrackInfoTask, TrackInfoLoadedCallback)
    //
    /** Ends the lookup: its task is dropped. */
    void endTrackInfoLookup() {
        infoLoadTask = null;
    }

    /** The looked-up fields are shown from the top when the info dialog is prepared. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Clears the item that waited for its track info. */
    void clearPendingTrackInfoItem() {
        pendingInfoItem = null;
    }

    /**
     * Completion path for tag lookups. Unlike showTrackInfo, it runs on the caller's thread
     * without posting, fills artist, album and year from the TrackInfo, and leaves the stream
     * section empty.
     */
    final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Audio264260 owner;
        final AudioItem item;

        TrackInfoLoadedCallback(Audio264260 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Removes the progress dialog before showing the info dialog with this item's details.
            owner.removeDialog(METADATA_DIALOG);
            owner.endTrackInfoLookup();
            owner.trackInfoTitle = item.title;
            // A null TrackInfo blanks the three tag fields so values from an earlier track don't
            // show.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.resetTrackInfoScroll();
            owner.showingTrackInfo = true;
            owner.clearPendingTrackInfoItem();
            owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    private void refreshPlaylistView() {
        // Creates the adapter on first use and afterwards only swaps the playlist in, then scrolls
        // to the row that savePlaylistState stored, or to 0 if none was stored.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio264260));
            else {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // A pending refresh starts track 0 only if the service is stopped, or is paused on
            // another playlist; the flag is cleared either way.
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistPlaying = playlist.isSameAs(servicePlaylist);

                boolean forceRefresh = audioService.isStopped() ||
                        (audioService.isPaused() && !playlistPlaying);
                if (forceRefresh) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes to both the activity's and the service's playlists, and SHUFFLE reshuffles
        // each. The service's copy isn't reshuffled when hasSameOrder reports that it already
        // matches the activity's order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && !(playlist != null ? servicePlaylist.hasSameOrder(playlist) : false))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        // The mode is stored under PLAYLIST_MODE, and commit writes the file synchronously.
        SharedPreferences prefs = getSharedPreferences(APP_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat reaches the service through setRepeatMode and the playlist through its field, and
        // is then stored under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(APP_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorShuffle =
                findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (mode) {
                // SEQUENTIAL and unexpected modes restore the shuffle icon with iconColor.
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE only changes the tint to the active colour and keeps the current
                    // icon.
                    indicatorShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicatorRepeat =
                findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (mode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK switches to the repeat-one icon. The active modes use the active tint,
                // and OFF uses iconColor.
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only while the service plays this playlist, so playback of another
        // playlist shows the play button here. Exactly one of play and pause is visible.
        if (isPlaying && isPlayingThisPlaylist())
            isPlaying = true;
        else
            isPlaying = false;
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void loadPlaylistIfStale(long maxAgeMilliSecs) {
        // Asks the playlist manager to load PLAYLIST_FILENAME if it is no older than
        // maxAgeMilliSecs. The receiver adopts the playlist on PLAYLIST_LOADED and expands on
        // PLAYLIST_NOT_LOADED.
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.action.LOAD",
                null, this, Audio264260_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadPlaylistIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadPlaylistIntent);
    }

    // Hands the given playlist to the audio service, keeping the track it is playing selected
    private void bindPlaylistFrom(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. A service with no playlist simply
        // gets the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetShuffleSeed();
                // If the service holds the activity's own playlist object, the new playlist keeps
                // its own index. Otherwise the service must hold an equivalent playlist or nothing
                // is handed over. Its index is reused while it still names the playing item; if
                // not, that item is searched for in the new list by identity, then by URL.
                // Example: service index 3 names another item and the playing item sits at 5 in
                // the new list, so the new list's index becomes 5.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        } else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist takes the service's playback state, which savePlaylistState
                // later stores as playerState.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void expandPlaylist() {
        // Builds a playlist from an expander without tracks, unlike onCreate's, and sets it as the
        // manager's current playlist. The EXPAND intent then carries the four resource array ids
        // and asks for a save to PLAYLIST_FILENAME, and the result arrives as PLAYLIST_EXPANDED.
        Intent expandIntent = new Intent("com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio264260_PlaylistManager.class);
        Playlist expandedPlaylist = null;
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio264260.this);
        expander.id = "Audio264260/playlist_746394_706481_264260";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.activityClassName = this.getClass().getName();
        expandedPlaylist = expander.build();

        Audio264260_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        expandIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio264260_track_files);
        expandIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio264260_track_titles);
        expandIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio264260_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio264260_track_types);

        expandIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.SAVE_AFTER_EXPANDING",true);

        startService(expandIntent);

        // The animation runs until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status, or until onStop.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev706481.app746394.Audio264260.PlaylistManager.action.SAVE", null,
                this, Audio264260_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The manager reads the playlist from its static current playlist, so the playlist is set
        // there before the SAVE intent goes out.
        Audio264260_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void savePlaylistState() {
        // Stores, in this activity's private preferences, the first fully visible row (0 when no
        // row is fully visible) and, when there is a playlist, its state name and current index.
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateSeekBar() {

        // The seek bar is found again on each call, because onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The maximum is the service's duration. The position and total-time texts
                    // also come from the service, and -1 is shown as 0:00.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int serviceSeekPosition = audioService.getPosition();
                    if (serviceSeekPosition != -1) {
                        seekBar.setProgress(serviceSeekPosition);
                        setCurrentTimeText(TimeFormatter.format(serviceSeekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Only a playing service starts the once-a-second poll in progressUpdater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call, and only user drags matter. With a
                // service, the time text follows the drag, and the service seeks only while it
                // plays this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play and pause buttons follow the service's playing state.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }
}
