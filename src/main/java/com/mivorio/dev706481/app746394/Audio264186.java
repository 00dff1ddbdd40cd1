/*
 * Runs one audio playlist screen. onCreate restores the info dialog's fields and asks
 * Audio264186_PlaylistManager to load the list. PlaylistManagerReceiver takes the result, or asks
 * for an expansion when none is usable, then hands the list to the bound AudioService and to the
 * RecyclerView's TrackListAdapter. onStart binds the service and registers both receivers; onStop
 * saves the list, unbinds and unregisters, so binding and receivers live only between the two
 * calls. A row tap plays through the service, while the row menu sets pendingTrackInfoItem and
 * opens dialog 3, whose preparation starts the lookup that ends in dialog 2.
 */
package com.mivorio.dev706481.app746394;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * The talk shows' screen: its playlist in a list, a tap plays a track, and the row menu shows a
 * track's info. The list is loaded, expanded and saved through Audio264186_PlaylistManager, since
 * the screen's arrays hold an expandable entry. The track info lookups report to the helper
 * classes Audio264186ItemInfoListener (live stream), Audio264186TrackInfoCallback (tags of a file),
 * Audio264186RefreshRunnable (the item's own fields) and Audio264186ErrorRunnable (the lookup could
 * not start).
 */
public class Audio264186 extends MivorioActivity
    implements TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackContextMenuListener
{
    /**
     * Load, expand and save all pass this name, so the three requests read and write one playlist
     * file.
     */
    private static final String DEFAULT_PLAYLIST_FILENAME = "Audio264186_playlist.json";
    /**
     * Given to the expander as the playlist's id in expandPlaylist.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audio264186/playlist_746394_706481_264186";
    /**
     * Keys of the instance-state Bundle; onSaveInstanceState writes each one and onCreate reads it
     * back under the same key.
     */
    private static final String SAVED_STATE_SHOWING_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_GENRE = "TrackInfoGenre";
    private static final String SAVED_STATE_TRACK_INFO_COMMENT = "TrackInfoComment";
    private static final String SAVED_STATE_TRACK_INFO_PATH = "TrackInfoPath";
    private static final String SAVED_STATE_NEWLY_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Package-visible ids of the managed dialogs: 2 is the info dialog and 3 the progress dialog
     * shown during a lookup, and they select the cases of onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    /**
     * Menu group of the track-info entry; onContextItemSelected matches on it and reads the row
     * index from the item id.
     */
    private static final int TRACK_INFO_GROUP_ID = 6;

    /**
     * Null until the manager's first broadcast; onServiceConnected may swap in the service's equal
     * instance.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Both receivers are non-null only between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected, serviceBinding in onStart when bindService
     * is called; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Static, so every instance of this screen shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Created with the activity on the main thread, so its posts run there, where the dialogs are
     * changed.
     */
    private final Handler handler = new Handler();

    /**
     * Content of dialog 2, kept in fields so it survives recreation through the saved state;
     * genre, comment and path fill the year, Shoutcast and description rows.
     */
    int trackInfoScrollY;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoPath;
    private View trackInfoView;
    /**
     * True while dialog 2 has content to show; both ways of closing the dialog clear it.
     */
    boolean infoReady;
    /**
     * Stream URL whose status lookup last failed; isNewInfoUrl makes a later lookup of the same
     * URL skip the network.
     */
    volatile String lastFailedInfoUrl;
    /**
     * Item chosen from the row menu; it is read when dialog 3 is prepared and cleared when the
     * lookup ends, is cancelled or cannot start.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so a cancel of dialog 3 or onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;

    public Audio264186()
    {
    }

    @Override
    public void onTrackSelected(int index) {
        // A negative index, such as -1 for no row, is ignored.
        if (index >= 0)
            playTrackAt(index);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // An invalid index adds nothing to the menu; a null item gets only the generic title.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The row index goes in as the item id.
                menu.add(TRACK_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateTrackContextMenu.
        if (item.getGroupId() == TRACK_INFO_GROUP_ID && playlist != null) {
            AudioItem selectedItem = playlist.getItem(item.getItemId());
            if (selectedItem != null) {
                // Stored before showDialog, because onPrepareDialog for dialog 3 reads it to start
                // the lookup.
                pendingTrackInfoItem = selectedItem;
                showDialog(DIALOG_ID_GETTING_TRACK_INFO);
            }
            // The selection is consumed even when the row has no item.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio264186_activity_title);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A missing key gives null or false, and the scroll offset falls back to 0, the top.
        if (savedInstanceState != null) {
            infoReady = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_INFO);
            lastFailedInfoUrl = savedInstanceState.getString(SAVED_STATE_NEWLY_BAD_7_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            infoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            infoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            infoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            infoGenre = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_GENRE);
            infoComment = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_COMMENT);
            infoPath = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_PATH);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
        }

        // While the playlist manager is still loading or expanding, no new request is sent. The
        // result arrives later through PlaylistManagerReceiver. A saved playlist up to one day old
        // is taken; an older or missing one is expanded again from the arrays.
        if (!Audio264186_PlaylistManager.isLoadingOrExpanding(this))
            loadPlaylist(DateUtils.DAY_IN_MILLIS);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with no parent and kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its rows.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                // This screen shows a genre in the year's row and the track's path in the
                // description's row.
                ((TextView)trackInfoView.findViewById(R.id.year_heading)).setText(R.string.Audio264186_genre);
                ((TextView)trackInfoView.findViewById(R.id.description_heading)).setText(R.string.Audio264186_path);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps a later restore from reopening a dialog
                                // the user dismissed.
                                infoReady = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                infoReady = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_ID_GETTING_TRACK_INFO: {
                // An indeterminate spinner, since the lookup's length is not known.
                dialog = new ProgressDialog(this);
                ProgressDialog pd = (ProgressDialog)dialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the managed
                        // dialog. The next showDialog then builds it afresh.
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
                // Other ids go to the base activity.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Stops an unfinished track info lookup so its result is not shown after the activity is
        // gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The destroyed activity no longer holds the item or the service.
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            // When infoReady is false or the view is not built, the dialog keeps whatever text it
            // had.
            if (infoReady && trackInfoView != null) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                // A null or empty title shows the no-title string instead.
                if (infoTitle != null && infoTitle.length() > 0)
                    tv.setText(infoTitle);
                else
                    tv.setText(getString(R.string.track_has_no_title));
                // Each row hides when its value is null or empty; e.g. a file with no album hides
                // the album heading, line and text.
                showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
                showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
                showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, infoGenre);
                showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
                showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, infoPath);
                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                // Posted so the scroll runs after the new text has been laid out. The saved offset
                // then applies to the full content.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
            }
        }
        else if (id == DIALOG_ID_GETTING_TRACK_INFO) {
            // Live streams query their server for their status unless this URL last gave bad
            // data; then the item's own fields are shown without a network call. Files have their
            // tags read by the asset loader or the URL loader.
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null) {
                if (pendingItem.source.isLive()) {
                    if (isNewInfoUrl(pendingItem.url)) {
                        TrackInfoLoader loader = new TrackInfoLoader(new Audio264186ItemInfoListener(this, pendingItem));
                        // Stored before execute so that cancelling dialog 3 can stop it.
                        trackInfoTask = loader;
                        loader.execute(new String[]{pendingItem.url});
                    } else
                        showTrackInfo(pendingItem, AudioItemInfo.empty());
                } else if (pendingItem.isAsset()) {
                    AssetTrackInfoLoader loader = new AssetTrackInfoLoader(new Audio264186TrackInfoCallback(this, pendingItem));
                    trackInfoTask = loader;
                    try {
                        // Asset paths are joined to the playlist folder, e.g. folder "Audio264186"
                        // and file "a.wav" give "Audio264186/a.wav".
                        String folder = playlist != null ? playlist.folder : null;
                        String fileName = pendingItem.url;
                        // A null or empty folder leaves the file name alone as the path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset is missing, which sends control
                        // to the catch.
                        loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // The loader never ran, so neither it nor the item is kept, and a later
                        // save stores no pending lookup.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        // Posted because onPrepareDialog is still running for the progress dialog
                        // that the failure removes.
                        handler.post(new Audio264186ErrorRunnable(this));
                    }
                } else {
                    // An item that is neither live nor an asset has its tags read from its URL.
                    UrlTrackInfoLoader loader = new UrlTrackInfoLoader(new Audio264186TrackInfoCallback(this, pendingItem));
                    trackInfoTask = loader;
                    loader.execute(new String[]{pendingItem.url});
                }
            } else {
                // With no item to look up, for example after the item was lost on restore, the
                // progress dialog is removed on the next handler pass.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // The item being looked up is saved so that the restored progress dialog looks it up again.
        if (pendingTrackInfoItem != null)
            state.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        // Saved so that a repeat lookup after recreation still skips that URL.
        state.putString(SAVED_STATE_NEWLY_BAD_7_HTML, lastFailedInfoUrl);
        state.putBoolean(SAVED_STATE_SHOWING_INFO, infoReady);
        // The scroll offset is read from the live view only while the dialog is open.
        if (infoReady && trackInfoView != null)
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        state.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
        // Info fields are saved even while the dialog is closed, so the last values come back.
        state.putString(SAVED_STATE_TRACK_INFO_TITLE, infoTitle);
        state.putString(SAVED_STATE_TRACK_INFO_ARTIST, infoArtist);
        state.putString(SAVED_STATE_TRACK_INFO_ALBUM, infoAlbum);
        state.putString(SAVED_STATE_TRACK_INFO_GENRE, infoGenre);
        state.putString(SAVED_STATE_TRACK_INFO_COMMENT, infoComment);
        state.putString(SAVED_STATE_TRACK_INFO_PATH, infoPath);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // serviceBinding stops a second bind while the first is still waiting for
        // onServiceConnected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev706481.app746394.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev706481.app746394.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; audioConnection fills
            // audioService once it connects.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered once per start. onStop unregisters them and sets
        // them to null.
        if (audioServiceReceiver == null) {
            // Service state changes redraw the list through AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev706481.app746394.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistReceiver == null) {
            // One receiver takes the loaded, not-loaded and expanded results.
            IntentFilter filter = new IntentFilter(Audio264186_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio264186_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio264186_PlaylistManager.BROADCAST_EXPANDED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding one.
        if (!Audio264186_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            // Both flags are reset, so the next onStart binds afresh.
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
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
        return getString(R.string.Audio264186_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns true only for a non-null URL that differs from lastFailedInfoUrl, the last stream URL
     * whose lookup failed. A null URL is never fetched.
     */
    private boolean isNewInfoUrl(String url) {
        return url != null && !url.equals(lastFailedInfoUrl);
    }

    /** A row of dialog 2 shows with its heading and line only when it has a value. */
    private void showTrackInfoRow(int headingId, int lineId, int textId, String value) {
        // GONE rather than INVISIBLE, so hidden rows take no space in the dialog.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView tv = trackInfoView.findViewById(textId);
        // The text is set even when hidden, so no stale text remains for a later show.
        tv.setText(value);
        tv.setVisibility(visibility);
    }

    /**
     * Starts a load request carrying the file name and the age limit; onCreate passes
     * DAY_IN_MILLIS, which is 86,400,000 ms.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        final Intent intent = new Intent(Audio264186_PlaylistManager.ACTION_LOAD, null,
                this, Audio264186_PlaylistManager.class);
        intent.putExtra(Audio264186_PlaylistManager.EXTRA_FILENAME, DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra(Audio264186_PlaylistManager.EXTRA_MAX_FILE_AGE_MILLISECS, maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Builds an automatic-expansion playlist stamped with this class's name and places it in the
     * manager's static slot. The ids of the four track arrays are sent along with the file name
     * and the save-after-expanding flag.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(Audio264186_PlaylistManager.ACTION_EXPAND, null,
                getApplicationContext(), Audio264186_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_STORAGE_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.activityClassName = getClass().getName();
        // The playlist goes through the manager's static slot rather than the intent, and it is
        // set before startService.
        Audio264186_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(Audio264186_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio264186_track_files);
        intent.putExtra(Audio264186_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio264186_track_titles);
        intent.putExtra(Audio264186_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio264186_track_descriptions);
        intent.putExtra(Audio264186_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio264186_track_types);
        intent.putExtra(Audio264186_PlaylistManager.EXTRA_FILENAME, DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra(Audio264186_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent(Audio264186_PlaylistManager.ACTION_SAVE, null,
                this, Audio264186_PlaylistManager.class);
        intent.putExtra(Audio264186_PlaylistManager.EXTRA_FILENAME, DEFAULT_PLAYLIST_FILENAME);
        // The current list, which may be the service's shared instance, is passed the same way as
        // in expandPlaylist.
        Audio264186_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter is created once. Later calls only swap its playlist.
     */
    private void refreshAdapter() {
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new TrackListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio264186));
        else
            ((TrackListAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
    }

    /**
     * The local index is set even when no track starts. A row is played only when the adapter has
     * an item at that index and the service is bound.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // The service gets this playlist, a zero retry count and auto-resume off before the
            // play request, which carries the row as TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev706481.app746394.extra.TRACK_INDEX", index);
            startService(intent);
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service without disturbing another
     * playlist it may be playing. When the service holds a different instance that is not the same
     * logical playlist, the method returns and the service is left alone. When it holds no
     * playlist, the new one is installed with no index carried over.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        // Needs both a bound service and a new list; otherwise nothing changes.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // If the service is not playing the old playlist but the same logical playlist
                // as the new one, carry its current track over; otherwise leave the service alone
                if (!currentPlaylist.isSameInstance(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist))
                        return;
                    int newIndex = currentPlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only when its item matches the
                    // service's current item. Otherwise the track is looked up again in the new
                    // playlist, by identity first, then by URL.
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
            // Reached when the service held no playlist, held this instance, or held an equal one.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * True whenever the service holds a playlist equal to this one, even while paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Clears the task and pending item at once, so a save that comes next does not restart the
     * lookup. A lookup that found nothing shows the item's own fields (Audio264186RefreshRunnable);
     * a stream's status is shown with its title. The dialog work is posted to the main thread's
     * handler.
     */
    void showTrackInfo(final AudioItem item, final AudioItemInfo info) {
        endTrackInfoLookup();
        clearPendingTrackInfoItem();
        // The comparison is by reference. Only the object returned by AudioItemInfo.empty()
        // counts as no data.
        if (info == null || info == AudioItemInfo.empty()) {
            handler.post(new Audio264186RefreshRunnable(this, item));
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                // Uses the platform line separator; e.g. title "Talk" with song "News" becomes
                // Talk, a blank line, then News.
                String separator = System.getProperty("line.separator");
                if (info.getSongTitle().length() > 0)
                    infoTitle = item.title + separator + separator + info.getSongTitle();
                else
                    infoTitle = item.title;
                // Stream results have no artist, album or genre, so those rows are hidden.
                infoArtist = "";
                infoAlbum = "";
                infoGenre = "";
                // A nonzero online picks the online string; current and unique listeners, peak,
                // maximum and bitrate follow, one per line.
                infoComment = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                        + separator
                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                        + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                        + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                        + getString(R.string.metadata_bitrate, info.bitrate);
                // The path row shows the stream URL.
                infoPath = item.url;
                // Scroll reset, then infoReady, then showDialog, so onPrepareDialog fills dialog 2
                // and shows it from the top.
                updateTrackInfoView();
                infoReady = true;
                showDialog(DIALOG_ID_TRACK_INFO);
            }
        });
    }

    /** Ends the track info lookup. */
    void endTrackInfoLookup() {
        // Drops the reference only; the task is not cancelled here.
        trackInfoTask = null;
    }

    /** Clears the item whose info was looked up. */
    void clearPendingTrackInfoItem() {
        pendingTrackInfoItem = null;
    }

    /** The looked-up fields are shown from the top when dialog 2 is prepared. */
    void updateTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /**
     * Registered in onStart for the service's state-changed broadcast.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The rows mark the service's current track, so a state change of this screen's
            // playlist redraws the list. Another screen's playback is ignored.
            if (isPlaylistPlaying()) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio264186_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Audio264186_PlaylistManager.BROADCAST_EXPANDED.equals(action)) {
                // The result is read from the manager's static slot, not from the intent; a null
                // one is ignored.
                Playlist pl = Audio264186_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    adoptPlaylist(playlist);
                    refreshAdapter();
                }
            }
            else if (Audio264186_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // With no usable saved playlist, the list is expanded from the track resource
                // arrays instead.
                expandPlaylist();
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's serviceRef yields the service instance; the cast expects a
            // ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // With no playlist yet, nothing is handed over; PlaylistManagerReceiver does that
            // later through adoptPlaylist.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist. If it already holds an equal one,
                // this screen switches to the service's instance so both share one object. Any
                // other playlist is left playing.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(currentPlaylist)) {
                    // The screen takes the service's instance, so a later save writes the very
                    // list the service plays.
                    playlist = currentPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    refreshAdapter();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
}
