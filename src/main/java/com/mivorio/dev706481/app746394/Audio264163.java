/*
 * Lists a fixed set of audio tracks in a RecyclerView and controls their playback through a bound
 * audio service. A bound cache service handles downloads, and a separate playlist manager service
 * loads, saves and expands the stored playlist. On create the playlist is either built at once
 * from resource arrays or requested from the manager, whose broadcasts later install it, hand it
 * to the audio service and refresh the adapter. Button clicks and menu picks become intents
 * started on the audio or cache service, and broadcasts from the audio service update the title,
 * seek bar, play and pause buttons and a blinking time label. Shuffle and repeat modes live in
 * shared preferences and are copied into both the local playlist and the service's playlist, while
 * the ringtone actions pass a write-settings check and a storage permission request before a
 * ringtone service starts.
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
 * Serves as the click listener for its own control buttons and as the adapter's row selection and
 * row context-menu listener; refreshAdapter passes this activity to TrackListAdapter for those
 * roles.
 */
public class Audio264163 extends MivorioActivity
    implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackContextMenuListener
{
    /**
     * The same file name goes into every load, save and expand request sent to the playlist
     * manager, so all three work on one stored copy of the playlist.
     */
    private static final String DEFAULT_PLAYLIST_FILENAME = "Audio264163_playlist.json";
    /**
     * These three codes are used twice: as context menu group ids in onCreateTrackContextMenu and
     * onContextItemSelected, and as permission request codes in onRequestPermissionsResult. They
     * must stay different from the other group ids below, which are 4, 6 and 11 to 19.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    /**
     * Passed to startActivityForResult for the system write-settings screen and matched again in
     * onActivityResult to resume the stored ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Named preferences file that holds the shuffle and repeat modes as enum names; the list
     * position and player state go instead to the activity's own getPreferences store.
     */
    private static final String PREFS_NAME = "com.mivorio.dev706481.app746394.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Storage id given to every playlist builder in this class, both the direct one in onCreate
     * and the one handed to the manager in expandPlaylist.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audio264163/playlist_746394_706481_264163";
    /**
     * Keys written by saveListState into the activity preferences and read back by refreshAdapter,
     * so they outlast the process, unlike the bundle keys below.
     */
    private static final String SAVED_STATE_LIST_INDEX = "listIndex";
    private static final String SAVED_STATE_PLAYER_STATE = "playerState";
    private static final String SAVED_STATE_CURRENT_TRACK = "currentTrack";
    /**
     * The keys from here down to the status text are bundle entries written in onSaveInstanceState
     * and read back in onCreate after the activity is recreated.
     */
    private static final String SAVED_STATE_SHOWING_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Carries lastFailedInfoUrl across recreation, so a live stream that already returned no info
     * is not fetched again after a rotation.
     */
    private static final String SAVED_STATE_NEWLY_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_REFRESH = "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
    /**
     * Ids for the showDialog mechanism; onCreateDialog builds each dialog once and onPrepareDialog
     * fills it on every show.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    /**
     * Submenu item ids that onPrepareOptionsMenu checks to mark the current shuffle and repeat
     * modes.
     */
    private static final int SHUFFLE_MODE_OFF_ID = R.id.shuffle_mode_off;
    private static final int SHUFFLE_MODE_ON_ID = R.id.shuffle_mode_on;
    private static final int REPEAT_MODE_OFF_ID = R.id.repeat_mode_off;
    private static final int REPEAT_MODE_ALL_ID = R.id.repeat_mode_all;
    private static final int REPEAT_MODE_SINGLE_ID = R.id.repeat_mode_single;
    /**
     * Context menu group ids; onContextItemSelected switches on the group id and treats the item
     * id as the playlist index of the chosen row.
     */
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int PLAY_TRACK_GROUP_ID = 14;
    private static final int STOP_TRACK_GROUP_ID = 15;
    private static final int PAUSE_TRACK_GROUP_ID = 16;
    private static final int CLEAR_TRACK_GROUP_ID = 17;
    private static final int RESTART_TRACK_GROUP_ID = 18;
    private static final int CACHE_PLAY_GROUP_ID = 11;
    private static final int CACHE_DOWNLOAD_GROUP_ID = 12;
    private static final int CACHE_STOP_GROUP_ID = 13;
    private static final int CACHE_DELETE_GROUP_ID = 19;

