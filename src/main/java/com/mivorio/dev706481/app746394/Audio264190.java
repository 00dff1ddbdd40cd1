/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback by binding to AudioService and sending it action intents. The playlist either
 * comes from Audio264190_PlaylistManager or is built directly from resource arrays in onCreate.
 * The manager loads, saves and expands the list in a service, answers with broadcasts that
 * PlaylistManagerReceiver handles, and hands the Playlist object over through its static
 * current-playlist slot. onStart binds both services and registers three receivers, and onStop
 * undoes all of this, so connections and receivers exist only between those two calls. Shuffle and
 * repeat modes live in a private preferences file and are copied onto both the activity's playlist
 * and the service's. The track context menu sets sounds through a two-step permission flow, shares
 * track text and opens a track info dialog filled by background loaders.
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
 * The activity is its own click listener for the control buttons and the adapter's selection and
 * context-menu listener. Taps in the list come back through onTrackSelected, and long presses come
 * back through onCreateTrackContextMenu.
 */
public class Audio264190 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Builds "title (artist, album, year) url", leaving out missing parts. Example: title "Song",
     * artist "A", year "1999" and url "u" give "Song (A, 1999) u". An empty title falls back to
     * the URL alone, and a null item gives empty text. Text that is not empty is wrapped in
     * listening_to.
     */
    private String describeTrack(AudioItem item) {
        // Stays empty for a null item, so the final test returns empty text instead of a
        // listening_to message.
        String desc = "";
        if ( item != null )
        {
            desc = item.title;
            // A missing title makes the URL the whole text, and no artist, album or year is
            // appended in that branch.
            if ( desc == null || desc.length() <= 0 )
            {
                if ( item.url != null && item.url.length() > 0 )
                    desc = item.url;
                else
                    desc = "";
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean foundArtist = (artist != null) && (artist.length() > 0);
                boolean foundAlbum = (album != null) && (album.length() > 0);
                boolean foundYear = (year != null) && (year.length() > 0);
                // Only the parts that are present are joined with ", " inside the parentheses.
                // Example: no artist, album "B" and year "2001" give " (B, 2001)". With none of
                // the three present, no parentheses are added.
                if ( foundArtist || foundAlbum || foundYear )
                {
                    desc += " (";
                    if ( foundArtist )
                    {
                        desc += artist;
                        if ( foundAlbum )
                            desc += ", " + album;
                        if ( foundYear )
                            desc += ", " + year;
                    }
                    else if ( foundAlbum )
                    {
                        desc += album;
                        if ( foundYear )
                            desc += ", " + year;
                    }
                    else if ( foundYear )
                    {
                        desc += year;
                    }

                    desc += ")";
                }

                // Remote items get their URL after a space. A local item with only a title yields
                // just the title, so "Song" stays "Song".
                if ( item.isRemote() )
                    desc += ((desc.length() > 0) ? " " : "") + item.url;
            }
        }

        // Empty text is returned unwrapped so the share handlers can detect it and fall back to
        // the message built from the app name.
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * Background pass that reconciles AudioCacheService entries with the playlist and the player
     * state, and reports whether the list needs a redraw. All data is reached through the activity
     * field, which is dereferenced on the first line of doInBackground and so must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Void... nothing) {
            // Becomes true on any status or completed-flag write, so a pass that changes nothing
            // skips the adapter refresh in onPostExecute.
            boolean completedChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both connectivity flags are read once per pass, not once per item, so a change
                // during the loop is seen only by the next pass.
                boolean hasWifi = ConnectivityUtils.isCacheAvailable();
                boolean hasMobileData = ConnectivityUtils.isAvailable();

                if (activity.audioService != null) {
                    // When the service holds another playlist, isCurrentPlaylist is false. That
                    // alone is enough for every PLAYING or STREAMING entry below to be set to
                    // STOPPED, whatever isSame returns.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // isCancelled is checked before each item, so onStop's cancel(true) ends the
                    // pass at the next item boundary.
                    for (int n = 0, count = activity.playlist.size(); n < count && !isCancelled(); n++) {
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String key = item.url;
                            boolean isCurrentTrack = item.isSame(currentItem);

                            // See if we need to adjust the completed flag for the cache item.
                            if (activity.cacheService.hasItem(key)) {
                                // Only items that already have a cache entry are reconciled here.
                                // Items without one can still receive a status further down when
                                // they are the current track.
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // A completed entry keeps its flag only when the cache-available
                                // flag is set, the key is non-empty and a file exists at
                                // getPath(key). Any one of these failing clears the flag and marks
                                // the pass as changed.
                                if (cacheItem.completed) {
                                    // Clear the completed flag when the cached file is missing.
                                    boolean isAvailable = hasWifi && activity.cacheService != null && key != null && key.length() > 0 && (new File(activity.cacheService.getPath(key))).exists();
                                    if (!isAvailable) {
                                        activity.cacheService.setCompleted(key, false);
                                        completedChanged = true;
                                    }
                                }

                                CacheItem.Status status = cacheItem.status;
                                // A queued entry starts a download only when mobile data is
                                // reported available and the item is downloadable and not live.
                                // The arguments match the context menu's group 12 download.
                                if (hasMobileData && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive())
                                        activity.cacheService.download(item.url, false, false);
                                }
                                else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING mark survives only on the service's
                                    // current track of this same playlist. Every other such entry
                                    // is set to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(key, CacheItem.Status.STOPPED);
                                        completedChanged = true;
                                    }
                                }
                            }

                            // The current track's status is rewritten from the live player. It
                            // becomes STREAMING or PLAYING while playing and PAUSED while paused.
                            // A stopped player leaves the entry's status as the steps above left
                            // it.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.Status.STREAMING);
                                        completedChanged = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.Status.PLAYING);
                                        completedChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.Status.PAUSED);
                                    completedChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service: only check the completed flags.
                    for (int n = 0, count = activity.playlist.size(); n < count && !isCancelled(); n++) {
                        // Without a bound audio service, no status values are touched and only the
                        // completed flags are checked.
                        AudioItem item = activity.playlist.getItem(n);
                        if (item != null) {
                            String key = item.url;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.completed) {
                                    // This is the same availability test as in the service branch
                                    // above. A missing file or an empty key clears the completed
                                    // flag.
                                    boolean isAvailable = hasWifi && activity.cacheService != null && key != null && key.length() > 0 && (new File(activity.cacheService.getPath(key))).exists();
                                    if (!isAvailable) {
                                        activity.cacheService.setCompleted(key, false);
                                        completedChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return completedChanged;
        }

        @Override
        protected final void onPostExecute(Boolean refreshList) {
            // The whole adapter is redrawn only when the pass changed something and was not
            // cancelled. A null recyclerView or adapter skips the redraw.
            if (!isCancelled() && refreshList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        Audio264190 activity;
    }

    /**
     * -1 means not resolved yet; onCreate fills it from AppName.
     */
    int appNameId = -1;
    private CacheSyncTask cacheSyncTask;
    /**
     * pendingType and pendingIndex carry a sound request across the write-settings screen and the
     * runtime permission prompt. The type is 1 for ringtone, 2 for notification and 3 for alarm,
     * and the index is the list position. -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private boolean retainingInstance;

    /**
     * Mirrors AudioService broadcasts into the control bar, but only while isPlayingThisPlaylist
     * holds. Broadcasts that arrive while the service plays another playlist are dropped entirely,
     * errors and title changes included.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isActiveControl = isPlayingThisPlaylist();
            if (isActiveControl) {
                if ( "com.mivorio.dev706481.app746394.broadcast.STATE_CHANGED".equals(action) ) {
                    String stateString = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev706481.app746394.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the STATE extra is missing. The sender therefore
                    // has to put a valid PlaybackState name in every STATE_CHANGED broadcast.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing shows the service's now-playing text and shows pause. It stops
                        // the blink with the time view forced visible and resets the time to 0:00
                        // before the new track reports any position.
                        case Preparing: {
                            if ( audioService != null )
                                setTrackTitle(audioService.getNowPlayingText());
                            updateControls(true);
                            if ( blinkTimer != null && currentTimeView != null ) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ( seekBar != null )
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // seekBar is looked up again because onStop nulls it. The title is blanked
                        // unless it already shows the no_track text.
                        case Stopped: {
                            if ( seekBar == null )
                                seekBar = findViewById(R.id.seekbar);
                            if ( seekBar != null )
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updateControls(false);
                            if ( blinkTimer != null && currentTimeView != null ) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
                                setTrackTitle("");
                            break;
                        }
                        // Playing goes through updateSeekBar, which reloads max, position and
                        // total time and starts the one-second progress updater.
                        case Playing: {
                            updateSeekBar();
                            updateControls(true);
                            if ( blinkTimer != null && currentTimeView != null ) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Only Paused starts the blink. The other states stop it and force the
                        // time visible, since stopping alone would leave whatever visibility the
                        // last tick set.
                        case Paused: {
                            updateControls(false);
                            if ( blinkTimer != null )
                                blinkTimer.start();
                            break;
                        }
                        default:
                            break;
                    }

                    // Every state change redraws the list so rows follow the service. recyclerView
                    // is dereferenced without a check; onCreate has already assigned it, and
                    // onCreate would fail if the layout lacked it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                } else if ( "com.mivorio.dev706481.app746394.broadcast.POSITION_CHANGED".equals(action) ) {
                    if ( seekBar != null ) {
                        // The same position value drives the bar and the formatted time text. A
                        // missing extra counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev706481.app746394.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ( "com.mivorio.dev706481.app746394.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                    String text = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped, a non-empty text
                    // is replaced by "" unless the title already reads no_track, which matches the
                    // Stopped case above.
                    if ( text == null || text.length() == 0 )
                        text = getString(R.string.no_track);
                    else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)) )
                        text = "";
                    setTrackTitle(text);
                } else if ( "com.mivorio.dev706481.app746394.broadcast.ERROR".equals(action) ) {
                    String message = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.ERROR_MESSAGE");
                    // A broadcast without a message changes nothing.
                    if ( message != null ) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio264190_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label that the analytics hooks report alongside the activity title.
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static boolean enabled = true;
    /**
     * Shared by every instance. isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy. Most methods test it for
     * null, because it stays null until the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Last swatch received by onToolbarSwatchReady, applied as the control bar background.
     */
    private int toolbarColor;
    /**
     * Mirrors the title text so receivers can compare it with no_track. It is also saved under
     * StatusText and reapplied in onCreate.
     */
    private String statusText;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True while dialog 2 is meant to be visible. The OK button and a cancel clear it, and
     * onCreate uses it to choose a max age of 0 for loading.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The trackInfo fields are the text that onPrepareDialog puts into dialog 2. They are saved
     * and restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog 3 is looking up. It is non-null only during a lookup and is parcelled
     * into the saved state.
     */
    AudioItem infoItem;
    /**
     * Running lookup task. Dialog 3's cancel and onDestroy cancel it with interruption, and
     * showTrackInfo drops it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * When set, the next playlist hand-over starts track 0. onServiceConnected and refreshList
     * consume it and clear it after one use.
     */
    private boolean needsAutoPlay;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * goes through Audio264190_PlaylistManager and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev706481.app746394.AudioActivity", MODE_PRIVATE);
        if ( preferences != null ) {
            // valueOf either returns a constant or throws for an unknown stored name. repeatMode
            // is therefore null below only when getSharedPreferences returned null, and only then
            // do the playlist, service or OFF fallbacks apply.
            String repeatStr = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatStr);
        }

        if ( repeatMode == null ) {
            if ( playlist != null ) {
                repeatMode = playlist.repeatMode;
            } else if ( audioService != null ) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev706481.app746394.AudioActivity", MODE_PRIVATE);
        if ( preferences != null ) {
            // Same scheme as getRepeatMode, with SEQUENTIAL as the stored default and the final
            // fallback.
            String presetStr = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(presetStr);
        }

        if ( shuffleMode == null ) {
            if ( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it active. Every other mode resets the
     * drawable and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if ( indicator != null ) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain icon and
     * differ only in tint, active for ALL_TRACKS and inactive for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if ( indicator != null ) {
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and the playlist, then updates the icon. Saving it under
     * REPEAT_MODE makes getRepeatMode return it from now on. A null or empty announcement, as the
     * options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String announcement) {
        if ( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }

        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev706481.app746394.AudioActivity", MODE_PRIVATE);
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * Writes the mode to both playlists, reshuffles, saves under PLAYLIST_MODE and announces. The
     * activity playlist is reshuffled every time SHUFFLE is chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String announcement) {
        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only when its order differs from the activity list's,
            // or when there is no activity list. A service holding the same instance is therefore
            // not shuffled twice.
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) ) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev706481.app746394.AudioActivity", MODE_PRIVATE);
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE. A missing
     * TelephonyManager counts as a phone.
     */
    private boolean hasPhone() {
        boolean foundPhone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ( tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            foundPhone = false;
        return foundPhone;
    }

    /**
     * Before Android 6 (M) the write-settings permission needs no runtime grant, so only later
     * versions ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If writing is now allowed, a pending request moves on to the storage permission step;
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1)
                    setSoundWithPermission(pendingType, pendingIndex);
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        // The superclass still sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step of the sound flow. It stores the request, then asks the user to open the system
     * write-settings screen for this package. OK launches that screen with request code 50, and
     * Cancel or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        pendingType = type;
        pendingIndex = index;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev706481.app746394"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    // Cancel arrives in this listener as well, because showConfirmDialog passes
                    // the same listener to both buttons.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showConfirmDialog(msg, listener, onCancelListener);
    }

    /**
     * Second step of the sound flow, which needs WRITE_EXTERNAL_STORAGE. Without that permission
     * it either shows a rationale dialog first or requests it directly. The sound type is the
     * request code, so onRequestPermissionsResult knows which sound to set. With the permission,
     * the sound is set at once and the pending request cleared.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        String msg;
        DialogInterface.OnClickListener clickListener;
        DialogInterface.OnCancelListener cancelListener;
        boolean needDialog = false;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            needDialog = true;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                msg = getString(R.string.file_save_permission_request);
                clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingType still equals the type here; it was set at the top of
                                // this method, and only the cancel paths clear it.
                                ActivityCompat.requestPermissions(Audio264190.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                };
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(msg, clickListener, cancelListener);
            }
            else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
                // Note: Do not clear pendingType/pendingIndex - sequencing is handled in onRequestPermissionsResult().
            }
        }

        if (!needDialog) {
            // Types outside 1 to 3 set nothing but still clear the pending request below.
            switch (type) {
                case 1: {
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    // Handle Android 6 permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types that setSoundWithPermission passed to
        // requestPermissions, and pendingIndex says which track. Any other code goes to the
        // superclass. The pending request is cleared in every case, whether granted or not.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Checks that external storage is mounted, a playlist exists and the index is valid. The item
     * must not be a live stream, and a ringtone needs a phone. It then hands the item, the
     * playlist folder and the RingtoneManager type to SetRingtoneService. Each failed check shows
     * its own long toast instead.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if ( Environment.MEDIA_MOUNTED.equals(state) ) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        // getSoundName throws for values other than the three RingtoneManager
                        // types. Every caller here passes one of those constants.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // If there is no phone, you cannot set the ringtone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item is parcelled into the intent. The service, not this activity,
                        // does the actual setting and replies with RINGTONE_SET or ERROR
                        // broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev706481.app746394.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev706481.app746394.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev706481.app746394.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener serves both buttons, and the listeners tell them apart by the which argument.
     * Back or an outside tap goes to handleCancel instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener handlePositive, DialogInterface.OnCancelListener handleCancel) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, handlePositive)
                .setNegativeButton(android.R.string.cancel, handlePositive)
                .setOnCancelListener(handleCancel)
                .create()
                .show();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev706481.app746394.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev706481.app746394.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the service playlist in line with a newly loaded playlist.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Keeps the service's current index and playback state when it is already playing the
        // loaded list. Callers assign the field playlist to loadedPlaylist first, so the isSameInstance
        // test below compares the service list with the loaded one.
        if (audioService != null && loadedPlaylist != null) {
            // A bound service without a playlist skips the reconciliation and goes straight to the
            // hand-over below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetShuffleSeed();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    // A different playlist in the service returns early, so the service keeps its
                    // own list and is not handed the loaded one here.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Falls back to a search when the service's own index no longer points at its
                    // current item. The item is searched for in the loaded list, first as the same
                    // item and then by URL. Example: the service index is -1, and its current item
                    // with URL u sits at position 2 of the loaded list, so index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the loaded list leaves the list's own current index as
                    // it was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the service already holds this very
                // instance.
                loadedPlaylist.state = audioService.getState();
            }

            // This is reached whenever the service is bound and a list was loaded, including when
            // the service had no playlist. retryCount is reset to 0 on every hand-over, as it is
            // everywhere else in this class.
            audioService.setPlaylist(loadedPlaylist);
            // Cleared on every hand-over, as setPlaylist is elsewhere followed by the same reset.
            audioService.retryCount = 0;
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED starts an expansion, and an ERROR_EXPANDING error stops the refresh
     * spinner. A PLAYLIST_SAVED broadcast matches none of the branches and changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev706481.app746394.Audio264190.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Both flags are computed before the playlist field is replaced, so they compare
                // against the playlist shown before this load. A true value also means audioService
                // is non-null where it is used below.
                boolean matchesCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes are read from preferences before the swap, so the stored settings override
                // whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The Playlist object travels through a static slot on
                // Audio264190_PlaylistManager, not through the intent. A null there means nothing
                // is installed and the broadcast is ignored.
                Playlist loadedPlaylist = Audio264190_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back with the stored modes. The EXPANDED branch
                    // does not save here, because its request already set SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // Covers a service that held nothing or held the list shown before this load.
                    // It then receives the loaded list even when syncServicePlaylist returned
                    // early because the loaded list differs from its own.
                    if (matchesCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // A service that is paused on this playlist resumes the blinking time, because
                    // swapping the playlist does not send a new state broadcast.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev706481.app746394.Audio264190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the list is rebuilt from the resource arrays
                // through an expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev706481.app746394.Audio264190.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchesCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio264190_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (matchesCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops after every EXPANDED broadcast, even when the manager had no
                // playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev706481.app746394.Audio264190.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws for a status name it does not know. Statuses other than
                    // ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A single Toast is reused, so repeated announcements replace the text on screen instead of
     * queuing one toast after another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toast messages. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundName(int type) {
        String msg;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                msg = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                msg = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                msg = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return msg;
    }

    /**
     * Feature switches for the context menu entries and for placing share in the action bar. No
     * code in this class sets them to false.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    private Playlist playlist;

    private CacheStore cacheStore;
    private boolean cacheBound;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    private Toast toast = null;
    /**
     * Both colors start equal and are recomputed by applyThemeColor in onCreate and on every
     * toolbar swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding becomes true when bindService is called, and serviceBound becomes true only
     * in onServiceConnected. onStart binds only when neither is set, and onStop unbinds when
     * either is, so a bind that has not connected yet is still undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean blinkOn = false;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created during construction on the main thread, so loader callbacks that post through it run
     * their dialog work there.
     */
    private final Handler handler = new Handler();

    private View trackInfoView;

    private TextView titleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * URL of the live stream whose last lookup gave no info. isNewInfoUrl uses it to skip a repeat
     * lookup, and it is saved under LastBad7Html.
     */
    volatile String lastFailedInfoUrl;

    private int rotation = -1;

    /**
     * True only when the service is bound and holds a playlist that isSameAs this one. Most
     * control updates from the service are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The view is looked up only when the field is null, so the setter works both before the first
     * lookup and after a cached reference was cleared.
     */
    private void setCurrentTimeText(String text) {
        if ( currentTimeView == null )
            currentTimeView = findViewById(R.id.time_current);
        if ( currentTimeView != null )
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if ( totalTimeView == null )
            totalTimeView = findViewById(R.id.time_total);
        if ( totalTimeView != null )
            totalTimeView.setText(text);
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and still
     * compared with no_track.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if ( titleView == null )
            titleView = findViewById(R.id.track_title);
        if ( titleView != null )
            titleView.setText(text);
    }

    /**
     * Each tick flips the time view's visibility, so the time blinks while paused. Stopping the
     * timer leaves the last visibility in place, which is why callers also force VISIBLE.
     */
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        @Override
        public void run() {
            if ( currentTimeView != null ) {
                if ( blinkOn )
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Pulls the position from the service and reposts itself on the seek bar every 1000 ms, but
     * only while the service is playing. The loop therefore ends on its own after a pause or stop.
     * A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ( audioService != null && seekBar != null ) {

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if ( audioService.isPlaying() )
                    seekBar.postDelayed(progressUpdater, 1000); // re-run after a second
            }
        }
    };

    /**
     * Always looks the bar up again, since onStop nulls it. The bar is enabled only while the
     * service plays this playlist.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if ( seekBar != null ) {
            if ( audioService != null && isPlayingThisPlaylist() ) {
                seekBar.setEnabled(true);
                // With a track loaded, max comes from getDuration. Position and total time are
                // shown, with 0:00 for -1, and the progress loop starts if the service is playing.
                if ( audioService.hasTrack() ) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is read from the service only when titleView is null, as after
                    // playTrack or onStop cleared it.
                    if ( titleView == null )
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if ( audioService.isPlaying() )
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so progress set by the updater or by broadcasts
                        // does not loop back into seekTo. The time text follows the drag even when
                        // this playlist is not the service's.
                        if (fromUser && audioService != null) {
                            if ( isPlayingThisPlaylist() )
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // audioService is non-null here because this branch requires
                // isPlayingThisPlaylist.
                updateControls(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updateControls(boolean active) {
        // active alone is not enough: the second condition keeps play visible whenever the service
        // holds another playlist.
        boolean play = active && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (play)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (play)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * On connect, takes the service from the binder's reference, syncs the seek bar and the blink,
     * then reconciles playlists. An empty service receives this playlist. A service with an equal
     * list becomes the source, replacing this activity's object and the adapter's. A different
     * non-empty list is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A service that is already paused when the bind completes starts the blink. onStop
            // stopped the blink, so this is what restarts it after a return.
            if ( audioService.getState() == AudioService.PlaybackState.Paused ) {
                if ( blinkTimer != null )
                    blinkTimer.start();
            }

            if ( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // From here on, the activity, the adapter and the service share one Playlist
                    // object.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    // recyclerView was assigned in onCreate, which runs before onStart issues the
                    // bind.
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay runs only after the playlist hand-over, so playTrack finds a bound
                // service.
                if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            // The indicators are refreshed even when no playlist has been loaded yet, from the
            // stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // Every connect points the cache service at this activity's own cache file.
            cacheService.switchCache("Audio264190_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Marks the index current, then proceeds only if the adapter has an item there and the service
     * is bound. It hands over the playlist and sends the play action with TRACK_INDEX. titleView
     * is nulled so the next updateSeekBar reads the now-playing title again.
     */
    private void playTrack(int index) {
        if ( playlist != null ) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView is dereferenced without a check; onCreate sets it before any caller can
        // run.
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if ( item != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent startAudioService = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            startAudioService.putExtra("com.mivorio.dev706481.app746394.extra.TRACK_INDEX", index);
            startService(startAudioService);
            titleView = null;

            // If the service is not bound, it is bound with the same intent, and
            // onServiceConnected then runs updateSeekBar; otherwise updateSeekBar runs directly.
            if ( !serviceBound ) {
                serviceBinding = true;
                bindService(startAudioService, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Called from loader callbacks and error paths. It clears the lookup state at once, then on
     * the handler's thread removes progress dialog 3 and shows dialog 2. The dialog is filled from
     * the item and, when the info is not the empty value, from the stream info. Artist, album and
     * year are always blank here.
     */
    void showTrackInfo(final AudioItem item, final AudioItemInfo info) {
        infoTask = null;
        infoItem = null;
        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio264190.this.removeDialog(3);
                    if (info != null && info != AudioItemInfo.empty()) {
                        // The separator appears twice to leave a blank line: item title "Radio"
                        // and song "Hit" give "Radio", an empty line, then "Hit".
                        String delim = System.getProperty("line.separator");
                        if ( info.getSongTitle().length() > 0 )
                            trackInfoTitle = item.title + delim + delim + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // online is treated as a flag, so any non-zero value reads as online.
                        String info_online = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String metadata_current_listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        String metadata_peak_listeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        String metadata_max_listeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String metadata_bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = info_online + delim + metadata_current_listeners + delim + metadata_peak_listeners + delim + metadata_max_listeners + delim + metadata_bitrate;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio264190.this.showDialog(2);

                    // A stream that gave no info is not asked again.
                    if ((info == null || info == AudioItemInfo.empty()) && item.source.isLive() && isNewInfoUrl(item.url))
                        lastFailedInfoUrl = item.url;
                }
            });
        }
    }

    /** Ends the track info lookup. */
    void endTrackInfoLookup() {
        infoTask = null;
    }

    /** Clears the item whose info was looked up. */
    void clearPendingTrackInfoItem() {
        infoItem = null;
    }

    /** The looked-up fields are shown from the top when dialog 2 is prepared. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Dispatches control buttons by view id. Play hands the playlist to the service again and
     * starts the current index, or 0 without a playlist. Pause and stop only send their actions.
     */
    @Override
    public void onClick(View view) {
        if ( view == null )
            return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent startAudioService = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                startAudioService.putExtra("com.mivorio.dev706481.app746394.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startAudioService.putExtra("com.mivorio.dev706481.app746394.extra.PLAYER_TYPE", 0);
                startService(startAudioService);

                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // Previous and next go through the service when it plays this list. Otherwise they
            // move the local current index and redraw, or toast when there is no playlist.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, announcing the new one.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, announcing each step.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the control bar, wires the buttons, sets up the list and restores dialog and
        // menu state. It then obtains the playlist: through the manager service when the list is
        // expandable, or built directly from resource arrays otherwise.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio264190_activity_title);

        // With View.NO_ID the inflated controls keep the id from their own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if ( stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if ( view == null ) {
                // If the stub inflates nothing, the stub is hidden and the button lookups below
                // find no views.
                stub.setVisibility(View.GONE);
            }
        }

        if ( playButton == null )
            playButton = findViewById(R.id.play);
        if ( playButton != null )
            playButton.setOnClickListener(this);

        if ( pauseButton == null )
            pauseButton = findViewById(R.id.pause);
        if ( pauseButton != null )
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if ( prevButton != null ) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if ( nextButton != null ) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if ( shuffleButton != null ) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if ( repeatButton != null ) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // recyclerView is required; it is dereferenced here and in several handlers without a null
        // check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(Audio264190.this);
        recyclerView.setLayoutManager(layoutManager);

        if ( appNameId == -1 )
            appNameId = AppName.getResId(this);

        // Also counts a lookup in progress, because infoItem is saved only while a lookup is
        // pending.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedInfoUrl = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = infoItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored title is pushed to the view at once, before any service broadcast
            // arrives.
            if ( statusText != null )
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needsAutoPlay = false;
        // When the manager is already loading or expanding, no new request is sent, and the
        // eventual broadcast installs the playlist.
        if (!Audio264190_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable lists load the saved JSON through the manager, and the result arrives as
            // a broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio264190_track_types, R.array.Audio264190_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While an info dialog is being restored, a max age of 0 is passed instead.
                loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio264190/playlist_746394_706481_264190";
                Playlist.PlaylistExpander trackExpander = expander
                        .withTracks(this, R.array.Audio264190_track_files, R.array.Audio264190_track_titles, R.array.Audio264190_track_descriptions, R.array.Audio264190_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.activityClassName = getClass().getName();
                // The non-expandable path builds the playlist synchronously and needs no manager
                // round trip, so the list is filled at once.
                playlist = trackExpander.build();
                refreshList();
            }
        } else {
            // A fresh start computes expandability here, while a restored instance keeps the saved
            // flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio264190_track_types, R.array.Audio264190_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only the spinner is restored; the expansion already running will send
            // PLAYLIST_EXPANDED.
            if ( Audio264190_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null )
            rotation = display.getRotation();

        // -1 asks applyThemeColor to derive its colors from the toolbar theme instead of a swatch.
        applyThemeColor(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareInActionBar set, share is pinned to the action bar with its icon; otherwise it
        // is removed from the menu.
        if (shareInActionBar) {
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

        // refreshItem is kept only when the refresh action is wanted. A spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if ( shuffleItem != null ) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if ( subMenu != null ) {
                // Re-checks the submenu entry matching the stored shuffle mode each time the menu
                // opens.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if ( checkedItem != null )
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if ( repeatItem != null ) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if ( subMenu != null ) {
                int checkedId;
                // Unknown repeat values check the off entry, as OFF does.
                switch (getRepeatMode()) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if ( checkedItem != null )
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the trackInfo fields on every show, not only when created.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if ( titleView != null )
                    if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                boolean found = false;
                // Each section's heading, divider and text are shown only when its text is
                // non-empty and hidden together otherwise. The same pattern repeats for album,
                // year, stream info and description.
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    found = true;
                    if ( artistHeading != null )
                        artistHeading.setVisibility(View.VISIBLE);
                    if ( artistLine != null )
                        artistLine.setVisibility(View.VISIBLE);
                    if ( artistText != null ) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                if ( !found ) {
                    if ( artistHeading != null )
                        artistHeading.setVisibility(View.GONE);
                    if ( artistLine != null )
                        artistLine.setVisibility(View.GONE);
                    if ( artistText != null )
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                found = false;
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    found = true;
                    if ( albumHeading != null )
                        albumHeading.setVisibility(View.VISIBLE);
                    if ( albumLine != null )
                        albumLine.setVisibility(View.VISIBLE);
                    if ( albumText != null ) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                if ( !found ) {
                    if ( albumHeading != null )
                        albumHeading.setVisibility(View.GONE);
                    if ( albumLine != null )
                        albumLine.setVisibility(View.GONE);
                    if ( albumText != null )
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                found = false;
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    found = true;
                    if ( yearHeading != null )
                        yearHeading.setVisibility(View.VISIBLE);
                    if ( yearLine != null )
                        yearLine.setVisibility(View.VISIBLE);
                    if ( yearText != null ) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                if ( !found ) {
                    if ( yearHeading != null )
                        yearHeading.setVisibility(View.GONE);
                    if ( yearLine != null )
                        yearLine.setVisibility(View.GONE);
                    if ( yearText != null )
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                found = false;
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    found = true;
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if ( shoutcastText != null ) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                if ( !found ) {
                    if ( shoutcastHeading != null )
                        shoutcastHeading.setVisibility(View.GONE);
                    if ( shoutcastLine != null )
                        shoutcastLine.setVisibility(View.GONE);
                    if ( shoutcastText != null )
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                found = false;
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    found = true;
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility(View.VISIBLE);
                    if ( descriptionText != null ) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollView != null ) {
                            // The scroll is restored through post, so it runs after the new
                            // description text is laid out. This happens only when a description
                            // exists.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                if ( !found ) {
                    if ( descriptionHeading != null )
                        descriptionHeading.setVisibility(View.GONE);
                    if ( descriptionLine != null )
                        descriptionLine.setVisibility(View.GONE);
                    if ( descriptionText != null )
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 runs a lookup. Live items go to a stream lookup unless their URL is in
            // lastFailedInfoUrl. Assets are read through a file descriptor, and other items through
            // their URL. Each result ends in showTrackInfo, which swaps this dialog for dialog 2.
            final AudioItem item = infoItem;
            // A null item, as after a cancelled lookup, leads to the removal branch at the end.
            if ( item != null ) {
                if ( item.source.isLive() ) {
                    // A live stream already in lastFailedInfoUrl skips the network and shows only
                    // the item's own fields.
                    if ( isNewInfoUrl(item.url) ) {
                        infoItem = item;
                        TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                            @Override
                            public void onResult(final AudioItemInfo info) {
                                showTrackInfo(item, info);
                            }
                        };

                        TrackInfoLoader task = new TrackInfoLoader(listener);
                        infoTask = task;
                        task.execute(item.url);
                    }
                    else {
                        showTrackInfo(item, AudioItemInfo.empty());
                    }
                }
                else {
                    infoItem = item;

                    TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
                        @Override
                        public void onResult(final AudioItemInfo info) {
                            showTrackInfo(item, info);
                        }
                    };

                    if ( item.isAsset() ) {
                        AssetTrackInfoLoader task = new AssetTrackInfoLoader(listener);
                        infoTask = task;
                        try {
                            String assetKey = item.url;
                            String sourcePath = playlist != null ? playlist.folder : null;
                            // Asset keys get the playlist folder as a prefix when one is set.
                            // Folder "music" and url "a.mp3" open "music/a.mp3".
                            if ( sourcePath != null && !"".equals(sourcePath) )
                                assetKey = sourcePath + "/" + assetKey;
                            task.execute(getAssets().openFd(assetKey));
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the dialog still completes with empty
                            // info. The result is posted, so it runs after this prepare returns.
                            ex.printStackTrace();
                            infoTask = null;
                            infoItem = null;
                            if ( handler != null ) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, AudioItemInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        UrlTrackInfoLoader task = new UrlTrackInfoLoader(listener);
                        infoTask = task;
                        task.execute(item.url);
                    }
                }
            }
            else {
                // With no item to look up, the progress dialog is removed on the next loop.
                if ( handler != null ) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio264190.this.removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns false for a null URL and for the URL stored in lastFailedInfoUrl. Live items with that URL
     * skip the network lookup and show empty info.
     */
    private boolean isNewInfoUrl(String url) {
        return url != null && !url.equals(lastFailedInfoUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Dialog 2 inflates trackInfoView once and keeps it; onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll position.
        if (id == 2) {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            Audio264190.this.showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        else if (id == 3) {
            // Dialog 3 is an indeterminate progress dialog; cancelling it stops the lookup.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The dialog is removed only when a task is running. With no task, the normal
                    // cancel just dismisses it.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        infoItem = null;
                        removeDialog(3);
                    }
                }
            });
        }
        else {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    private static String eventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if ( audioService != null ) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }
            // Shuffle entries leave consumed false, so the superclass also receives them.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat entries need a playlist. Without one they fall through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.refresh: {
                // The list position is saved before a refresh, so refreshList can scroll back once
                // the new playlist arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.share: {
                // Note: Allow sharing even if playlist is null - just won't include URL.
                String shareMessage = "";

                // The service's now-playing text wins over the list, and remote items add their
                // URL. Title "Song" with remote URL u gives the listening_to text for "Song", a
                // space, then u. A no_track title is skipped, leaving only the URL.
                if ( audioService != null && audioService.hasTrack() )
                {
                    String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) )
                        shareMessage = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null && currentItem.isRemote() )
                        shareMessage += ((shareMessage.length() > 0) ? " " : "") + currentItem.url;
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                    shareMessage = describeTrack(playlist.getCurrentItem());

                // An empty message falls back to listening_to with the app name.
                if ( shareMessage.length() == 0 )
                    shareMessage = getString(R.string.listening_to, AppName.getText(this, appNameId));
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                consumed = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
        }

        if ( !consumed )
            consumed = super.onOptionsItemSelected(item);
        return consumed;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds AudioService only when no bind is already pending or done. The cache service is
        // bound unconditionally, and the three receivers are registered.
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        if ( !serviceBound && !serviceBinding ) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev706481.app746394.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev706481.app746394.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // onStop nulls every receiver field, so each start registers exactly one receiver of each
        // kind.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev706481.app746394.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev706481.app746394.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev706481.app746394.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev706481.app746394.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev706481.app746394.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev706481.app746394.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev706481.app746394.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev706481.app746394.Audio264190.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev706481.app746394.Audio264190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev706481.app746394.Audio264190.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev706481.app746394.Audio264190.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev706481.app746394.Audio264190.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistFilter);
        }

        // Refreshes the bar from any service reference still held; after a fresh bind,
        // onServiceConnected repeats this.
        updateSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and current track, which refreshList reads back.
        saveListPosition();
        retainingInstance = false;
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
    protected void onDestroy() {
        // Cancels any running info lookup with interruption and drops the service reference.
        // Unbinding was already done in onStop.
        super.onDestroy();
        if ( infoTask != null ) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;

        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // infoItem is saved only during a lookup, which onCreate uses to restart dialog 3's work.
        if ( infoItem != null )
            outState.putParcelable("GettingTrackInfo", infoItem);
        outState.putString("LastBad7Html", lastFailedInfoUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while it is showing.
        // Otherwise the last stored value is saved.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if ( playlistExpandable && !Audio264190_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        // Cancelling stops the cache pass at its next item.
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The cache connection is unbound unconditionally, which matches onStart's unconditional
        // bind.
        unbindService(cacheConnection);
        // onServiceConnected starts the blinking again after the next start's bind.
        blinkTimer.stop();

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so that the next start looks them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return, an expanded status triggers a new expansion; a saved status reloads with the
        // one-day max age.
        if (playlistExpandable) {
            // The status read here decides between expanding again and reloading the saved file.
            AdManager.refresh();
            PlaylistStatus status = Audio264190_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int themeColor) {
        // A swatch of -1 keeps the old background. The theme color is applied in both cases, and
        // -1 there means derive it from the theme.
        if ( swatch != -1 ) {
            toolbarColor = swatch;
            LinearLayout layout = findViewById(R.id.music_controls);
            if ( layout != null )
                layout.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColor(themeColor);
    }

    private void applyThemeColor(int themeColor) {
        // Active tints the transport buttons and the texts, and inactive tints shuffle and repeat.
        // The indicator updates later re-tint those two for active modes. Without a toolbar theme,
        // inactive equals active.
        if (themeColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
        }
        else {
            this.activeColor = themeColor;
        }

        inactiveColor = activeColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if ( themeId != 0 )
            inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), activeColor);

        ImageView playButton = findViewById(R.id.play);
        if ( playButton != null )
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = findViewById(R.id.pause);
        if ( pauseButton != null )
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = findViewById(R.id.track_title);
        if ( titleView != null )
            titleView.setTextColor(activeColor);

        TextView currentTimeView = findViewById(R.id.time_current);
        if ( currentTimeView != null )
            currentTimeView.setTextColor(activeColor);

        ImageView prevButton = findViewById(R.id.prev);
        if ( prevButton != null )
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = findViewById(R.id.next);
        if ( nextButton != null )
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if ( shuffleButton != null )
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if ( repeatButton != null )
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = findViewById(R.id.time_total);
        if ( totalTimeView != null )
            totalTimeView.setTextColor(activeColor);
    }

    /**
     * Creates the adapter on first use or swaps its playlist, then scrolls to the position saved
     * under listIndex, 0 when none was saved.
     */
    private void refreshList()
    {
        if ( recyclerView != null ) {
            if ( recyclerView.getAdapter() == null ) {
                TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio264190);
                recyclerView.setAdapter(adapter);
            }
            else {
                TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if ( state != null ) {
                int listIndex = state.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if ( needsAutoPlay && playlist != null && audioService != null ) {
                boolean isSelectedPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts track 0 when the service is stopped, or paused on a different
                // playlist. A service paused on this playlist stays paused. The flag is cleared
                // either way.
                boolean autoPlay = audioService.isStopped() || ((audioService.isPaused() && !isSelectedPlaylist));
                if ( autoPlay )
                    playTrack(0);
                needsAutoPlay = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, together with the playlist's state and
     * current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION)
                firstVisibleIndex = 0;

            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

                    if ( playlist != null ) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int sourcePosition) {
        // Group ids encode the action: 1 ringtone, 2 notification, 3 alarm, 4 share and 6 info.
        // Item ids carry the list position, which onContextItemSelected reads back.
        if ( playlist != null && playlist.isValidIndex(sourcePosition) ) {
            AudioItem item = playlist.getItem(sourcePosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, sourcePosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that report a phone.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, sourcePosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, sourcePosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, sourcePosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, sourcePosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed;

        // The item id is the list position and the group id picks the action. Groups 11 to 19 are
        // handled here too, for downloads, playback and cache entries.
        int position = item.getItemId();
        if ( position != RecyclerView.NO_POSITION ) {
            switch (item.getGroupId()) {
                case 1: {
                    // When writing settings is already allowed, the flow goes straight to the
                    // storage permission step.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(2, position);
                        else
                            requestWriteSettingsPermission(2, position);
                    }
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(3, position);
                        else
                            requestWriteSettingsPermission(3, position);
                    }
                    break;
                }

                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // An item with neither title nor URL falls back to the app-name
                                // message.
                                String shareMessage = describeTrack(audioItem);
                                if ( shareMessage.length() == 0 )
                                    shareMessage = getString(R.string.listening_to, AppName.getText(this, appNameId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // Dialog 3's onPrepareDialog reads infoItem, so it is set before
                            // showDialog.
                            infoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                // Without a bound cache service, the same request goes out as a
                                // DOWNLOAD intent. The bound call passes true as its third
                                // argument where the intent sets AUTOPLAY to true.
                                cacheService.download(audioItem.url, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev706481.app746394.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev706481.app746394.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev706481.app746394.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev706481.app746394.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev706481.app746394.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev706481.app746394.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }

                case 14: {
                    // Groups 14 and 15 both play the chosen position.
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 15: {
                    playTrack(position);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: {
                    if (audioService != null) {
                        // Pause and stop act only on the service's current track of this playlist;
                        // any other position does nothing.
                        boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null) {
                        boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }

                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        // For the playing track, resetting seeks to 0 and stores progress 0 in the
                        // cache. For other tracks only the cache value changes, which needs a
                        // bound cache service. The list redraws when anything changed.
                        boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(position), 0);
                            }
                            refresh = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUrl(position), 0);
                                refresh = true;
                            }
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.url);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev706481.app746394.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev706481.app746394.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default:
                    // Unknown groups return here, skipping consumed = true.
                    return super.onContextItemSelected(item);
            }
            consumed = true;
        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager to load the JSON file, passing the max age through as MAX_AGE_MILLISECS:
     * one day normally and 0 while an info dialog is restored. The answer comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev706481.app746394.Audio264190.PlaylistManager.action.LOAD",
                null,
                this,
                Audio264190_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", "Audio264190_playlist.json");
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev706481.app746394.Audio264190.PlaylistManager.action.SAVE",
                null,
                this,
                Audio264190_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", "Audio264190_playlist.json");
        // The playlist travels through the manager's static slot, which is filled before the SAVE
        // intent is sent.
        Audio264190_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager's slot with an expander-built playlist carrying the id and modes, built
     * without withTracks. The resource array ids are passed so the service can fill and then save
     * the list. The answer comes back as PLAYLIST_EXPANDED or as an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev706481.app746394.Audio264190.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio264190_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio264190/playlist_746394_706481_264190";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio264190_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264190_track_files);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264190_track_titles);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264190_track_descriptions);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264190_track_types);
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", "Audio264190_playlist.json");
        intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Before the menu exists, the request is kept in startProgressWhenReady and carried out by
        // onCreateOptionsMenu.
        if ( refreshItem != null ) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if ( refreshItem != null ) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onTrackSelected(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if ( position >= 0 ) {
            playTrack(position);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

}
