/*
 * Shows a fixed set of tracks as a list and plays the chosen one through the bound AudioService.
 * The playlist is never built here: onCreate asks Audio264210_PlaylistManager to load it, a
 * PLAYLIST_NOT_LOADED broadcast leads to an expand request, and a LOADED or EXPANDED broadcast
 * hands the result to adoptPlaylist, which also gives it to the service once it is bound. Track
 * info runs through two managed dialogs: the context menu stores the item and shows dialog 3,
 * whose prepare step starts the lookup, and the helper callbacks fill the info fields and replace
 * it with dialog 2. The service binding and both receivers live from onStart to onStop.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The podcasts' screen, a list only: its playlist is loaded, expanded and saved through
 * Audio264210_PlaylistManager, a tap on a row plays that track, and the row menu's track info is
 * shown through the helper classes Audio264210ItemInfoListener (live stream),
 * Audio264210TrackInfoCallback (tags of a file), Audio264210RefreshRunnable (the item's own fields)
 * and Audio264210ErrorRunnable (the lookup could not start).
 */
public class Audio264210 extends MivorioActivity
    implements TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackContextMenuListener
{
    /**
     * Name of the saved playlist file, sent with every load, expand and save request so all three
     * use the same file.
     */
    private static final String DEFAULT_PLAYLIST_FILENAME = "Audio264210_playlist.json";
    /**
     * Id set on the empty playlist that expandPlaylist builds.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audio264210/playlist_746394_706481_264210";
    /**
     * Managed dialog ids: 2 shows the info and 3 is the progress dialog while it is looked up. The
     * helper classes remove and show the dialogs by these ids.
     */
    static final int DIALOG_ID_TRACK_INFO = 2;
    static final int DIALOG_ID_GETTING_TRACK_INFO = 3;
    /**
     * Menu group of the track info entry; onContextItemSelected handles only items in this group,
     * so other menu items reach the superclass.
     */
    private static final int TRACK_INFO_GROUP_ID = 6;
    /**
     * Static, so one checker serves every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Null until adoptPlaylist first runs.
     */
    private Playlist playlist;
    private TrackListAdapter adapter;
    /**
     * Set while bound; null before onServiceConnected and after a disconnect or onDestroy, and
     * playTrackAt then does nothing.
     */
    private AudioService audioService;
    private final PlaylistManagerReceiver playlistReceiver = new PlaylistManagerReceiver();
    private final AudioServiceReceiver audioServiceReceiver = new AudioServiceReceiver();
    /**
     * Created with the activity, so posted runnables run on its thread after the current callback
     * returns.
     */
    private final Handler handler = new Handler();

    /**
     * The text of dialog 2, one field per section; the helper classes set them and showInfo reads
     * them. An empty or null field hides its section.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * The content of dialog 2, set when that dialog is first created; showInfo does nothing while
     * it is null.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 holds current info; its OK and cancel handlers clear it, and
     * onPrepareDialog refills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The live stream URL whose status lookup last got no answer or no status page;
     * Audio264210ItemInfoListener.onError sets it.
     */
    volatile String lastFailedInfoUrl;
    /**
     * The item chosen from the menu, held until dialog 3's prepare step reads it; cleared when the
     * info is shown, when the lookup can't start, or on cancel.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so the progress dialog's cancel or onDestroy can stop it;
     * endTrackInfoLookup drops it once it reports.
     */
    TrackInfoTask trackInfoTask;

    @Override
    public void onTrackSelected(int index)
    {
        // A negative index is ignored here; playTrackAt also drops indexes past the end.
        if (index >= 0)
            playTrackAt(index);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // The row index becomes the menu item id, so onContextItemSelected finds the item again
        // with no other state.
        if (playlist != null && playlist.isValidIndex(index)) {
            menu.setHeaderTitle(playlist.getItem(index).title);
            menu.add(TRACK_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist index set in onCreateTrackContextMenu. The lookup itself
        // starts when dialog 3 is prepared.
        if (item.getGroupId() == TRACK_INFO_GROUP_ID && playlist != null && playlist.isValidIndex(item.getItemId())) {
            pendingTrackInfoItem = playlist.getItem(item.getItemId());
            showDialog(DIALOG_ID_GETTING_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio264210_activity_title);

        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TrackListAdapter(this, this, this, null, R.layout.audio_list_row_audio264210);
        recyclerView.setAdapter(adapter);

        // The track arrays hold an expandable entry, so the playlist always comes through the
        // manager. While it is still loading or expanding, no new request is sent: the result
        // arrives later through PlaylistManagerReceiver.
        if (!Audio264210_PlaylistManager.isLoading(this))
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if needed; audioService is set later in
        // onServiceConnected, not here.
        Intent intent = new Intent("com.mivorio.dev706481.app746394.audio.action.START", null, this, AudioService.class);
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);

        // The three manager results share one receiver, which tells them apart by action.
        IntentFilter filter = new IntentFilter("com.mivorio.dev706481.app746394.Audio264210.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.mivorio.dev706481.app746394.Audio264210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.mivorio.dev706481.app746394.Audio264210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(playlistReceiver, filter);
        // Track changes only redraw the list.
        filter = new IntentFilter("com.mivorio.dev706481.app746394.broadcast.TRACK_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(audioServiceReceiver, filter);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding one.
        if (playlist != null && !Audio264210_PlaylistManager.isSaving(this))
            savePlaylist();
        // These calls must stay paired with onStart's binding and registering: unbinding or
        // unregistering something not bound or registered throws.
        unbindService(audioConnection);
        unregisterReceiver(playlistReceiver);
        unregisterReceiver(audioServiceReceiver);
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
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                // Kept in trackInfoView so showInfo can fill this dialog later without looking it
                // up.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Clearing the flag keeps a dismissed dialog from being filled again.
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                // Indeterminate, since the lookup reports no progress.
                ProgressDialog pd = new ProgressDialog(this);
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
                dialog = pd;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            // Runs each time dialog 2 is shown; after OK or cancel the flag is false and the view
            // keeps its old text.
            if (showingTrackInfo)
                showInfo();
        }
        else if (id == DIALOG_ID_GETTING_TRACK_INFO && pendingTrackInfoItem != null) {
            // A live stream asks its server for its status, unless this URL last failed: then
            // the item's own title and description are shown without a network call. Files have
            // their tags read from the asset or from the URL. What ends dialog 3 is posted,
            // because onPrepareDialog is still running for it.
            final AudioItem item = pendingTrackInfoItem;
            // The item is held in a local so the posted runnables and callbacks keep it after
            // pendingTrackInfoItem is cleared. A lookup starts only when the menu set that field;
            // dialog 3 shown again without it starts nothing.
            if (item.source.isLive()) {
                // lastFailedInfoUrl is null until a lookup fails, and equals(null) is false, so
                // the first lookup of any stream goes to the network.
                if (!item.url.equals(lastFailedInfoUrl)) {
                    // Its listener sends the status to processTrackInfoResult and records a failed
                    // URL.
                    TrackInfoLoader loader = new TrackInfoLoader(new Audio264210ItemInfoListener(this, item));
                    trackInfoTask = loader;
                    loader.execute(new String[]{item.url});
                } else
                    handler.post(new Audio264210RefreshRunnable(this, item));
            }
            else if (item.isAsset()) {
                AssetFileDescriptor file;
                try {
                    // Asset paths are relative to the playlist's folder: folder "audio" and url
                    // "a.mp3" open "audio/a.mp3".
                    file = getAssets().openFd(playlist.folder + "/" + item.url);
                } catch (IOException e) {
                    // The lookup never started, so only the pending item is cleared; the posted
                    // runnable removes dialog 3 and reports the error.
                    pendingTrackInfoItem = null;
                    handler.post(new Audio264210ErrorRunnable(this));
                    return;
                }
                AssetTrackInfoLoader loader = new AssetTrackInfoLoader(new Audio264210TrackInfoCallback(this, item));
                trackInfoTask = loader;
                loader.execute(new AssetFileDescriptor[]{file});
            }
            else {
                // Any item that is neither live nor an asset has its tags read from its URL.
                UrlTrackInfoLoader loader = new UrlTrackInfoLoader(new Audio264210TrackInfoCallback(this, item));
                trackInfoTask = loader;
                loader.execute(new String[]{item.url});
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio264210_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The live lookup's result for item. A stream that gave no status is shown as the fallback
     * does it, from the item alone; otherwise its song title goes under the item's title and its
     * status into the comment.
     */
    void processTrackInfoResult(AudioItem item, AudioItemInfo info)
    {
        // A null or empty result runs the refresh directly; it removes dialog 3 and opens dialog 2
        // itself, so nothing else here runs.
        if (info == null || info == AudioItemInfo.empty()) {
            new Audio264210RefreshRunnable(this, item).run();
            return;
        }
        // Dialog 3 goes before dialog 2 opens, and endTrackInfoLookup drops the finished task so a
        // later cancel can't reach it.
        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
        endTrackInfoLookup();
        // Example: title "Station" and song "Tune" give "Station", a blank line, then "Tune"; an
        // empty song title leaves just "Station".
        String separator = System.getProperty("line.separator");
        if (info.getSongTitle().length() > 0)
            infoTitle = item.title + separator + separator + info.getSongTitle();
        else
            infoTitle = item.title;
        // A stream has no tags, so these sections are hidden.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        // The comment fills the shoutcast section with five lines: online or offline, current and
        // unique listeners, peak, maximum and bitrate.
        infoComment = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                + separator
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                + getString(R.string.metadata_bitrate, info.bitrate);
        infoDescription = item.description;
        // showInfo refills dialog 2 if it already exists; setting showingTrackInfo before
        // showDialog makes onPrepareDialog fill it when it is first created.
        showInfo();
        showingTrackInfo = true;
        clearPendingTrackInfoItem();
        showDialog(DIALOG_ID_TRACK_INFO);
    }

    /** Ends the track info lookup: it has reported. */
    void endTrackInfoLookup()
    {
        trackInfoTask = null;
    }

    /** Clears the item whose info was looked up. */
    void clearPendingTrackInfoItem()
    {
        pendingTrackInfoItem = null;
    }

    /**
     * Pushes the info fields into dialog 2, from the top. A section (heading, line and text)
     * shows only when its text is not empty. Before the dialog first exists there is nothing to
     * fill; onPrepareDialog fills it then.
     */
    void showInfo()
    {
        if (trackInfoView == null)
            return;
        ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(infoTitle != null && infoTitle.length() > 0
                ? infoTitle : getString(R.string.track_has_no_title));
        // texts[i] pairs with sections[i], so both must keep the same order and length. Example:
        // with infoYear empty, year_heading, year_line and year_text are all GONE while the other
        // sections stay visible.
        String[] texts = { infoArtist, infoAlbum, infoYear, infoComment, infoDescription };
        int[][] sections = {
                { R.id.artist_heading, R.id.artist_line, R.id.artist_text },
                { R.id.album_heading, R.id.album_line, R.id.album_text },
                { R.id.year_heading, R.id.year_line, R.id.year_text },
                { R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text },
                { R.id.description_heading, R.id.description_line, R.id.description_text } };
        for (int i = 0; i < texts.length; i++) {
            int visibility = texts[i] != null && texts[i].length() > 0 ? View.VISIBLE : View.GONE;
            for (int section : sections[i])
                trackInfoView.findViewById(section).setVisibility(visibility);
            ((TextView)trackInfoView.findViewById(sections[i][2])).setText(texts[i]);
        }
        // Back to the top, since the same dialog is reused for each track.
        trackInfoView.findViewById(R.id.scrollview).scrollTo(0, 0);
    }

    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // Asks the manager to load the saved file, with maxAgeMilliseconds as an extra (one day
        // from onCreate). The answer comes back as a broadcast, not a return value.
        final Intent intent = new Intent("com.mivorio.dev706481.app746394.Audio264210.PlaylistManager.action.LOAD", null,
                this, Audio264210_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /** The manager expands an empty playlist of this id from the track arrays, then saves it. */
    private void expandPlaylist()
    {
        // The empty playlist goes to the manager through its static setter before the service
        // starts; the intent carries only resource ids, the filename and the save flag.
        Intent intent = new Intent("com.mivorio.dev706481.app746394.Audio264210.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio264210_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_STORAGE_KEY;
        builder.activityClassName = getClass().getName();
        Audio264210_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264210_track_files);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264210_track_titles);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264210_track_descriptions);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264210_track_types);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void savePlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev706481.app746394.Audio264210.PlaylistManager.action.SAVE", null,
                this, Audio264210_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        // As with expanding, the playlist is handed over through the static setter, and the intent
        // carries only the filename.
        Audio264210_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows a loaded or expanded playlist and hands it to the service, unless the service holds
     * another screen's playlist. When it holds this same logical playlist, the track it is on
     * stays current in the new copy.
     */
    private void adoptPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
        adapter.setPlaylist(newPlaylist);
        if (audioService != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            // A null service playlist counts as free; isSameAs decides whether the service's copy
            // is this playlist.
            if (currentPlaylist == null || currentPlaylist.isSameAs(newPlaylist)) {
                AudioItem currentItem = audioService.getCurrentItem();
                // Example: the service plays URL u, found at index 4 in the new copy, so the new
                // copy's current index becomes 4; a URL missing from the new copy leaves the index
                // as built.
                if (currentItem != null && newPlaylist.indexOfUrl(currentItem.url) != -1)
                    newPlaylist.setCurrentIndex(newPlaylist.indexOfUrl(currentItem.url));
                audioService.setPlaylist(newPlaylist);
                // retryCount is reset whenever the service gets a playlist from here.
                audioService.retryCount = 0;
            }
        }
    }

    /** The service plays the row's track; its TRACK_CHANGED broadcast then marks the row. */
    private void playTrackAt(int index)
    {
        // Does nothing while unbound, before the playlist arrives, or for an index out of range.
        if (audioService != null && playlist != null && playlist.isValidIndex(index)) {
            // Unlike adoptPlaylist, a tap always makes this screen's playlist the service's, even
            // if another screen's was playing.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            // The action comes from the service and the index from the row, sent in TRACK_INDEX.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev706481.app746394.extra.TRACK_INDEX", index);
            startService(intent);
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // If the playlist arrived before the binding, it reaches the service now; if it
            // arrives after, adoptPlaylist finds audioService already set.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            if (playlist != null)
                adoptPlaylist(playlist);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioService = null;
        }
    };

    /** Redraws the list when the service moves to another track, so the playing row is marked. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries nothing used here; all rows are redrawn.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles the manager's three broadcasts while the screen is started; a missing saved playlist
     * leads to an expand request, whose PLAYLIST_EXPANDED comes back here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev706481.app746394.Audio264210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the list is rebuilt from the track resource
                // arrays instead.
                expandPlaylist();
            }
            else {
                // PLAYLIST_LOADED or PLAYLIST_EXPANDED: the manager holds the new playlist.
                Playlist pl = Audio264210_PlaylistManager.getCurrentPlaylist();
                // A null playlist is ignored and the list keeps what it shows.
                if (pl != null)
                    adoptPlaylist(pl);
            }
        }
    }
}