    /**
     * The list shown in the adapter. It is replaced wholesale when the manager broadcasts a loaded
     * or expanded list, and in onServiceConnected by the service's own instance when both are the
     * same logical playlist.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    private String currentTitle;
    private SeekBar seekBar;
    /**
     * Each receiver is created and registered in onStart only when null, then unregistered and set
     * back to null in onStop, so one start never registers it twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set from the binder in onServiceConnected and set to null in onDestroy; most callers check
     * it for null before use.
     */
    private AudioService audioService;
    /**
     * serviceBinding is raised just before bindService and serviceBound once the connection
     * arrives. onStop unbinds when either is set, and onStart binds only when both are clear.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore pendingCacheTask;
    /**
     * These flags decide which entries the row context menu offers, and onContextItemSelected
     * checks them again when an entry is picked.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean shareOptionEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Flipped by blinkTimer on each tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * Started when playback is paused and stopped on play, stop, preparing and in onStop; in the
     * state handlers each stop is paired with making the time label visible again.
     */
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * playlistExpandable marks a list the manager must load or expand; startProgressPending
     * records a refresh animation asked for before the menu exists; needRefreshAction keeps the
     * refresh item in the menu; autoPlayPending asks refreshAdapter or onServiceConnected to start
     * the first track.
     */
    private boolean playlistExpandable;
    private boolean startProgressPending;
    private boolean needRefreshAction;
    private boolean autoPlayPending;

    /**
     * Null until the menu is built, or when the refresh item was removed; startRefreshAnimation
     * then only sets startProgressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Text and scroll offset for the track info dialog, filled by showTrackInfo, read in
     * onPrepareDialog and saved in the bundle so the dialog reopens with the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog; onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Last live stream URL whose lookup returned no info; isNewInfoUrl refuses it, so that stream
     * is then shown with empty info instead of being fetched again.
     */
    volatile String lastFailedInfoUrl;
    /**
     * Item whose info is being looked up. It is parcelled into the bundle, so after recreation the
     * restored wait dialog's onPrepareDialog starts the lookup again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task; the wait dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered in onPause.
     */
    private boolean retainingInstance;

    /**
     * -1 means not yet resolved; onCreate resolves it once, and both share paths use it for their
     * fallback text.
     */
    int appNameId = -1;
    /**
     * A ringtone request waiting on a permission: the request code and the playlist index, both -1
     * when nothing waits. They are set before asking and cleared on refusal, on cancel or after
     * onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Re-read from podcast preferences in each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both start equal and are replaced by applyThemeColors; activeColor tints the controls and
     * labels, inactiveColor the shuffle and repeat indicators while those modes are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Rotation of the default display when onCreate ran, -1 until then.
     */
    private int displayRotation = -1;

    private static boolean firstRun = true;

    public Audio264163()
    {
    }

    /**
     * Negative indexes, such as a row with no adapter position, are ignored.
     */
    @Override
    public void onTrackSelected(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // The item id carries the playlist index and the group id the action, which
        // onContextItemSelected decodes. With a null item the header falls back to a generic title
        // and no track info entry is offered, but the other entries still are.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(TRACK_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
                } else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                // The ringtone entry also needs telephony; notification, alarm and share depend
                // only on their flags.
                if (ringtoneMenuEnabled && hasPhone())
                    menu.add(REQUEST_CODE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                if (notificationMenuEnabled)
                    menu.add(REQUEST_CODE_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                if (alarmMenuEnabled)
                    menu.add(REQUEST_CODE_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                if (shareMenuEnabled)
                    menu.add(SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no swatch color, so the control bar keeps its background; the text color is
        // applied either way, and -1 there makes applyThemeColors fall back to the toolbar theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system write-settings screen. If the permission is now granted and a
        // ringtone request was stored by requestWriteSettingsPermission, it continues to the
        // storage permission step; otherwise the stored request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Hands the local playlist to the service before starting it, so play acts on the list
            // shown here. The start index is the playlist's current index, or 0 with no playlist,
            // and retryCount is reset on every manual start.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev706481.app746394.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev706481.app746394.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this logical playlist the step goes through the service;
                // otherwise only the local cursor moves and the rows are redrawn, with no
                // playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Flips between the two shuffle modes and toasts the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving the mode and
                // toasting each change.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        int id = item.getItemId();
        // Item id -1 goes to the superclass, as does any unknown group; every group listed below
        // returns true.
        if (id != -1) {
            handled = true;
            int groupId = item.getGroupId();
            switch (groupId) {
                case REQUEST_CODE_RINGTONE:
                    // Where settings can already be written this goes straight to the storage
                    // permission step; otherwise the write-settings screen is offered first and
                    // the request resumes in onActivityResult. The notification and alarm entries
                    // below use the same flow.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_CODE_RINGTONE, id);
                        else
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, id);
                    }
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_CODE_NOTIFICATION, id);
                        else
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, id);
                    }
                    break;
                case REQUEST_CODE_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(REQUEST_CODE_ALARM, id);
                        else
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM, id);
                    }
                    break;
                case SHARE_GROUP_ID:
                    if (shareMenuEnabled) {
                        // An empty result from buildNowPlayingText, for an item with neither title
                        // nor URL, is replaced by the listening_to string with the app name.
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                String text = buildNowPlayingText(selectedItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppName.getText(this, appNameId));
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                case TRACK_INFO_GROUP_ID:
                    // Only records the item and opens the wait dialog; onPrepareDialog for that
                    // dialog starts the actual lookup.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            selectedItem.source.isLive();
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CACHE_PLAY_GROUP_ID:
                    // Only downloadable items that are not live streams are cached. With the cache
                    // service bound the download is called directly; otherwise a DOWNLOAD intent
                    // starts the service with the same URL. The last argument and the AUTOPLAY
                    // extra are true here and false in the download-only entry below.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                            if (cacheService != null)
                                cacheService.download(selectedItem.url, false, true);
                            else {
                                intent = new Intent("com.mivorio.dev706481.app746394.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev706481.app746394.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.mivorio.dev706481.app746394.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CACHE_DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                            if (cacheService != null)
                                cacheService.download(selectedItem.url, false, false);
                            else {
                                intent = new Intent("com.mivorio.dev706481.app746394.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev706481.app746394.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.mivorio.dev706481.app746394.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CACHE_STOP_GROUP_ID:
                    // Needs a bound cache service; cancelling has no intent path.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null)
                            cacheService.cancelDownload(selectedItem.url);
                    }
                    break;
                case PLAY_TRACK_GROUP_ID:
                    playTrackAt(id);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case STOP_TRACK_GROUP_ID:
                    playTrackAt(id);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_TRACK_GROUP_ID:
                    // Acts only when the service holds this logical playlist and the row is its
                    // current track; auto-resume is turned off so the pause holds.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case CLEAR_TRACK_GROUP_ID:
                    // Same guard as the pause entry, but sends the service's stop action.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case RESTART_TRACK_GROUP_ID:
                    // For the service's current track both the player position and the saved cache
                    // progress go back to 0; for any other row only the cache progress is reset,
                    // which needs the cache service. The rows are redrawn only when something was
                    // reset.
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUrl(id), 0);
                            refresh = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(id), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case CACHE_DELETE_GROUP_ID:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            // Deletes the cached copy directly when the cache service is bound,
                            // else through a DELETE intent carrying the URL.
                            if (cacheService != null)
                                cacheService.deleteItem(selectedItem.url);
                            else {
                                intent = new Intent("com.mivorio.dev706481.app746394.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev706481.app746394.extra.FROM_URI", selectedItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
            return super.onContextItemSelected(item);
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio264163_activity_title);

        // The control bar is inflated from its stub before the button lookups below; if inflation
        // yields no view the stub is hidden.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        // The fields are checked for null first so views already found are kept;
        // updatePlayPauseButtons uses the same lazy lookup.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain this RecyclerView; it is used without a null check here and in
        // later handlers.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppName.getResId(this);

        // hasState becomes true when a track info dialog was open or a lookup was pending before
        // recreation.
        boolean hasState = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_INFO);
            lastFailedInfoUrl = savedInstanceState.getString(SAVED_STATE_NEWLY_BAD_7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            hasState = showingTrackInfo || pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
            currentTitle = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            // Restores the status line shown before recreation.
            if (currentTitle != null)
                setTrackTitle(currentTitle);
            startProgressPending = savedInstanceState.getBoolean(SAVED_STATE_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, its broadcast will deliver the list,
        // so nothing new is started here.
        if (!Audio264163_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio264163_track_types,
                    R.array.Audio264163_track_files);
            // The saved copy is loaded asynchronously; a PLAYLIST_LOADED reply installs it, and
            // PLAYLIST_NOT_LOADED makes the receiver expand the list from the resource arrays
            // instead.
            if (playlistExpandable) {
                // See if there's a saved playlist
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to one day old. When a track info
                // dialog is open or pending, 0 is passed as the
                // maximum age instead.
                loadPlaylist(!showingTrackInfo && !hasState ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A list that is not expandable is built synchronously from the four resource
                // arrays, with the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_STORAGE_KEY;
                Playlist.PlaylistExpander trackBuilder = builder.withTracks(this, R.array.Audio264163_track_files,
                        R.array.Audio264163_track_titles, R.array.Audio264163_track_descriptions,
                        R.array.Audio264163_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // On a fresh launch the flags are recomputed; after recreation the bundle values read
            // above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio264163_track_types,
                        R.array.Audio264163_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the menu is not built yet this only sets startProgressPending, and
            // onCreateOptionsMenu starts the animation later.
            if (Audio264163_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 selects the toolbar theme's primary text color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            // Built once per id; onPrepareDialog fills in the fields on each show.
            case DIALOG_ID_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so onSaveInstanceState stops
                                // reporting an open dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_ID_GETTING_TRACK_INFO: {
                // Indeterminate wait dialog shown while a lookup runs.
                dialog = new ProgressDialog(this);
                ProgressDialog pd = (ProgressDialog)dialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait dialog cancels the lookup and removes the dialog, so
                        // the next showDialog builds it afresh. With no task set the dialog simply
                        // closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar; when disabled it is removed from the inflated menu.
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item stays only for lists the manager can expand; a refresh animation asked
        // for before this point starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass overload that also takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running lookup, clears its pending item and drops the service reference; the
        // service itself was unbound in onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // Repeat choices need a playlist and otherwise fall through to the superclass; shuffle
        // choices are applied and saved even with no playlist.
        if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.share) {
            // The share text prefers the service's now-playing text, skipping the no_track
            // placeholder, and appends the URL of a remote current item. Without a service track
            // it is built from the playlist's current item, and an empty result becomes the
            // listening_to string with the app name.
            String nowPlayingText = "";
            // Example: now-playing text "Song" and a remote current item with URL "u" give
            // listening_to("Song") followed by " u".
            if (audioService != null && audioService.hasTrack()) {
                String track = audioService.getNowPlayingText();
                if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track)))
                    nowPlayingText = getString(R.string.listening_to, track);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += currentItem.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                nowPlayingText = buildNowPlayingText(audioItem);
            }
            if (nowPlayingText.length() == 0)
                nowPlayingText = getString(R.string.listening_to, AppName.getText(this, appNameId));
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            handled = true;
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.refresh) {
            // The scroll position is saved before the list is replaced, so refreshAdapter can
            // restore it.
            saveListState();
            expandPlaylist();
            getAudioEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        // True for handled items; anything else, including repeat choices with no playlist, goes
        // to the superclass.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the visible list position in preferences on every pause.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        View v;
        if (id == DIALOG_ID_TRACK_INFO) {
            // The title always shows, using track_has_no_title when empty. Each block below shows
            // its heading, divider line and text only when its value is non-empty and hides all
            // three otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        tv.setText(trackInfoTitle);
                    else
                        tv.setText(getString(R.string.track_has_no_title));
                }

                v = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, which runs on
                        // the UI thread after the current pass, once the description text is set.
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
                    if (v != null)
                        v.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            // Starts the lookup for the item chosen from the context menu or restored from the
            // bundle. Live streams use TrackInfoLoader unless their URL already failed, in which
            // case empty info is shown at once; other items read tags from an asset or from their
            // URL.
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null) {
                if (pendingItem.source.isLive()) {
                    if (isNewInfoUrl(pendingItem.url)) {
                        pendingTrackInfoItem = pendingItem;
                        TrackInfoTask.Callback callback
                                = new TrackInfoTask.Callback() {
                            @Override
                            public void onResult(AudioItemInfo info) {
                                showTrackInfo(pendingItem, info);
                            }
                        };
                        TrackInfoLoader loader = new TrackInfoLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{pendingItem.url});
                    } else
                        showTrackInfo(pendingItem, AudioItemInfo.empty());
                } else {
                    pendingTrackInfoItem = pendingItem;
                    TrackInfoTask.Callback urlCallback
                            = new TrackInfoTask.Callback() {
                        @Override
                        public void onResult(AudioItemInfo info) {
                            showTrackInfo(pendingItem, info);
                        }
                    };
                    if (pendingItem.isAsset()) {
                        AssetTrackInfoLoader loader = new AssetTrackInfoLoader(urlCallback);
                        trackInfoTask = loader;
                        try {
                            String fileName = pendingItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and file "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3" alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task state is cleared and empty
                            // info is shown through the handler, so the wait dialog still closes.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(pendingItem, AudioItemInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        UrlTrackInfoLoader loader = new UrlTrackInfoLoader(urlCallback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{pendingItem.url});
                    }
                }
            } else {
                // No item to look up, for example after recreation with nothing pending, so the
                // wait dialog is removed on a later handler turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item for the stored shuffle mode; any mode other than SEQUENTIAL checks
        // the on item.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                mi = sm.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? SHUFFLE_MODE_OFF_ID : SHUFFLE_MODE_ON_ID);
                if (mi != null)
                    mi.setChecked(true);
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                // A mode not listed checks the off item.
                switch (mode) {
                    case ONE_TRACK:
                        id = REPEAT_MODE_SINGLE_ID;
                        break;
                    case ALL_TRACKS:
                        id = REPEAT_MODE_ALL_ID;
                        break;
                    case OFF:
                        id = REPEAT_MODE_OFF_ID;
                        break;
                    default:
                        id = REPEAT_MODE_OFF_ID;
                        break;
                }
                mi = sm.findItem(id);
                if (mi != null)
                    mi.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The index comes from pendingItemIndex, stored before the request; a refused or empty
        // result does nothing. Both pending values are cleared afterwards for every request code.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_CODE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_CODE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists are refreshed. The manager's last status decides: EXPANDED expands
        // again from the resource arrays, SAVED reloads the stored copy up to one day old, and any
        // other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();
            // See if we should refresh the playlist
            PlaylistStatus status = Audio264163_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // The pending item is written only when set, so onCreate reads null otherwise.
        if (pendingTrackInfoItem != null)
            state.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        state.putString(SAVED_STATE_NEWLY_BAD_7_HTML, lastFailedInfoUrl);
        state.putBoolean(SAVED_STATE_SHOWING_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                state.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        state.putBoolean(SAVED_STATE_PROGRESS, startProgressPending);
        state.putBoolean(SAVED_STATE_REFRESH, needRefreshAction);
        state.putBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        state.putString(SAVED_STATE_STATUS_TEXT, currentTitle);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);
        // Binds the audio service only when no bind is held or in progress. The START intent
        // carries player type 0, the same value the play button sends.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev706481.app746394.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev706481.app746394.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, matching the unconditional unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev706481.app746394.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev706481.app746394.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev706481.app746394.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        // Before the service connects this disables the seek bar; onServiceConnected calls it
        // again.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // so two writes do not start at once.
        if (playlistExpandable) {
            if (!Audio264163_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or still binding and clears both flags, so the next onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        // onServiceConnected starts the blinking again after the next start's bind.
        if (blinkTimer != null)
            blinkTimer.stop();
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
        // The views are dropped so the next updateSeekBar and setTrackTitle look them up again; a
        // null titleView also makes updateSeekBar reload the title from the service.
        titleView = null;
        seekBar = null;
        // Also clears startProgressPending.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Intentionally does nothing
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio264163_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private boolean hasPhone() {
        // Without a telephony manager the device is treated as having a phone; otherwise any phone
        // type except none counts.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();
            return type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private void applyThemeColors(int color) {
        // -1 takes the toolbar theme's primary text color; if that theme attribute resolves to 0,
        // activeColor keeps its earlier value.
        if (color == -1) {
            int themeId = ThemeUtils
                    .getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context context = ThemeUtils.getThemedContext(this, themeId);
                color = ThemeUtils.getPrimaryTextColor(context);
                activeColor = color;
            }
        }
        else {
            activeColor = color;
        }

        // inactiveColor starts as activeColor and becomes the toolbar theme's accent color, with
        // activeColor passed along, when that theme exists.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context context = ThemeUtils.getThemedContext(this, themeId);
            inactiveColor = ThemeUtils.getAccentColor(context, activeColor);
        }

        // Playback controls and time labels get activeColor; the shuffle and repeat indicators get
        // inactiveColor until updateShuffleIndicator and updateRepeatIndicator recolor them for
        // the current mode.
        ImageView iv = findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);

        iv = findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    private boolean canWriteSettings() {
        boolean result;
        // Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;
        return result;
    }

    /**
     * Returns true only for a non-null URL that differs from lastFailedInfoUrl. A null URL is never
     * fetched.
     */
    private boolean isNewInfoUrl(String url) {
        if (url != null && !url.equals(lastFailedInfoUrl))
            return true;
        else
            return false;
    }

    private boolean hasCachedFile(String key) {
        // True only with a bound cache service, a non-empty key and an existing file at the path
        // the service reports for that key.
        return cacheService != null && key != null && key.length() > 0 && new File(cacheService.getPath(key)).exists();
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is created lazily and reused, so a new message replaces the one on screen
            // instead of queueing behind it.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void loadPlaylist(long maxAgeMilliseconds) {
        // The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
        // PlaylistManagerReceiver; onCreate passes 0 as the maximum age when dialog state was
        // restored.
        final String filename = DEFAULT_PLAYLIST_FILENAME;
        final Intent intent = new Intent("com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.action.LOAD", null,
                this, Audio264163_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void requestStoragePermission(int requestCode, int itemIndex) {
        // The request is stored before any dialog or prompt, because the rationale dialog and
        // onRequestPermissionsResult read it back.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Three outcomes: already granted acts at once and clears the pending request; a needed
        // rationale shows a confirm dialog first; otherwise the system prompt opens directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again
                // once the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode as the request code,
                                        // so onRequestPermissionsResult maps it back to the
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(Audio264163.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Maps the request code to the RingtoneManager type; any other code does nothing.
                case REQUEST_CODE_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * requestCode is stored as pendingRequestCode and itemIndex as pendingItemIndex. They are used
     * again in onActivityResult once the settings screen returns with REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // Ask for write settings permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI opens this app's own entry; the result returns to
                        // onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev706481.app746394"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // One listener serves both buttons and tells them apart by its which argument; the cancel
        // listener covers dismissal without a button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Worked example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)".
     * Remote items get " " plus the URL. With no title the URL alone is used. The result goes
     * through the listening_to string; with neither it is empty, for the callers' fallback.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String track = audioItem.title;
            if (track != null && track.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album, artist and year follow the title in that order inside one pair of
                // parentheses, comma separated, skipping any that are empty.
                if (hasAlbum || hasArtist || hasYear) {
                    text = track + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasArtist) {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear)
                        text += year;
                    text += ")";
                } else
                    text = track;
                if (audioItem.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.url;
                }
            }
            else {
                String url = audioItem.url;
                if (url != null && url.length() > 0)
                    text = audioItem.url;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio264163_PlaylistManager.class);
        // A playlist holding only id, modes and activity name is handed to the manager through its
        // static slot before the service starts, and the track data travels as resource ids in the
        // intent. The result arrives as PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING asks the
        // manager to store it.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_STORAGE_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio264163_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264163_track_files);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264163_track_titles);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264163_track_descriptions);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264163_track_types);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows until the expanded or expand-error broadcast stops it.
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // If the menu item does not exist yet the request is recorded, and onCreateOptionsMenu
        // starts it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else
            startProgressPending = true;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressPending = false;
    }

    private void saveListState() {
        if (layoutManager != null) {
            // First fully visible row; NO_POSITION, as with an empty list, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_STATE_LIST_INDEX, listIndex);
                    // Player state and current index are stored only when a playlist exists;
                    // commit writes synchronously.
                    if (playlist != null) {
                        editor.putString(SAVED_STATE_PLAYER_STATE, playlist.state.name());
                        editor.putInt(SAVED_STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist travels through the manager's static slot, not the intent; the intent
        // carries only the file name.
        final Intent intent = new Intent("com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.action.SAVE", null,
                this, Audio264163_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        Audio264163_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        // The stored name wins, with SEQUENTIAL as the default when nothing is stored;
        // Enum.valueOf throws IllegalArgumentException for a stored name that matches no constant.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        // Same lookup as getShuffleMode, with OFF as the default.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private void refreshAdapter() {
        if (recyclerView != null) {
            // The adapter is created on the first call and only receives the new playlist
            // afterwards, so the RecyclerView keeps one adapter.
            if (recyclerView.getAdapter() == null) {
                TrackListAdapter adapter =
                        new TrackListAdapter(this, this, this,
                                playlist, R.layout.audio_list_row_audio264163);
                recyclerView.setAdapter(adapter);
            } else {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // Scrolls to the row saved by saveListState, or row 0 if none was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(SAVED_STATE_LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            // An auto-play request starts track 0 only when the service is stopped, or paused on a
            // different playlist; once playlist and service exist the request is consumed either
            // way.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean uiIsOurs = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !uiIsOurs)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Example: "Audio" lowercased plus the suffix gives "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void playTrackAt(int index) {
        // The local current index moves even when the item or service is missing and nothing
        // starts.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        // Playback starts only when the adapter returns an item for the index and the service is
        // connected.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev706481.app746394.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping titleView makes the next updateSeekBar reload the title from the service.
            titleView = null;
            // If not yet bound, the same play intent is reused to bind; otherwise the seek bar is
            // refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else
                updateSeekBar();
        }
    }

    private void adoptPlaylist(Playlist newPlaylist) {
        // Does nothing without a service or new list. Example: the service plays an older copy of
        // the same logical list at index 3 and its current item matches index 3, so the new list's
        // current index becomes 3; otherwise the service's item is searched by identity, then by
        // URL, and -1 leaves the index untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Reset the shuffle seed
                Playlist.resetShuffleSeed();
                // If the service is not playing the old playlist but the same logical playlist
                // as the new one, carry its current track over; otherwise leave the service alone
                if (!currentPlaylist.isSameInstance(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist))
                        return;
                    int newIndex = currentPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.isSame(currentPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            newIndex = newPlaylist.indexOf(ai);
                            if (newIndex == -1)
                                newIndex = newPlaylist.indexOfUrl(ai.url);
                        } else
                            newIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(newIndex))
                        newPlaylist.setCurrentIndex(newIndex);
                }
                // Now save the current playback state
                newPlaylist.state = audioService.getState();
            }
            // Reached when the service holds no playlist, holds this activity's current instance,
            // or holds a logically equal one. retryCount is reset together with the swap, as
            // every other place that hands the service a playlist does.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds a playlist logically equal to this one, whether or not audio
        // is playing at the moment.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setCurrentTime(String time) {
        // Label views are looked up lazily and cached; onStop clears titleView and seekBar but
        // keeps these two.
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // currentTitle is stored even when the view is missing, so onSaveInstanceState still keeps
        // the text.
        currentTitle = title;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // We need to check if this playlist is actually playing!
        isPlaying = isPlaying && isPlaylistPlaying();
        // Exactly one of the two buttons ends up visible when both exist: pause while this
        // playlist plays, play otherwise.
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

    private String getTypeName(int type) {
        String typeName;
        // Any other type throws IllegalArgumentException; the callers here pass only the three
        // RingtoneManager types.
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private void setRingtone(int index, int type) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and a phone for ringtones, each failure showing a toast. Only then is SetRingtoneService
        // started with the item, the playlist folder and the type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);
            if (item != null) {
                if (item.source.isLive())
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev706481.app746394.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev706481.app746394.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev706481.app746394.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    void showTrackInfo(final AudioItem item, final AudioItemInfo info) {
        // Clears the task state at once and does the UI work on the handler, so it can be called
        // from a loader callback, the asset error path or the failed-URL path.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    // For info with content the title gains the stream's song title after two line
                    // breaks, and the stream block lists online status, current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    if (info != null && info != AudioItemInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + separator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared here, so onPrepareDialog hides their
                    // rows; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog, because onPrepareDialog fills the view
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    // A stream that gave no info is not asked again.
                    if ((info == null || info == AudioItemInfo.empty()) && item.source.isLive() && isNewInfoUrl(item.url))
                        lastFailedInfoUrl = item.url;
                }
            });
        }
    }

    /** Ends the track info lookup. */
    void endTrackInfoLookup() {
        trackInfoTask = null;
    }

    /** Clears the item whose info was looked up. */
    void clearPendingTrackInfoItem() {
        pendingTrackInfoItem = null;
    }

    /** The looked-up fields are shown from the top when the track info dialog is prepared. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Receives the audio service's broadcasts while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Everything is ignored unless the service holds this logical playlist, so playback of
            // another list leaves this screen unchanged.
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev706481.app746394.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev706481.app746394.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name an AudioService.PlaybackState constant for valueOf
                    // to succeed.
                    AudioService.PlaybackState state
                            = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Playing: refresh the seek bar and buttons and stop blinking with the
                        // time label visible.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused: show the play button and blink the time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;
                        // Stopped: reset progress and time to zero and clear the title unless it
                        // already shows the no_track text.
                        case Stopped:
                            if (seekBar == null)
                                seekBar = findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        // Preparing: show the service's now-playing text, treat the state as
                        // playing for the buttons and reset progress.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after any state change so they reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev706481.app746394.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position and time label move together; nothing happens until
                        // updateSeekBar has found the seek bar.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev706481.app746394.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev706481.app746394.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; while stopped, a title other than no_track is
                    // replaced with an empty string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                        nowPlayingText = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && currentTitle != null && !currentTitle.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev706481.app746394.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev706481.app746394.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.ERROR_MESSAGE");
                    // Errors replace the title with their message when one is given.
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev706481.app746394.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev706481.app746394.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // uiIsOurs is computed before the playlist field is replaced, so it compares the
                // service's list with the old one; a service with no list also counts as ours.
                boolean uiIsOurs = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio264163_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // The stored shuffle and repeat modes override whatever the loaded copy
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is sent back to the manager to be saved.
                    savePlaylist();
                    // Did we switch over?
                    if (uiIsOurs) {
                        // Yes, so override the settings
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Refreshes the seek bar and resumes blinking when this list is the service's
                    // and is paused.
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is expanded from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as PLAYLIST_LOADED except that no save is sent here; the
                // expand requests from this class already ask the manager to save.
                boolean uiIsOurs = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio264163_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Did we switch over?
                    if (uiIsOurs) {
                        // Yes, so override the settings
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh animation stops whether or not a list was delivered.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // stops the animation and other statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
     * Background pass that brings each playlist item's cache entry in line with file presence,
     * connectivity and the service's playback, then redraws the list when any entry changed. It
     * reads all state through its activity field.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio264163 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean syncNeeded = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // onWiFi gates whether a completed entry keeps its completed flag; onMobile gates
                // resuming QUEUED downloads.
                boolean onWiFi = ConnectivityUtils.isCacheAvailable();
                boolean onMobile = ConnectivityUtils.isAvailable();
                if (activity.audioService != null) {
                    boolean uiIsOurs = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list the current item is AudioItem.empty(),
                    // so no row counts as current.
                    AudioItem currentItem = uiIsOurs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean isCurrentItem = item.isSame(currentItem);
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem itemInfo = activity.cacheService.getItem(key);
                                // A cached entry is only kept as completed when its file is still present
                                if (itemInfo.completed && !(onWiFi && activity.hasCachedFile(key))) {
                                    activity.cacheService.setCompleted(key, false);
                                    syncNeeded = true;
                                }
                                CacheItem.Status status = itemInfo.status;
                                // Queued entries resume downloading when connected, for
                                // downloadable non-live items only; a PLAYING or STREAMING status
                                // on any row that is not the service's current track is reset to
                                // STOPPED.
                                if (onMobile && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive())
                                        activity.cacheService.download(item.url, false, false);
                                } else if ((status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING) && (!uiIsOurs || !isCurrentItem)) {
                                    activity.cacheService.setStatus(key, CacheItem.Status.STOPPED);
                                    syncNeeded = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the player; a stopped player leaves its status as it was.
                            if (uiIsOurs && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.Status.STREAMING);
                                        syncNeeded = true;
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.Status.PLAYING);
                                        syncNeeded = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.Status.PAUSED);
                                    syncNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the completed flags are checked.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.cacheService.hasItem(key) && activity.cacheService.getItem(key).completed
                                    && !(onWiFi && activity.hasCachedFile(key))) {
                                activity.cacheService.setCompleted(key, false);
                                syncNeeded = true;
                            }
                        }
                    }
                }
            }
            return syncNeeded;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when not cancelled and at least one entry changed.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            // SHUFFLE tints the icon with activeColor; SEQUENTIAL and any other mode restore the
            // plain shuffle icon with inactiveColor.
            switch (mode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            // OFF uses the plain repeat icon with inactiveColor, ALL_TRACKS the same icon with
            // activeColor, and ONE_TRACK a separate repeat-one icon with activeColor.
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // The mode is applied to the local list and to the service's list, which may be a
        // different instance. Turning shuffle on reshuffles both, except that the service list is
        // left alone when it already has the same order as the local one.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist pl = null;
        if (audioService != null)
            pl = audioService.getPlaylist();
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean canShuffle = true;
                if (playlist != null)
                    canShuffle = !pl.hasSameOrder(playlist);
                if (canShuffle)
                    pl.shuffle();
            }
        }
        // The mode is then saved under PLAYLIST_MODE_KEY; a toast appears only for a non-empty
        // message, which the click path supplies and the menu path does not.
        updateShuffleIndicator(mode);
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Applied to the service, the local list, the indicator and preferences in that order; as
        // with shuffle, only a non-empty message toasts.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the binder's reference; the seek bar is refreshed
            // and blinking starts if the player is paused.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // An empty or missing service list receives this one. A logically equal list is
                // taken over from the service so both share one instance and its current index; a
                // different list is left playing untouched.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(currentPlaylist);
                }
                // A pending auto-play starts track 0 once the service is known.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed from preferences after each connection.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Each connection switches the service to this screen's cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio264163_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms only while the service reports playing; after a
            // pause or stop it ends, and updateSeekBar posts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means no position is known, and the time label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    private void updateSeekBar()
    {
        // Looked up again on each call, since onStop clears the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Enabled only while the service holds this logical list; with no track loaded the bar
            // is reset to 0.
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Max is the service's duration, so progress and seekTo use the same units as
                    // getPosition and getDuration.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Set the total time
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);
                // A new listener is set on each call; only user drags seek the service, and only
                // while this list is the service's, but the time label follows the drag in both
                // cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Show text for the current progress
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                // Regardless of whether we are seeking in this activity, update the current time
                                setCurrentTime(TimeFormatter.format(progress));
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
                // Buttons follow the service's playing flag, filtered again through
                // isPlaylistPlaying.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }
}
