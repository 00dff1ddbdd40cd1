/*
 * Drives an audio player screen with a RecyclerView track list, play, pause, stop, previous and
 * next buttons, shuffle and repeat indicators, a seek bar with time labels, a per-track context
 * menu and a track info dialog. onCreate either builds the playlist straight from resource arrays
 * or asks Audio264237_PlaylistManager to load or expand it, and the manager answers with
 * broadcasts that PlaylistManagerReceiver handles. onStart binds AudioService and
 * AudioCacheService and registers the receivers, and onStop undoes each of these, so service calls
 * and broadcast-driven UI updates happen between those two callbacks. When AudioService connects,
 * the activity's playlist is handed to it, or replaced by the service's own instance when both
 * describe the same list; several controls and every AudioServiceReceiver update then act only
 * while isPlayingThisPlaylist holds. Shuffle and repeat modes are kept in SharedPreferences and
 * copied onto both the local and the service playlist whenever they change.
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
 * Acts as the click listener for every control button wired in onCreate, and as the
 * TrackListAdapter callback target for row taps and row context menus, so list and controls share
 * the fields below.
 */
public class Audio264237 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackContextMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a ringtone, notification or alarm request once the user returns.
     */
    private static final int SET_RINGTONE_REQUEST = 50;
    /**
     * Dialog ids for the legacy showDialog mechanism: onCreateDialog builds each dialog once and
     * onPrepareDialog refreshes it on every show.
     */
    static final int TRACK_INFO = 2;
    static final int GET_TRACK_INFO = 3;
    private static final String PLAYER_TYPE_EXTRA = "com.mivorio.dev706481.app746394.extra.PLAYER_TYPE";
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACKINDEX_EXTRA = "com.mivorio.dev706481.app746394.extra.TRACK_INDEX";
    private static final String STATUS_EXTRA = "com.mivorio.dev706481.app746394.PlaylistManager.extra.STATUS";
    private static final String APPLICATION_ID = "com.mivorio.dev706481.app746394";
    /**
     * The pair records which action (one of the *_ITEM_ID values) and which track index wait for a
     * permission; -1 in either means nothing is pending, and every completion, denial or cancel
     * path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    int appNameId = -1;
    private static final String NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev706481.app746394.broadcast.NOW_PLAYING_TEXT_CHANGED";
    /**
     * Used as a context menu group id, next to the *_ITEM_ID values and the group ids 11 to 19
     * decoded in onContextItemSelected.
     */
    private static final int SHOW_TRACK_INFO = 6;
    private static final String NOW_PLAYING_TEXT_EXTRA = "com.mivorio.dev706481.app746394.extra.NOW_PLAYING_TEXT";
    private static final String SEEK_POSITION_EXTRA = "com.mivorio.dev706481.app746394.extra.SEEK_POSITION";
    private static final String POSITION_CHANGED = "com.mivorio.dev706481.app746394.broadcast.POSITION_CHANGED";
    private static final String STATE_EXTRA = "com.mivorio.dev706481.app746394.extra.STATE";
    private static final String STATE_CHANGED = "com.mivorio.dev706481.app746394.broadcast.STATE_CHANGED";
    private static final String TRACK_CHANGED = "com.mivorio.dev706481.app746394.broadcast.TRACK_CHANGED";
    private static final String ERROR = "com.mivorio.dev706481.app746394.broadcast.ERROR";
    private static final String SERVICE_INTENT_ACTION = "com.mivorio.dev706481.app746394.audio.action.START";
    /**
     * Keys in the PREFERENCES_NAME preferences file; the values stored under them are enum
     * constant names that getShuffleMode and getRepeatMode read back with valueOf.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String PREFERENCES_NAME = "com.mivorio.dev706481.app746394.AudioActivity";
    /**
     * Passed to the playlist manager on load, save and expand, so all three operations work on the
     * same stored file.
     */
    private static final String PLAYLIST_FILENAME = "Audio264237_playlist.json";
    /**
     * These ids do double duty: each is a context menu group id and, in
     * checkStoragePermissionAndSet, the request code for the storage permission, which lets
     * onRequestPermissionsResult tell which sound type to set.
     */
    private static final int RINGTONE_ITEM_ID = 1;
    private static final int NOTIFICATION_ITEM_ID = 2;
    private static final int ALARM_ITEM_ID = 3;
    private static final int SHARE_ITEM_ID = 4;
    private static final String TYPE_EXTRA = "com.mivorio.dev706481.app746394.SetRingtoneService.RINGTONE_TYPE";
    /**
     * String resource ids for the toasts shown when the shuffle and repeat buttons cycle the mode.
     */
    private static final int REPEATING_ALL = R.string.repeating_all_songs;
    private static final int REPEATING_SINGLE = R.string.repeating_current_song;
    private static final int REPEAT_IS_OFF = R.string.repeat_is_off;
    private static final int SHUFFLE_ON = R.string.audio_shuffle_is_on;
    private static final int SHUFFLE_OFF = R.string.audio_shuffle_is_off;
    /**
     * Static, so one checker instance serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker ();
    /**
     * ARGB fallback colors; applyThemeColor replaces both from the toolbar theme or from the
     * swatch text color, and the indicators pick one or the other to show on or off.
     */
    private int primaryColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called but the connection may not have arrived yet; together
     * with serviceBound it keeps onStart from binding twice and tells onStop that an unbind is
     * owed.
     */
    private boolean bindRequested = false;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Vertical scroll offset of the track info text; saved in onSaveInstanceState and applied in
     * onPrepareDialog so a rotated dialog reopens at the same place.
     */
    int trackInfoScrollY;
	private String statusText;
	String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched; non-null from the context menu choice until showTrackInfo
	 * or a cancel clears it, and saved in the bundle so a rotation restarts the lookup.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;

    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private CacheStore cacheClient;
	private CacheSyncTask cacheSyncTask;

	volatile String lastFailedInfoUrl;
	/**
	 * True when the playlist is loaded or expanded through the manager service rather than built
	 * in place; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private int toolbarColor;
	private boolean autoPlayPending;
	private boolean retainedForConfigChange;
    /**
     * Menu item whose action view shows refresh progress; null whenever the menu has not been
     * created or the refresh action was removed from it.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh started before refreshItem existed, so onCreateOptionsMenu can expand
     * the action view once the menu is built.
     */
    private boolean startProgressPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is saved
	 * across rotations.
	 */
	private boolean needRefreshAction;
	private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Switches for which context menu entries onCreateTrackContextMenu adds and which
     * onContextItemSelected acts on.
     */
    private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
	private boolean cacheBound = false;
	/**
	 * Phase of the paused-time blink; the blinker applies the current value and then flips it.
	 */
	private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; dialog and
     * UI work from task callbacks goes through it.
     */
    private final Handler handler = new Handler ();
    /**
     * Display rotation taken at the end of onCreate.
     */
    private int lastRotation = -1;

	/**
	 * Receives the AudioService instance after bindService; the work below depends on the
	 * activity's playlist already existing, so a playlist that arrives later is passed to the
	 * service by PlaylistManagerReceiver instead.
	 */
	private ServiceConnection audioConnection = new ServiceConnection ()
    {
        @Override
        public final void onServiceConnected (ComponentName serviceClassName, IBinder service)
        {
        	// The binder carries a reference to the service itself, so calls below go straight to
        	// the service object in this process.
        	audioService = (AudioService) ((ServiceBinder) service).serviceRef.get ();
	        serviceBound = true;
	        updateSeekBar ();
            // A connection that finds the service paused starts the time blink, matching what
            // AudioServiceReceiver does for a Paused broadcast.
            if (audioService.getState () == AudioService.PlaybackState.Paused)
            {
				if (blinker != null)
					blinker.start ();
            }
            // Three cases: a service with no or an empty playlist receives this one; a service
            // already holding the same list keeps its own instance, which the activity adopts; a
            // service playing a different list is left untouched.
            if (playlist != null && audioService != null)
            {
                final Playlist current = audioService.getPlaylist ();
                if (current == null || current.size () == 0)
                {
                    audioService.setPlaylist (playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume (false);
                }
	            else if (playlist.isSameAs (current))
	            {
	            	// Adopting the service's instance means both sides share one current index and
	            	// state, so the list highlights the track the service is really on.
	            	playlist = current;
	            	audioService.retryCount = 0;
	            	audioService.setAutoResume (false);
                    // The adapter still points at the old instance and must be moved to the shared
                    // one.
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter ();
                    if (adapter != null)
                    	adapter.setPlaylist (current);
	            }
            	// autoPlayPending asks for the first track once the service exists. It is cleared
            	// here so a later reconnect does not restart playback.
            	if (autoPlayPending)
            	{
            		playTrackAt (0);
            		autoPlayPending = false;
            	}
            }
			// Indicators are refreshed from preferences even when no playlist is handed over.
			updateShuffleIndicator (getShuffleMode ());
			updateRepeatIndicator (getRepeatMode ());
        }

        @Override
        public final void onServiceDisconnected (ComponentName name)
        {
	        serviceBound = false;
        }
    };

    /**
     * Binds the cache service for download status, progress and cached file paths; calls on
     * cacheService elsewhere are skipped while it is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection ()
    {
        @Override
        public final void onServiceConnected (ComponentName serviceClassName, IBinder service)
        {
	        cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get ();
	        cacheBound = true;
	        // Points the cache service at this activity's cache file as soon as it connects.
	        cacheService.switchCache ("Audio264237_cache.dat");
        }

        @Override
        public final void onServiceDisconnected (ComponentName name)
        {
	        cacheBound = false;
	        cacheClient = null;
        }
    };

    /* toggles the current time display while playback is paused */
    private RepeatingTimer blinker = new RepeatingTimer (new Runnable ()
    {
    	@Override
    	public final void run ()
    	{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility (View.VISIBLE);
				else
					currentTimeView.setVisibility (View.INVISIBLE);
				// Each run shows or hides the label from the current phase and then flips it, so
				// successive runs alternate visible and invisible.
				blinkVisible = !blinkVisible;
			}
    	}
    });

	/**
	 * Polls the service position into the seek bar and time label; it re-posts itself one second
	 * later only while the service reports playing, so the loop ends on pause or stop and
	 * updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable ()
	{
		@Override
		public final void run ()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
        			int position = audioService.getPosition ();
        			// A position of -1 means the service has none to report, and the label shows
        			// 0:00.
        			if (position != -1)
        			{
        				seekBar.setProgress (position);
        				setCurrentTimeText (TimeFormatter.format (position));
        			}
        			else
        			{
        				seekBar.setProgress (position);
        				setCurrentTimeText ("0:00");
        			}
        			if (audioService.isPlaying ())
        			    seekBar.postDelayed (progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Reacts to broadcasts from Audio264237_PlaylistManager about load, expand and error results;
	 * PLAYLIST_SAVED is registered in onStart but has no branch here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();
			boolean playing;
			if ("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.broadcast.PLAYLIST_LOADED".equals (action))
			{
				if (audioService != null)
				{
	                // Evaluated before the playlist field is replaced, so it compares the service
	                // against the list shown until now; a service with no playlist also counts as
	                // playing this list.
	                playing = (audioService.getPlaylist () == null || audioService.getPlaylist ().isSameAs (playlist));
	            }
				else
					playing = false;
				// The loaded file carries its own modes; the user's stored choices are read first
				// and written onto the new playlist so a reload never changes them.
				Playlist.RepeatMode lastRepeatMode = getRepeatMode ();
				Playlist.ShuffleMode lastShuffleMode = getShuffleMode ();
				Playlist pl = Audio264237_PlaylistManager.getLoadedPlaylist ();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = lastRepeatMode;
					playlist.shuffleMode = lastShuffleMode;
					// Hands the new list to the service and carries over its current track before
					// the adapter is refreshed.
					applyPlaylist (playlist);
					refreshList ();
		            updateShuffleIndicator (getShuffleMode ());
		            updateRepeatIndicator (getRepeatMode ());
		            // Saves the loaded list back through the manager with the modes reapplied.
		            savePlaylist ();
		            // Only a service that was on this list, or had none, is switched to the new
		            // instance.
		            if (playing)
		            {
		                audioService.setPlaylist (playlist);
		            	audioService.retryCount = 0;
		            }
		            // The seek bar and pause blink are brought up to date only after the service
		            // may hold the new list.
		            updateSeekBar ();
					if (audioService != null && isPlayingThisPlaylist ())
					{
						if (audioService.getState () == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start ();
						}
					}
				}
			}
			else if ("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals (action))
			{
				// No stored playlist could be used, so it is rebuilt from the resource arrays; the
				// result returns as PLAYLIST_EXPANDED.
				expandPlaylist ();
			}
			else if ("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals (action))
			{
				// Same decision as for PLAYLIST_LOADED; unlike that branch, no save is requested
				// here, since expandPlaylist asks the manager to save after expanding.
				if (audioService == null)
					playing = false;
				else
					playing = (audioService.getPlaylist () == null || audioService.getPlaylist ().isSameAs (playlist));
				final Playlist.RepeatMode lastRepeatMode = getRepeatMode ();
				final Playlist.ShuffleMode lastShuffleMode = getShuffleMode ();
				final Playlist pl = Audio264237_PlaylistManager.getLoadedPlaylist ();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = lastRepeatMode;
					playlist.shuffleMode = lastShuffleMode;
					applyPlaylist (playlist);
					refreshList ();
                    updateShuffleIndicator (getShuffleMode ());
                    updateRepeatIndicator (getRepeatMode ());
					if (playing)
					{
			            audioService.setPlaylist (playlist);
			            audioService.retryCount = 0;
					}
				}
				// The refresh spinner is collapsed even when no playlist came back.
				collapseRefreshAction ();
			}
			else if ("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.broadcast.ERROR".equals (action))
			{
				String status = intent.getStringExtra (STATUS_EXTRA);
				if (status != null)
				{
					// The status extra is an enum constant name; only ERROR_EXPANDING leads to an
					// action, stopping the refresh spinner.
					PlaylistStatus error = PlaylistStatus.valueOf (status);
					switch (error)
					{
					case ERROR_EXPANDING:
						collapseRefreshAction ();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache service's records with the playlist: completed
	 * entries whose file is gone are marked incomplete, queued downloads are started, and play
	 * status flags follow the service. The activity field must be assigned before execute, because
	 * doInBackground reads everything through it.
	 */
	final class CacheSyncTask extends AsyncTask <Void, Void, Boolean>
	{
		Audio264237 activity;

		@Override
		final protected Boolean doInBackground (Void [] params)
		{
			boolean changed = false;
			// Nothing is checked without a playlist and a connected cache service, and the result
			// is then false.
			if (activity.playlist != null && activity.cacheService != null)
			{
				final boolean storageReady = ConnectivityUtils.isCacheAvailable ();
				final boolean downloadAllowed = ConnectivityUtils.isAvailable ();
				if (activity.audioService != null)
				{
        			// With the service on another list, AudioItem.empty() is used as the current
        			// item, so no item in this list counts as the playing one.
        			final boolean playing = activity.playlist.isSameAs (activity.audioService.getPlaylist ());
        			final AudioItem currentItem = (playing) ? activity.audioService.getCurrentItem () : AudioItem.empty ();
        			// The loop also ends early once the task is cancelled, for example by onStop.
        			for (int i = 0, count = activity.playlist.size (); i < count && ! isCancelled (); i++)
        			{
        				AudioItem item = activity.playlist.getItem (i);
        				if (item != null)
        				{
                            String url = item.url;
                            boolean isTrackPlaying = item.isSame (currentItem);
                            if (activity.cacheService.isCached (url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem (url);
                                // A completed entry is only trusted when the file exists; with
                                // storage unavailable fileExists stays false, so every completed
                                // entry is marked incomplete.
                                if (cacheItem.completed)
                                {
                                    boolean fileExists = false;
                                    if (storageReady)
                                    {
                                        if (activity.cacheService != null && url != null && url.length () > 0)
                                        {
                                            File f = new File (activity.cacheService.getPath (url));
                                            fileExists = f.exists ();
                                        }
                                    }
                                    if (! fileExists)
                                    {
                                        activity.cacheService.setCompleted (url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries start downloading only while the network is
                                // available, and never for live sources or items that are not
                                // downloadable.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED)
                                {
                                    if (item.isDownloadable () && ! item.source.isLive ())
                                    	activity.cacheService.download (item.url, false, false);
                                }
                                else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                {
                                    if (! playing || ! isTrackPlaying)
                                    {
                                        activity.cacheService.setStatus (url, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
            				// The current track's flag follows the service: STREAMING or PLAYING
            				// while playing, PAUSED while paused; any other state leaves the flag
            				// as it is.
            				if (playing && isTrackPlaying)
            				{
            					if (activity.audioService.isPlaying ())
            					{
            						if (activity.audioService.isStreaming ())
            						{
                                        activity.cacheService.setStatus (url, CacheItem.Status.STREAMING);
    									changed = true;
            						}
            						else
            						{
                                        activity.cacheService.setStatus (url, CacheItem.Status.PLAYING);
    									changed = true;
            						}
            					}
            					else if (activity.audioService.isPaused ())
            					{
                                    activity.cacheService.setStatus (url, CacheItem.Status.PAUSED);
									changed = true;
            					}
            				}
        				}
        			}
	            }
 				else
				{
					// Without the audio service only the file existence check runs; play status
					// flags are left alone.
					for (int i = 0, count = activity.playlist.size (); i < count && ! isCancelled (); i++)
        			{
        				AudioItem item = activity.playlist.getItem (i);
        				if (item != null)
        				{
                            String url = item.url;
                            if (activity.cacheService.isCached (url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem (url);
                                if (cacheItem.completed)
                                {
                                    boolean fileExists = false;
                                    if (storageReady)
                                    {
                                        if (activity.cacheService != null && url != null && url.length () > 0)
                                        {
                                            File f = new File (activity.cacheService.getPath (url));
                                            fileExists = f.exists ();
                                        }
                                    }
                                    if (! fileExists)
                                    {
                                        activity.cacheService.setCompleted (url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
        			}
				}
			}
			// True when any record was changed, which makes onPostExecute refresh the list rows.
			return changed;
		}

		@Override
		final protected void onCancelled ()
		{
		}

		@Override
		final protected void onPostExecute (Boolean changed)
		{
			// A cancelled task leaves the list as it is.
			if (! isCancelled ())
			{
				if (changed && activity.recyclerView != null)
				{
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter ();
			        if (adapter != null)
			        	adapter.notifyDataSetChanged ();
        		}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			/* neither a success nor an error result is shown to the user */
		}
	}

    /**
     * Maps a RingtoneManager type to its display label for error toasts; any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getTypeName (int type)
    {
    	String typeName;
		if (type == RingtoneManager.TYPE_RINGTONE)
			typeName = getString (R.string.ringtone);
		else if (type == RingtoneManager.TYPE_NOTIFICATION)
			typeName = getString (R.string.notification_sound);
		else if (type == RingtoneManager.TYPE_ALARM)
			typeName = getString (R.string.alarm_sound);
		else
			throw new IllegalArgumentException ("Invalid type: " + type);
		return typeName;
    }

	/**
	 * Applies playback broadcasts from AudioService to the controls; all of them are ignored while
	 * the service is playing some other playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();
		    if (isPlayingThisPlaylist ())
		    {
    		    if (STATE_CHANGED.equals (action))
    			{
				    final String stateString = intent.getStringExtra (STATE_EXTRA);
    				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf (stateString);
    				switch (state)
    				{
    				// Preparing resets the display for a new track: title from the service, pause
    				// button shown, blink stopped with the time visible, progress and time at
    				// zero.
    				case Preparing:
				    	if (audioService != null)
				    		setTrackTitle (audioService.getNowPlayingText ());
		    			updatePlayPauseButtons (true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop ();
							currentTimeView.setVisibility (View.VISIBLE);
						}
	        			if (seekBar != null)
	        				seekBar.setProgress (0);
	        			setCurrentTimeText ("0:00");
	        			break;
    				case Playing:
    					updateSeekBar ();
		    			updatePlayPauseButtons (true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop ();
							currentTimeView.setVisibility (View.VISIBLE);
						}
    					break;
    				// Paused shows the play button and starts the time blink, which Preparing,
    				// Playing and Stopped stop again.
    				case Paused:
    					updatePlayPauseButtons (false);
    					if (blinker != null)
    						blinker.start ();
    					break;
    				// onStop clears the seekBar field, so it is looked up again before being
    				// reset.
    				case Stopped:
        			    if (seekBar == null)
        			    	seekBar = findViewById (R.id.seekbar);
        				if (seekBar != null)
	        				seekBar.setProgress (0);
	        			setCurrentTimeText ("0:00");
	        			updatePlayPauseButtons (false);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop ();
							currentTimeView.setVisibility (View.VISIBLE);
						}
    					// The title is cleared on stop unless it already shows the no_track text.
    					if (statusText != null && ! statusText.equals (getString (R.string.no_track)))
    						setTrackTitle ("");
	        			break;
    				default:
    					break;
    				}
                    // Each state change refreshes the rows so per-track play indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter ();
			        if (adapter != null)
			        	adapter.notifyDataSetChanged ();
    			}
    			else if (POSITION_CHANGED.equals (action))
    			{
    				// Position broadcasts update bar and label directly, with 0 when the extra is
    				// missing.
    				if (seekBar != null)
    				{
		    			final int position = intent.getIntExtra (SEEK_POSITION_EXTRA, 0);
		    			seekBar.setProgress (position);
		    			setCurrentTimeText (TimeFormatter.format (position));
    				}
    			}
    			else if (NOW_PLAYING_TEXT_CHANGED.equals (action))
    			{
					String text = intent.getStringExtra (NOW_PLAYING_TEXT_EXTRA);
	    			// An empty text shows no_track; a non-empty text that arrives while the
	    			// service is stopped blanks the title, unless it currently shows no_track.
	    			if (text == null || text.length () == 0)
	    				text = getString (R.string.no_track);
	    			else if (audioService != null && audioService.getState () == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals (getString (R.string.no_track)))
	    				text = "";
	    			setTrackTitle (text);
    			}
	    		else if (ERROR.equals (action))
	    		{
	    			// Only a non-null error message replaces the title; otherwise the title is
	    			// left as it was.
	    			String errorMessage = intent.getStringExtra ("com.mivorio.dev706481.app746394.extra.ERROR_MESSAGE");
	    			if (errorMessage != null)
	    			{
	    				setTrackTitle (errorMessage);
	    			}
	    		}
		    }
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
		}
	}

	@Override
	protected String getActivityTitleForAnalytics ()
	{
		// Title and type strings reported for analytics by the base class.
		return getString (R.string.Audio264237_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics ()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray ()
	{
		// Class names of the activities the base class may treat as this screen's parents.
		return getResources ().getStringArray (R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity ()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable ()
	{
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable (this, "material");
	}

	@Override
	protected boolean isToolbarEnabled ()
	{
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission; other request codes go only to the base class.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			case SET_RINGTONE_REQUEST:
				// If the user granted write-settings, the pending request moves on to the storage
				// permission check; otherwise it is dropped.
				if (canWriteSettings ())
				{
					if (pendingRequestCode != -1 && pendingRequestIndex != -1) checkStoragePermissionAndSet (pendingRequestCode, pendingRequestIndex);
				}
				else
				{
					pendingRequestCode = -1;
					pendingRequestIndex = -1;
				}
				break;
		default:
			break;
		}
		super.onActivityResult (requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed ()
	{
		super.onBackPressed ();
	}

	/**
	 * Dispatches the playback and mode buttons wired in onCreate by view id.
	 */
	@Override
	public void onClick (View view)
	{
        if (view != null)
        {
            final int id = view.getId ();
            if (id == R.id.play)
    		{
	        	if (audioService != null)
	            {
	                // Play always hands the activity's playlist to the service first, so pressing
	                // play switches the service to this list even if it was playing another.
	                audioService.setPlaylist (playlist);
	                audioService.retryCount = 0;
	                final Intent playIntent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
		    		// Playback starts at the playlist's current index, or 0 when there is no
		    		// playlist.
		    		final int index = (playlist != null) ? playlist.getCurrentIndex () : 0;
			        playIntent.putExtra (TRACKINDEX_EXTRA, index);
			        playIntent.putExtra (PLAYER_TYPE_EXTRA, 0);
			        startService (playIntent);
			        getEventKey ();
			        getActivityTitleForAnalytics ();
	            }
    		}
    		else if (id == R.id.pause)
    		{
    			if (audioService != null)
    			{
    		        Intent pauseIntent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
    		        startService (pauseIntent);
    			}
    		}
    		else if (id == R.id.stop)
    		{
				if (audioService != null)
				{
					Intent stopIntent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
					startService (stopIntent);
				}
    		}
    		else if (id == R.id.prev)
    		{
	        	// Previous and next go through the service only when it is on this playlist;
	        	// otherwise they just move the local playlist's cursor and redraw the list without
	        	// starting playback.
	        	if (isPlayingThisPlaylist ())
	        	{
	                final Intent playIntent = new Intent (audioService.getPreviousAction (), null, this, audioService.getClass ());
	                startService (playIntent);
	        	}
	        	else
	    		{
	    			if (playlist != null)
	    			{
	    				playlist.previous ();
						RecyclerView.Adapter adapter = recyclerView.getAdapter ();
		        		if (adapter != null)
		                    adapter.notifyDataSetChanged ();
	    			}
	    			else
	    			{
	    	    		Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
	    			}
	    		}
    		}
    		else if (id == R.id.next)
    		{
	        	if (isPlayingThisPlaylist ())
	        	{
	                final Intent playIntent = new Intent (audioService.getNextAction (), null, this, audioService.getClass ());
	                startService (playIntent);
	        	}
	        	else
	    		{
	    			if (playlist != null)
	    			{
	    				playlist.advance (Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter ();
		        		if (adapter != null)
		                    adapter.notifyDataSetChanged ();
	    			}
	    			else
	    			{
	    	    		Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
	    			}
	    		}
    		}
    		else if (id == R.id.indicator_shuffle)
    		{
    			// Shuffle toggles between SEQUENTIAL and SHUFFLE, as read from preferences.
    			if (getShuffleMode () == Playlist.ShuffleMode.SEQUENTIAL)
    				setShuffleMode (Playlist.ShuffleMode.SHUFFLE, getString (SHUFFLE_ON));
    			else
    				setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, getString (SHUFFLE_OFF));
    		}
    		else if (id == R.id.indicator_repeat)
    		{
    			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; each step shows a
    			// toast naming the new mode.
    			final Playlist.RepeatMode mode = getRepeatMode ();
    			String toastMessage;
                switch (mode)
                {
                case OFF:
    				toastMessage = getString (REPEATING_SINGLE);
    				setRepeatMode (Playlist.RepeatMode.ONE_TRACK, toastMessage);
                	break;
                case ONE_TRACK:
    				toastMessage = getString (REPEATING_ALL);
    				setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                	break;
                case ALL_TRACKS:
    				toastMessage = getString (REPEAT_IS_OFF);
    				setRepeatMode (Playlist.RepeatMode.OFF, toastMessage);
                	break;
                default:
                	break;
                }
    		}
        }
	}

	/**
	 * Shows exactly one of play and pause; views are looked up lazily because they come from the
	 * inflated controls stub.
	 */
	private void updatePlayPauseButtons (boolean playing)
	{
        // A playing service counts only when it is on this playlist, so another list's playback
        // shows the play button here.
        playing = playing && isPlayingThisPlaylist ();
        if (playButton == null)
        	playButton = findViewById (R.id.play);
        if (playButton != null)
        {
        	if (playing)
        		playButton.setVisibility (View.GONE);
        	else
        		playButton.setVisibility (View.VISIBLE);
        }
        if (pauseButton == null)
        	pauseButton = findViewById (R.id.pause);
        if (pauseButton != null)
        {
        	if (playing)
        		pauseButton.setVisibility (View.VISIBLE);
        	else
        		pauseButton.setVisibility (View.GONE);
        }
	}

	/**
	 * Sets up views, then obtains the playlist by one of three routes: waiting for a manager
	 * operation already running, asking the manager to load a saved file, or building it directly
	 * from resource arrays.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		setToolbarTitle (R.string.Audio264237_activity_title);

		/* inflate a ViewStub for playback controls */
		ViewStub stub = findViewById (R.id.music_controls);
		if (stub != null)
		{
			// The controls layout is inflated into the stub; with NO_ID the inflated root keeps
			// the id from its own layout.
			stub.setLayoutResource (R.layout.music_controls);
			stub.setInflatedId (View.NO_ID);
			View inflated = stub.inflate ();
			if (inflated == null)
				stub.setVisibility (View.GONE);
		}

		if (playButton == null)
			playButton = findViewById (R.id.play);
		if (playButton != null)
			playButton.setOnClickListener (this);
		if (pauseButton == null)
			pauseButton = findViewById (R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener (this);
		ImageButton button = findViewById (R.id.prev);
        if (button != null)
        	button.setOnClickListener (this);
		button = findViewById (R.id.next);
        if (button != null)
        	button.setOnClickListener (this);
		button = findViewById (R.id.indicator_shuffle);
        if (button != null)
        	button.setOnClickListener (this);
		button = findViewById (R.id.indicator_repeat);
        if (button != null)
        	button.setOnClickListener (this);

		// The layout must contain the recycler, since it is used without a null check here and in
		// later methods.
		recyclerView = findViewById (R.id.recycler);
        recyclerView.setHasFixedSize (true);
        layoutManager = new LinearLayoutManager (this);
        recyclerView.setLayoutManager (layoutManager);
		// -1 means the app name's resource id has not been read yet.
		if (appNameId == -1) appNameId = AppName.getResId (this);
        // Lookups and dialogs restored from the bundle change the max age passed to loadPlaylist
        // below.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
			showingTrackInfo = savedInstanceState.getBoolean ("ShowingTrackInfo");
			lastFailedInfoUrl = savedInstanceState.getString ("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable ("GettingTrackInfo");
			// restoringTrackInfo is true when a track info lookup or dialog is being restored. The playlist is
			// then loaded with a max age of 0 instead of 24 hours.
			restoringTrackInfo = pendingItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString ("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString ("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString ("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString ("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString ("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString ("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt ("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString (STATUS_TEXT);
			if (statusText != null)
				setTrackTitle (statusText);
			startProgressPending = savedInstanceState.getBoolean ("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean ("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean ("PlaylistIsExpandable");
        }
		// Auto-play is off on every creation; no branch here turns it on.
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file through
		// the manager, and the answer arrives as a broadcast; otherwise the playlist is built here
		// from the resource arrays and shown at once.
		if (! Audio264237_PlaylistManager.isLoadingOrExpanding (this))
		{
            playlistExpandable = Playlist.isExpandable (this, R.array.Audio264237_track_types, R.array.Audio264237_track_files);
            if (playlistExpandable)
            {
				needRefreshAction = true;
				loadPlaylist ((! showingTrackInfo && ! restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
            	// The built playlist takes its shuffle and repeat modes from preferences and
            	// records this activity's class name.
            	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
            	expander.id = "Audio264237/playlist_746394_706481_264237";
            	Playlist.PlaylistExpander tracks = expander.withTracks (this, R.array.Audio264237_track_files, R.array.Audio264237_track_titles, R.array.Audio264237_track_descriptions, R.array.Audio264237_track_types);
            	tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
            	tracks.shuffleMode = getShuffleMode ();
            	tracks.repeatMode = getRepeatMode ();
            	tracks.activityClassName = getClass ().getName ();
	    		playlist = tracks.build ();
	    		refreshList ();
            }
		}
		else
		{
			// When the manager is already busy, only a fresh start recomputes expandability, since
			// a restore already read both flags from the bundle; an expansion in progress shows
			// the refresh spinner.
			if (savedInstanceState == null)
			{
                playlistExpandable = Playlist.isExpandable (this, R.array.Audio264237_track_types, R.array.Audio264237_track_files);
                needRefreshAction = playlistExpandable;
			}
			if (Audio264237_PlaylistManager.isExpanding (this))
				expandRefreshAction ();
		}
		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = findViewById (R.id.contentAdLayout);
		AdManager.showBanner (this, adLayout);
        Display display = ((WindowManager) getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay ();
        if (display != null)
            lastRotation = display.getRotation ();
        // -1 tells applyThemeColor to take colors from the toolbar theme rather than from a
        // swatch.
        applyThemeColor (-1);
	}

	/**
	 * Builds the two dialogs the first time each id is shown; the framework keeps them afterwards,
	 * and onPrepareDialog fills in content on every show.
	 */
	@Override
	protected Dialog onCreateDialog (int id)
	{
		Dialog dialog;
		switch (id)
		{
		case TRACK_INFO:
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// text fields and scroll view.
			trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder (this)
				.setCancelable (true)
				.setView (trackInfoView)
				.setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener ()
				{
					@Override
					public final void onClick (DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener (new DialogInterface.OnCancelListener ()
				{
					@Override
					public final void onCancel (DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				})
				.create ();
			break;
		case GET_TRACK_INFO:
			{
				// Indeterminate progress dialog shown while a track info task runs;
				// onPrepareDialog starts the task.
				ProgressDialog progressDialog = new ProgressDialog (this);
				dialog = progressDialog;
				progressDialog.setMessage (getString (R.string.getting_track_info));
				progressDialog.setIndeterminate (true);
				progressDialog.setOnCancelListener (new DialogInterface.OnCancelListener ()
				{
					@Override
					public final void onCancel (DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog stops the lookup and removes the dialog,
						// so the next showDialog builds a fresh one and onPrepareDialog starts a
						// new lookup.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel (true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog (GET_TRACK_INFO);
						}
					}
				});
				break;
			}
		default:
			dialog = super.onCreateDialog (id);
			break;
		}
		return dialog;
	}

    /**
     * Stores the list scroll position and current track in the activity's preferences whenever the
     * screen leaves the foreground.
     */
    @Override
    protected void onPause ()
    {
        super.onPause ();
        saveListPosition ();
        retainedForConfigChange = false;
    }

	@Override
	protected void onResume ()
	{
		super.onResume ();
	}

	/**
	 * Binds the services and registers the three receivers for the visible period; onStop undoes
	 * each step.
	 */
	@Override
	protected void onStart ()
	{
		super.onStart ();
        playerType = PodcastPreferences.getPlaybackMode (this);
        // The bind is skipped while a connection exists or one is already requested, so a restart
        // without an intervening onStop does not bind twice.
        if (! serviceBound && ! bindRequested)
        {
	        bindRequested = true;
        	final Intent intent = new Intent (SERVICE_INTENT_ACTION, null, this, AudioService.class);
			intent.putExtra (PLAYER_TYPE_EXTRA, 0);
	        bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it unconditionally, so the
        // calls pair up.
        bindService (new Intent (this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are created only when null, and onStop nulls them after unregistering, so each
        // is registered once per visible period.
        if (audioServiceReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter (STATE_CHANGED);
            intentFilter.addAction (NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction (POSITION_CHANGED);
            intentFilter.addAction (TRACK_CHANGED);
            intentFilter.addAction (ERROR);
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver ();
            if (audioServiceReceiver != null)
                registerReceiver (audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null)
        {
			final IntentFilter intentFilter = new IntentFilter ("com.mivorio.dev706481.app746394.SetRingtoneService.RINGTONE_SET");
        	intentFilter.addAction ("com.mivorio.dev706481.app746394.SetRingtoneService.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver ();
            if (ringtoneReceiver != null)
                registerReceiver (ringtoneReceiver, intentFilter);
        }
     	if (playlistReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter ("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction ("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction ("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction ("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction ("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver ();
            if (playlistReceiver != null)
                registerReceiver (playlistReceiver, intentFilter);
        }
		updateSeekBar ();
	}

	@Override
	protected void onStop ()
	{
        super.onStop ();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && ! Audio264237_PlaylistManager.isSavingOrExpanding (this))
			savePlaylist ();
		// The cache sync task reads activity state, so it is cancelled before the services go
		// away.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel (true);
			cacheSyncTask = null;
		}
		// Unbinding happens when bound or still binding. Clearing bindRequested lets the next
		// onStart bind again.
		if (serviceBound || bindRequested)
        {
            unbindService (audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unbinding does not call onServiceDisconnected, so cacheBound and cacheService keep their
        // values until the next connection replaces them.
        unbindService (cacheConnection);
        // onServiceConnected starts the blinking again after the next start's bind.
        blinker.stop ();
        if (audioServiceReceiver != null)
        {
            unregisterReceiver (audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver (ringtoneReceiver);
            ringtoneReceiver = null;
        }
     	if (playlistReceiver != null)
        {
            unregisterReceiver (playlistReceiver);
            playlistReceiver = null;
        }
		// Cached view references are cleared so the next updates look the views up again.
		titleView = null;
		seekBar = null;
		// Stopping also stops the refresh spinner; if expansion is still running, onCreate or the
		// EXPANDED broadcast brings it back.
		collapseRefreshAction ();
	}

    @Override
    protected void onUserLeaveHint ()
    {
    }

	/**
	 * On return to the screen an expandable playlist is refreshed according to the manager's
	 * stored status: EXPANDED re-expands from resources and SAVED reloads the file with a one-day
	 * max age; other statuses leave it alone.
	 */
	@Override
	protected void onRestart ()
	{
		super.onRestart ();
		if (playlistExpandable)
		{
			AdManager.refresh ();
			PlaylistStatus status = Audio264237_PlaylistManager.loadStatus (this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist ();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist (DateUtils.DAY_IN_MILLIS);
		}
	}

	/**
	 * Row tap from the adapter; negative indexes are ignored.
	 */
	@Override
	public final void onTrackSelected (int index)
	{
		if (index >= 0)
		{
			playTrackAt (index);
			getEventKey ();
			getActivityTitleForAnalytics ();
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor () {return false;}

	@Override
	protected void onToolbarSwatchReady (int backgroundColor, int textColor)
	{
		// A background of -1 means no swatch color, so the controls keep their background; text
		// colors are applied either way.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
            LinearLayout layout = findViewById (R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor (toolbarColor);
		}
		applyThemeColor (textColor);
	}

    /**
     * Recolors every control from one primary color; the shuffle and repeat indicators get
     * tintColor, which becomes the theme's accent when a toolbar theme is set and otherwise stays
     * equal to primaryColor.
     */
    private void applyThemeColor (int textColor)
    {
    	// -1 means no text color was supplied, so the primary text color of the toolbar theme is
    	// used when one exists; otherwise the previous primaryColor stays.
    	if (textColor == -1)
    	{
    		int themeResource = ThemeUtils.getThemeResId (this, R.attr.toolbar_theme);
    		if (themeResource != 0)
				primaryColor = ThemeUtils.getPrimaryTextColor (ThemeUtils.getThemedContext (this, themeResource));
    	}
        else
        {
            primaryColor = textColor;
        }
		tintColor = primaryColor;
        int themeResource = ThemeUtils.getThemeResId (this, R.attr.toolbar_theme);
        if (themeResource != 0)
        {
            tintColor = ThemeUtils.getAccentColor (ThemeUtils.getThemedContext (this, themeResource), primaryColor);
        }
		ImageView imageView = findViewById (R.id.play);
		if (imageView != null)
			imageView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById (R.id.pause);
        if (imageView != null)
        	imageView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
    	TextView textView = findViewById (R.id.track_title);
    	if (textView != null)
    		textView.setTextColor (primaryColor);
    	textView = findViewById (R.id.time_current);
    	if (textView != null)
    		textView.setTextColor (primaryColor);
        imageView = findViewById (R.id.prev);
        if (imageView != null)
        	imageView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById (R.id.next);
        if (imageView != null)
        	imageView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById (R.id.indicator_shuffle);
        if (imageView != null)
        	imageView.setColorFilter (tintColor, PorterDuff.Mode.SRC_IN);
        imageView = findViewById (R.id.indicator_repeat);
        if (imageView != null)
        	imageView.setColorFilter (tintColor, PorterDuff.Mode.SRC_IN);
    	textView = findViewById (R.id.time_total);
    	if (textView != null)
    		textView.setTextColor (primaryColor);
    }

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		MenuInflater inflater = getMenuInflater ();
        inflater.inflate (R.menu.audio_list_options_menu, menu);
		// With sharing on, the share item is pinned to the toolbar with the share icon; otherwise
		// it is removed.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem (R.id.share);
	        if (shareItem != null)
	        {
	            shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if (shareItem != null)
	        	{
	             	shareItem.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	shareItem.setIcon (R.drawable.ic_share_black_24dp);
	        	}
	        }
		}
        else
        {
        	menu.removeItem (R.id.share);
        }
		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed starts now.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem (R.id.refresh);
			if (startProgressPending)
				expandRefreshAction ();
		}
		else
		{
			// Clearing the field makes later expand and collapse calls only update
			// startProgressPending.
			refreshItem = null;
			menu.removeItem (R.id.refresh);
		}
		return super.onCreateOptionsMenu (inflater, menu, false);
	}

	/**
	 * Handles the options menu; items left unhandled here, including both shuffle entries, fall
	 * through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId ())
		{
        	case R.id.share:
        	{
        		// Share text comes from the service's track when it has one, otherwise from the
        		// playlist's current item. Example: a remote track titled "Song" gives the
        		// listening_to text for "Song", followed by a space and its URL.
        		String shareText = "";
        		if (audioService != null && audioService.hasTrack ())
        		{
	        		String title = audioService.getNowPlayingText ();
	        		if (title != null && title.length () > 0 && ! title.equals (getString (R.string.no_track)))
	        			shareText = getString (R.string.listening_to, title);
	        		AudioItem currentItem = audioService.getCurrentItem ();
	        		if (currentItem != null)
	        		{
	        			if (currentItem.isRemote ())
	        			{
		        			if (shareText.length () > 0)
		        				shareText += " ";
	        				shareText += currentItem.url;
	        			}
	        		}
        		}
        		else if (playlist != null)
        		{
        			// Without a service track, an index of -1 means no current item and the text
        			// stays empty.
        			final int index = playlist.getCurrentIndex ();
        			if (index != -1)
        				shareText = describeItem (playlist.getCurrentItem ());
        		}
        		// An empty text falls back to the listening_to text with the app name.
        		if (shareText.length () == 0)
        			shareText = getString (R.string.listening_to, AppName.getText (this, appNameId));
        		Intent shareIntent = new Intent (Intent.ACTION_SEND);
        		shareIntent.setType ("text/plain");
        		shareIntent.putExtra (Intent.EXTRA_TEXT, shareText);
        		startActivity (shareIntent);
        		handled = true;
        		break;
        	}
		// Repeat choices are applied only when a playlist exists; otherwise the item is not marked
		// handled.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode (Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		// Shuffle choices apply even without a playlist, since the mode is also stored in
		// preferences and copied onto the service's playlist.
		case R.id.shuffle_mode_off:
			setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
    		if (audioService != null)
			{
				Intent stopIntent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
				startService (stopIntent);
			}
			handled = true;
			break;
		// This item only shows a toast.
		case R.id.goto_current_track:
            Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
			handled = true;
			break;
		// Refresh stores the scroll position, then rebuilds the playlist from the resource arrays
		// through the manager.
		case R.id.refresh:
			saveListPosition ();
			expandPlaylist ();
			getEventKey ();
			getActivityTitleForAnalytics ();
			handled = true;
			break;
		default:
			break;
		}
		return (handled || super.onOptionsItemSelected (item));
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getEventKey ()
	{
		return "Audio".toLowerCase () + "_event";
	}

	/**
	 * Asks the manager service to load the saved playlist file; maxAge is passed as milliseconds,
	 * 0 when restoring a dialog and a day otherwise.
	 */
	private void loadPlaylist (long maxAge)
	{
		Intent intent = new Intent ("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.action.LOAD", null, this, Audio264237_PlaylistManager.class);
		intent.putExtra ("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
		intent.putExtra ("com.mivorio.dev706481.app746394.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService (intent);
	}

	/**
	 * Second permission step for setting a sound: requestCode is one of the *_ITEM_ID values and
	 * audioIndex the track index. It acts at once when storage access is granted, otherwise it
	 * requests the permission, after a rationale dialog when the system asks for one.
	 */
	private void checkStoragePermissionAndSet (final int requestCode, final int audioIndex)
	{
		// Stored first so the dialog handlers and onRequestPermissionsResult can pick the request
		// up later.
		pendingRequestCode = requestCode;
		pendingRequestIndex = audioIndex;
	    if (ContextCompat.checkSelfPermission (this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
	    {
	        // The rationale dialog's OK button requests the permission with the stored code; its
	        // cancel button and back key drop the pending request.
	        if (ActivityCompat.shouldShowRequestPermissionRationale (this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
	        {
				final DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener ()
			    {
			        @Override
			        public final void onClick (DialogInterface dialog, int which)
			        {
			        	switch (which)
			        	{
			        	case DialogInterface.BUTTON_POSITIVE:
					    	ActivityCompat.requestPermissions (Audio264237.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
			                break;
			        	case DialogInterface.BUTTON_NEGATIVE:
			        	default:
			        		pendingRequestCode = -1;
					    	pendingRequestIndex = -1;
			                break;
			        	}
			        }
			    };
			    final DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener ()
			    {
			        @Override
			        public final void onCancel (final DialogInterface dialog)
			        {
			        	pendingRequestCode = -1;
			        	pendingRequestIndex = -1;
			        }
			    };
		    	final String message = getString (R.string.file_save_permission_request);
			    showPermissionDialog (message, clickHandler, cancelHandler);
		    }
		    else
		        ActivityCompat.requestPermissions (this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		}
	    else
	    {
	    	// Permission already granted: the request code picks the sound type, then the pending
	    	// pair is cleared because nothing else will finish it.
	    	switch (requestCode)
	    	{
	    	case RINGTONE_ITEM_ID:
				setAsRingtoneOrSound (audioIndex, RingtoneManager.TYPE_RINGTONE);
				break;
	    	case NOTIFICATION_ITEM_ID:
				setAsRingtoneOrSound (audioIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
	    	case ALARM_ITEM_ID:
				setAsRingtoneOrSound (audioIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
	    	}
    		pendingRequestCode = -1;
    		pendingRequestIndex = -1;
	    }
	}

	/**
	 * The request code is the *_ITEM_ID value passed in checkStoragePermissionAndSet, and the
	 * track index comes from pendingRequestIndex; a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case RINGTONE_ITEM_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtoneOrSound (pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case NOTIFICATION_ITEM_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtoneOrSound (pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case ALARM_ITEM_ID:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtoneOrSound (pendingRequestIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult (requestCode, permissions, grantResults);
			break;
		}
		// The pending pair is cleared for every request code, including ones passed on to the base
		// class.
		pendingRequestCode = -1;
		pendingRequestIndex = -1;
	}

	/**
	 * SHUFFLE colors the indicator with primaryColor to show it on and keeps whatever icon it has;
	 * SEQUENTIAL and anything else set the shuffle icon with tintColor.
	 */
	private void updateShuffleIndicator (final Playlist.ShuffleMode mode)
	{
        ImageButton imageButton = findViewById (R.id.indicator_shuffle);
        if (imageButton != null)
        {
        	switch (mode)
        	{
        	case SHUFFLE:
        		imageButton.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
        		break;
        	case SEQUENTIAL:
        		imageButton.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
        		imageButton.setColorFilter (tintColor, PorterDuff.Mode.SRC_IN);
        		break;
            default:
        		imageButton.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
        		imageButton.setColorFilter (tintColor, PorterDuff.Mode.SRC_IN);
        		break;
        	}
        }
	}

	/**
	 * OFF and unknown modes show the repeat icon in tintColor; ALL_TRACKS shows the same icon in
	 * primaryColor; ONE_TRACK switches to the repeat-one icon in primaryColor.
	 */
	private void updateRepeatIndicator (final Playlist.RepeatMode mode)
	{
        ImageView imageView = findViewById (R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
            case OFF:
        		imageView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
        		imageView.setColorFilter (tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
        		imageView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter (ThemeUtils.resolveColor (this, R.attr.colorPrimary));
        		imageView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
        		imageView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
        		imageView.setImageDrawable (getResources ().getDrawable (R.drawable.ic_repeat_black_24dp));
        		imageView.setColorFilter (tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

	private void updateIndicators ()
	{
		updateShuffleIndicator (getShuffleMode ());
		updateRepeatIndicator (getRepeatMode ());
	}

	/**
	 * Applies a shuffle mode to the local playlist, the service's playlist and preferences, then
	 * updates the indicator and optionally shows a toast.
	 */
	private void setShuffleMode (final Playlist.ShuffleMode mode, final String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle ();
		}
		Playlist audioPlaylist;
		if (audioService != null)
			audioPlaylist = audioService.getPlaylist ();
		else
			audioPlaylist = null;
    	// The service's playlist is reshuffled only when its order differs from the local one;
    	// when both share one instance, the shuffle done just above is not repeated.
    	if (audioPlaylist != null)
    	{
	    	audioPlaylist.shuffleMode = mode;
	    	if (mode == Playlist.ShuffleMode.SHUFFLE)
	    	{
	    		if (playlist == null || ! audioPlaylist.hasSameOrder (playlist))
	    			audioPlaylist.shuffle ();
	    	}
    	}
    	updateShuffleIndicator (mode);
		SharedPreferences preferences = getSharedPreferences (PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit ();
			if (editor != null)
			{
    	    	editor.putString (SHUFFLE_MODE_KEY, mode.name ());
    	    	// commit writes synchronously, so the new mode is stored before the next
    	    	// getShuffleMode reads it.
    	    	editor.commit ();
			}
		}
		if (message != null && message.length () > 0)
			showToast (message);
	}

	/**
	 * Applies a repeat mode to the service, the local playlist and preferences; a null or empty
	 * message shows no toast.
	 */
	private void setRepeatMode (final Playlist.RepeatMode mode, final String message)
	{
		if (audioService != null)
			audioService.setRepeatMode (mode);
		if (playlist != null)
			playlist.repeatMode = mode;
    	updateRepeatIndicator (mode);
		SharedPreferences preferences = getSharedPreferences (PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
        	SharedPreferences.Editor editor = preferences.edit ();
        	if (editor != null)
        	{
        		editor.putString (REPEAT_MODE_KEY, mode.name ());
        		editor.commit ();
        	}
		}
    	if (message != null && message.length () > 0)
    		showToast (message);
	}

	/**
	 * True only when the service is connected, a playlist exists and the service's playlist
	 * describes the same list.
	 */
	private boolean isPlayingThisPlaylist ()
	{
		return (audioService != null && playlist != null && playlist.isSameAs (audioService.getPlaylist ()));
	}

	/**
	 * Final step for setting a track as a sound: requires mounted external storage, a valid index
	 * and a track that is not live, plus telephony for ringtones, then hands item, folder and type
	 * to SetRingtoneService; each failure shows a toast.
	 */
	private void setAsRingtoneOrSound (int index, int type)
	{
		final String state = Environment.getExternalStorageState ();
		if (Environment.MEDIA_MOUNTED.equals (state))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex (index))
					item = playlist.getItem (index);
				else
					item = null;
				if (item != null)
				{
					if (item.source.isLive ())
					{
						final String message = getString (R.string.unable_to_set_live_stream, getTypeName (type));
						Toast.makeText (this, message, Toast.LENGTH_LONG).show ();
					}
					else if (! hasTelephony () && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show ();
					}
					else
					{
						// The item and the playlist folder go in the intent, so the service knows
						// where the file lives.
						final Intent intent = new Intent (this, SetRingtoneService.class);
						intent.putExtra ("com.mivorio.dev706481.app746394.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra ("com.mivorio.dev706481.app746394.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra (TYPE_EXTRA, type);
						startService (intent);
					}
				}
				else
					Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
			}
			else
				Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
		}
		else
    	{
			final String message = getString (R.string.unable_to_set_no_external_storage, getTypeName (type));
    		Toast.makeText (this, message, Toast.LENGTH_LONG).show ();
    	}
	}

	/**
	 * Devices without a TelephonyManager count as having telephony; otherwise PHONE_TYPE_NONE
	 * means none.
	 */
	private boolean hasTelephony ()
    {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
			hasTelephony = (telephonyManager.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephony;
    }

	/**
	 * Writing system settings needs a runtime grant only from API 23 on; below that this is always
	 * true.
	 */
	private boolean canWriteSettings ()
    {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite (this);
        return canWriteSettings;
    }

	/**
	 * Decodes context menu choices: the group id names the action and the item id is the track
	 * index, as built in onCreateTrackContextMenu.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		boolean consumeEvent;
		int trackIndex = item.getItemId ();
		// An item id of -1 carries no track, so the choice goes to the base class.
		if (trackIndex != -1)
		{
    		// Each sound type first needs write-settings access, then storage access; the two
    		// request methods chain through onActivityResult and onRequestPermissionsResult.
    		switch (item.getGroupId ())
    		{
    		case RINGTONE_ITEM_ID:
    			if (ringtoneMenuEnabled)
    			{
		    		if (canWriteSettings ())
						checkStoragePermissionAndSet (RINGTONE_ITEM_ID, trackIndex);
	                else
	                    requestWriteSettingsPermission (RINGTONE_ITEM_ID, trackIndex);
    			}
    			break;
    		case NOTIFICATION_ITEM_ID:
    			if (notificationMenuEnabled)
    			{
		    		if (canWriteSettings ())
						checkStoragePermissionAndSet (NOTIFICATION_ITEM_ID, trackIndex);
	                else
	                    requestWriteSettingsPermission (NOTIFICATION_ITEM_ID, trackIndex);
    			}
    			break;
    		case ALARM_ITEM_ID:
    			if (alarmMenuEnabled)
    			{
		    		if (canWriteSettings ())
						checkStoragePermissionAndSet (ALARM_ITEM_ID, trackIndex);
	                else
	                    requestWriteSettingsPermission (ALARM_ITEM_ID, trackIndex);
    			}
    			break;
            case SHARE_ITEM_ID:
            	if (shareMenuEnabled)
            	{
	        		Intent shareIntent = null;
	        		if (playlist != null)
	        		{
	            		AudioItem audioItem = playlist.getItem (trackIndex);
	            		if (audioItem != null)
	            		{
	    					String shareText = describeItem (audioItem);
	    	        		if (shareText.length () == 0)
	    	        			shareText = getString (R.string.listening_to, AppName.getText (this, appNameId));
	    	        		shareIntent = new Intent (Intent.ACTION_SEND);
	    	        		shareIntent.setType ("text/plain");
	    	        		shareIntent.putExtra (Intent.EXTRA_TEXT, shareText);
	            		}
	        			else
	        			{
	        			    Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
	        			}
	        		}
	        		else
	        		{
	        			Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
	        		}
	        		if (shareIntent != null)
	        			startActivity (shareIntent);
            	}
			    break;
            // Track info: the item is stored and the progress dialog shown; onPrepareDialog then
            // starts the lookup.
            case SHOW_TRACK_INFO:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem (trackIndex);
                    if (audioItem != null)
                    {
						audioItem.source.isLive ();
						pendingItem = audioItem;
						showDialog (GET_TRACK_INFO);
                    }
                }
            	break;
    		case 11:
    			/* cache the track and play it */
                if (playlist != null)
                {
                	AudioItem audioItem = playlist.getItem (trackIndex);
                	if (audioItem != null && audioItem.isDownloadable () && ! audioItem.source.isLive ())
                	{
                		// With the cache service bound the download is requested directly,
                		// otherwise through an intent to the same service.
                		if (cacheService != null)
                			cacheService.download (audioItem.url, false, true);
                		else
                		{
                    		Intent cacheIntent = new Intent ("com.mivorio.dev706481.app746394.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
                    		cacheIntent.putExtra ("com.mivorio.dev706481.app746394.extra.FROM_URI", audioItem.url);
                    		cacheIntent.putExtra ("com.mivorio.dev706481.app746394.extra.AUTOPLAY", true);
                    		startService (cacheIntent);
                		}
                		getEventKey ();
                		getActivityTitleForAnalytics ();
                	}
    			}
    			break;
    		case 12:
    			/* cache the track without playing it */
                if (playlist != null)
                {
                	AudioItem audioItem = playlist.getItem (trackIndex);
                	if (audioItem != null && audioItem.isDownloadable () && ! audioItem.source.isLive ())
                	{
                		if (cacheService != null)
                			cacheService.download (audioItem.url, false, false);
                		else
                		{
                    		Intent cacheIntent = new Intent ("com.mivorio.dev706481.app746394.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
                    		cacheIntent.putExtra ("com.mivorio.dev706481.app746394.extra.FROM_URI", audioItem.url);
                    		cacheIntent.putExtra ("com.mivorio.dev706481.app746394.extra.AUTOPLAY", false);
                    		startService (cacheIntent);
                		}
                	}
    			}
    			break;
    		// Cancels a running download of this track; nothing happens without a bound cache
    		// service.
    		case 13:
                if (playlist != null && cacheService != null)
                {
                	AudioItem audioItem = playlist.getItem (trackIndex);
                	if (audioItem != null)
                		cacheService.cancelDownload (audioItem.url);
    			}
    			break;
    		// Both groups play the chosen track.
    		case 14:
    		case 15:
    			{
    				playTrackAt (trackIndex);
    				getEventKey ();
    				getActivityTitleForAnalytics ();
    			}
    	        break;
    		// Pause and stop act only when the chosen row is the current track of the playlist the
    		// service is playing.
    		case 16:
    			if (audioService != null && playlist != null && playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (trackIndex))
    			{
                    audioService.retryCount = 0;
		        	audioService.setAutoResume (false);
                    startService (new Intent (audioService.getPauseAction (), null, this, audioService.getClass ()));
    			}
    	        break;
    		case 17:
    			if (audioService != null && playlist != null && playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (trackIndex))
    			{
                    audioService.retryCount = 0;
		        	audioService.setAutoResume (false);
					Intent stopIntent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
					startService (stopIntent);
    			}
    	        break;
    		case 18:
    			/* reset the saved playback position */
    			if (audioService != null && playlist != null)
    			{
                    boolean changed;
    				// The saved position is reset in the cache records for any track; for the
    				// track now playing the service also seeks to 0.
    				if (playlist.isSameAs (audioService.getPlaylist ()) && playlist.isCurrentIndex (trackIndex))
    				{
						audioService.retryCount = 0;
				    	audioService.setAutoResume (false);
						audioService.seekTo (0);
	        			if (cacheService != null)
	        	            cacheService.setProgress (playlist.getUrl (trackIndex), 0);
	        			changed = true;
    				}
    	        	else if (cacheService != null)
    	        	{
    	        	    cacheService.setProgress (playlist.getUrl (trackIndex), 0);
    	        	    changed = true;
    	        	}
    	        	else
    	        	{
    	        		changed = false;
    	        	}
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter ();
        		        if (adapter != null)
                            adapter.notifyDataSetChanged ();
        			}
    			}
	            break;
    		case 19:
    			/* delete the cached file */
                if (playlist != null)
                {
                	AudioItem audioItem = playlist.getItem (trackIndex);
                	if (audioItem != null)
                	{
                		if (cacheService != null)
                			cacheService.deleteItem (audioItem.url);
                		else
                		{
                    		Intent cacheIntent = new Intent ("com.mivorio.dev706481.app746394.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
                    		cacheIntent.putExtra ("com.mivorio.dev706481.app746394.extra.FROM_URI", audioItem.url);
                    		startService (cacheIntent);
                		}
                	}
    			}
    			break;
			// Unknown groups go straight to the base class, without the consumeEvent assignment
			// below.
			default:
				return super.onContextItemSelected (item);
    		}
			consumeEvent = true;
		}
		else
		{
    		consumeEvent = super.onContextItemSelected (item);
		}
		return consumeEvent;
	}

    /**
     * Builds the context menu for one row, using the action as group id and the row index as item
     * id so onContextItemSelected can decode both.
     */
    @Override
    public final void onCreateTrackContextMenu (ContextMenu menu, int menuItemIndex)
    {
		if (playlist != null && playlist.isValidIndex (menuItemIndex))
    	{
    		AudioItem item = playlist.getItem (menuItemIndex);
    		if (item != null)
    		{
    			menu.setHeaderTitle (item.title);
    			menu.add (SHOW_TRACK_INFO, menuItemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
    		}
    		else
    		{
                menu.setHeaderTitle (R.string.audio_context_menu_title);
    		}
    		// The ringtone entry appears only on devices with telephony, matching the check in
    		// setAsRingtoneOrSound.
    		if (ringtoneMenuEnabled && hasTelephony ())
    			menu.add (RINGTONE_ITEM_ID, menuItemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
    		if (notificationMenuEnabled)
    			menu.add (NOTIFICATION_ITEM_ID, menuItemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
    		if (alarmMenuEnabled)
     			menu.add (ALARM_ITEM_ID, menuItemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    		if (shareMenuEnabled)
    			menu.add (SHARE_ITEM_ID, menuItemIndex, Menu.NONE, R.string.audio_context_menu_share);
    	}
    }

	/**
	 * Cancels any running info lookup and drops the service reference once the activity is gone.
	 */
	@Override
	protected void onDestroy ()
	{
		super.onDestroy ();
        if (trackInfoTask != null)
        {
        	trackInfoTask.cancel (true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
	}

	@Override
    protected void setContentView ()
    {
        setContentView (R.layout.audio_main);
    }

    /**
     * The playlist travels to the manager through a static field rather than in the intent, so it
     * is set before the service is started.
     */
    private void savePlaylist ()
    {
		Intent intent = new Intent ("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.action.SAVE", null, this, Audio264237_PlaylistManager.class);
		intent.putExtra ("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    	Audio264237_PlaylistManager.setLoadedPlaylist (playlist);
		startService (intent);
    }

	/**
	 * Asks the user to allow writing system settings; OK opens the system screen for this package
	 * with SET_RINGTONE_REQUEST, and cancel or back drops the pending request.
	 */
	private void requestWriteSettingsPermission (final int requestCode, final int audioIndex)
	{
		pendingRequestCode = requestCode;
		pendingRequestIndex = audioIndex;
		final DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener ()
        {
            @Override
            public final void onClick (DialogInterface dialog, int which)
            {
            	switch (which)
            	{
            	case DialogInterface.BUTTON_POSITIVE:
		    		Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
		    		intent.setData (Uri.parse ("package:" + APPLICATION_ID));
		    		startActivityForResult (intent, SET_RINGTONE_REQUEST);
    	            break;
            	case DialogInterface.BUTTON_NEGATIVE:
            	default:
		    		pendingRequestCode = -1;
			    	pendingRequestIndex = -1;
            		break;
            	}
            }
        };
        final DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener ()
        {
            @Override
            public final void onCancel (final DialogInterface dialog)
            {
            	pendingRequestCode = -1;
            	pendingRequestIndex = -1;
            }
        };
		final String message = getString (R.string.write_settings_permission_request);
        showPermissionDialog (message, clickHandler, cancelHandler);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog (String message, DialogInterface.OnClickListener clickHandler,
		DialogInterface.OnCancelListener cancelHandler)
	{
		new AlertDialog.Builder (this)
			.setMessage (message)
			.setPositiveButton (android.R.string.ok, clickHandler)
			.setNegativeButton (android.R.string.cancel, clickHandler)
			.setOnCancelListener (cancelHandler)
			.create ()
			.show ();
	}

	private boolean hasNewHtml (String url)
	{
		// False for a null URL or for the URL recorded in lastFailedInfoUrl.
		return url != null && ! url.equals (lastFailedInfoUrl);
	}

	/**
	 * For TRACK_INFO it copies the stored fields into the dialog, hiding the heading, line and
	 * text of each optional section that is empty; for GET_TRACK_INFO it starts the info lookup.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		super.onPrepareDialog (id, dialog);
		if (id == TRACK_INFO)
		{
		    // Content is filled only while showingTrackInfo is set and the dialog view exists.
		    if (showingTrackInfo && trackInfoView != null)
		    {
				TextView textView = trackInfoView.findViewById (R.id.title_text);
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length () > 0)
						textView.setText (trackInfoTitle);
					else
						textView.setText (getString (R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById (R.id.artist_heading);
				View line = trackInfoView.findViewById (R.id.artist_line);
				TextView valueText = trackInfoView.findViewById (R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length () > 0)
				{
					if (heading != null)
						heading.setVisibility (View.VISIBLE);
					if (line != null)
						line.setVisibility (View.VISIBLE);
					if (valueText != null)
					{
						valueText.setText (trackInfoArtist);
						valueText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility (View.GONE);
					if (line != null)
						line.setVisibility (View.GONE);
					if (valueText != null)
					valueText.setVisibility (View.GONE);
				}
				heading = trackInfoView.findViewById (R.id.album_heading);
				line = trackInfoView.findViewById (R.id.album_line);
				valueText = trackInfoView.findViewById (R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length () > 0)
				{
					if (heading != null)
						heading.setVisibility (View.VISIBLE);
					if (line != null)
						line.setVisibility (View.VISIBLE);
					if (valueText != null)
					{
						valueText.setText (trackInfoAlbum);
						valueText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility (View.GONE);
					if (line != null)
						line.setVisibility (View.GONE);
					if (valueText != null)
					valueText.setVisibility (View.GONE);
				}
				heading = trackInfoView.findViewById (R.id.year_heading);
				line = trackInfoView.findViewById (R.id.year_line);
				valueText = trackInfoView.findViewById (R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length () > 0)
				{
					if (heading != null)
						heading.setVisibility (View.VISIBLE);
					if (line != null)
						line.setVisibility (View.VISIBLE);
					if (valueText != null)
					{
						valueText.setText (trackInfoYear);
						valueText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility (View.GONE);
					if (line != null)
						line.setVisibility (View.GONE);
					if (valueText != null)
					valueText.setVisibility (View.GONE);
				}
				heading = trackInfoView.findViewById (R.id.shoutcast_heading);
				line = trackInfoView.findViewById (R.id.shoutcast_line);
				valueText = trackInfoView.findViewById (R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0)
				{
					if (heading != null)
						heading.setVisibility (View.VISIBLE);
					if (line != null)
						line.setVisibility (View.VISIBLE);
					if (valueText != null)
					{
						valueText.setText (trackInfoShoutcast);
						valueText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility (View.GONE);
					if (line != null)
						line.setVisibility (View.GONE);
					if (valueText != null)
					valueText.setVisibility (View.GONE);
				}
				heading = trackInfoView.findViewById (R.id.description_heading);
				line = trackInfoView.findViewById (R.id.description_line);
				valueText = trackInfoView.findViewById (R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length () > 0)
				{
					if (heading != null)
						heading.setVisibility (View.VISIBLE);
					if (line != null)
						line.setVisibility (View.VISIBLE);
					if (valueText != null)
					{
						valueText.setText (trackInfoDescription);
						valueText.setVisibility (View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById (R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after layout, when the text has its
							// full height.
							scrollView.post (new Runnable ()
							{
								@Override
								public final void run ()
								{
									scrollView.scrollTo (0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility (View.GONE);
					if (line != null)
						line.setVisibility (View.GONE);
					if (valueText != null)
					valueText.setVisibility (View.GONE);
				}
		    }
		}
		else if (id == GET_TRACK_INFO)
		{
			// Each route ends in showTrackInfo: the lookup task's callback, the empty result for a
			// known failing stream, or the posted fallback after an asset error.
			final AudioItem item = pendingItem;
			if (item != null)
            {
		        if (item.source.isLive ())
                {
                    // Live streams skip the network lookup when their URI is the one stored in
                    // lastFailedInfoUrl, and show empty info instead.
                    if (hasNewHtml (item.url))
                    {
                    	pendingItem = item;
						TrackInfoTask.Callback listener = new TrackInfoTask.Callback ()
						{
							@Override
							public final void onResult (AudioItemInfo result)
							{
								showTrackInfo (item, result);
							}
						};
                		TrackInfoLoader task = new TrackInfoLoader (listener);
                		trackInfoTask = task;
                        task.execute (new String [] {item.url});
                    }
                    else
                    {
                    	showTrackInfo (item, AudioItemInfo.empty ());
                    }
                }
                else
                {
                	pendingItem = item;
					TrackInfoTask.Callback listener = new TrackInfoTask.Callback ()
					{
						@Override
						public final void onResult (AudioItemInfo result)
						{
							showTrackInfo (item, result);
						}
					};
					// Asset tracks are read through a file descriptor; with a non-empty playlist
					// folder the path is folder/filename, for example "tracks/a.mp3" for folder
					// "tracks" and file "a.mp3".
					if (item.isAsset ())
					{
						final AssetTrackInfoLoader task = new AssetTrackInfoLoader (listener);
						trackInfoTask = task;
			            try
			            {
							final String filename = item.url;
						    String folder = playlist != null ? playlist.folder : null;
						    String assetPath = (folder != null && ! "".equals (folder)) ? folder + "/" + filename : filename;
			            	task.execute (new AssetFileDescriptor [] {getAssets ().openFd (assetPath)});
			            }
			            catch (IOException exception)
			            {
	    					exception.printStackTrace ();
				        	trackInfoTask = null;
	    					pendingItem = null;
                            // When the asset cannot be opened, empty info is shown, posted to the
                            // handler so it runs after this prepare call returns.
                            if (handler != null)
                                handler.post (new Runnable ()
                                {
                                    @Override
                                    public final void run ()
                                    {
                		                showTrackInfo (item, AudioItemInfo.empty ());
                                    }
                                });
			            }
					}
					else
					{
						UrlTrackInfoLoader task = new UrlTrackInfoLoader (listener);
						trackInfoTask = task;
						task.execute (new String [] {item.url});
					}
                }
			}
            else
			{
               	// With no pending item there is nothing to look up, so the progress dialog is
               	// removed after this call returns.
               	if (handler != null)
                	handler.post (new Runnable ()
                	{
                    	@Override
                    	public final void run ()
                    	{
                			removeDialog (GET_TRACK_INFO);
                    	}
                	});
			}
		}
	}

	/**
	 * Copies a lookup result into the fields onPrepareDialog shows; artist, album and year are
	 * always emptied here, so those sections stay hidden.
	 */
	private void fillTrackInfo (AudioItem item, AudioItemInfo trackInfo)
	{
        if (trackInfo != null && trackInfo != AudioItemInfo.empty ())
        {
  			final String lineSeparator = System.getProperty ("line.separator");
  			// Example: item title "Song" and stream song title "Tune" give "Song", two line
  			// separators, then "Tune".
  			if (trackInfo.getSongTitle ().length () > 0)
  				trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle ();
  			else
  				trackInfoTitle = item.title;
    		final StringBuilder statusBuilder = new StringBuilder ();
    		// The status text has five lines: online or offline, current and unique listeners,
    		// peak listeners, max listeners and bitrate.
    		String value = trackInfo.online != 0 ? getString (R.string.metadata_status_online) : getString (R.string.metadata_status_offline);
			statusBuilder.append (value);
			statusBuilder.append (lineSeparator);
			value = getString (R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
	        statusBuilder.append (value);
	        statusBuilder.append (lineSeparator);
			value = getString (R.string.metadata_peak_listeners, trackInfo.peakListeners);
	        statusBuilder.append (value);
	        statusBuilder.append (lineSeparator);
	        value = getString (R.string.metadata_max_listeners, trackInfo.maxListeners);
	        statusBuilder.append (value);
            statusBuilder.append (lineSeparator);
	        value = getString (R.string.metadata_bitrate, trackInfo.bitrate);
	        statusBuilder.append (value);
    		trackInfoShoutcast = statusBuilder.toString ();
        }
        else
        {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Result callback for every lookup route; it may be called while the dialog is being prepared,
	 * so the dialog swap is posted to the handler.
	 */
	void showTrackInfo (final AudioItem item, final AudioItemInfo trackInfo)
	{
    	// The task and item are cleared at once, so a rotation before the posted runnable runs
    	// does not restart the lookup.
    	trackInfoTask = null;
    	pendingItem = null;
        if (handler != null)
        {
            handler.post (new Runnable ()
            {
                @Override
                public final void run ()
                {
                    removeDialog (GET_TRACK_INFO);
                    fillTrackInfo (item, trackInfo);
    				trackInfoScrollY = 0;
					showingTrackInfo = true;
				    showDialog (TRACK_INFO);
					// A stream that gave no info is not asked again.
					if ((trackInfo == null || trackInfo == AudioItemInfo.empty ()) && item.source.isLive () && hasNewHtml (item.url))
						lastFailedInfoUrl = item.url;
                }
            });
        }
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping its place: when the
	 * service holds a separate instance of the same list, the new playlist's current index is set
	 * to the service's track; a different list leaves the service alone.
	 */
	private void applyPlaylist (Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist ();
			if (current != null)
			{
				// The shuffle seed is reset whenever the service already has a playlist.
				Playlist.resetShuffleSeed ();
				if (! current.isSameInstance (playlist))
				{
					if (! current.isSameAs (newPlaylist))
						return;
					int index = current.getCurrentIndex ();
					// The service playlist's index is kept when it points at the service's current
					// item; otherwise the item is searched in the new list, first as an item and
					// then by URL. Example: index -1 and a current item found at position 5 of the
					// new list give index 5.
					if (index == -1 || ! AudioItem.isSame (current.getItem (index), audioService.getCurrentItem ()))
					{
						AudioItem currentItem = audioService.getCurrentItem ();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf (currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUrl (currentItem.url);
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex (index))
						newPlaylist.setCurrentIndex (index);
				}
				// The new playlist takes over the service's playback state.
				newPlaylist.state = audioService.getState ();
			}
			audioService.setPlaylist (newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Marks that the activity is being kept for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance ()
	{
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance ();
	}

	@Override
	protected void onRestoreInstanceState (Bundle bundle)
	{
		super.onRestoreInstanceState (bundle);
	}

	/**
	 * Saves the track info state, the refresh flags and the title under the keys onCreate reads
	 * back.
	 */
	@Override
	public void onSaveInstanceState (Bundle bundle)
	{
		super.onSaveInstanceState (bundle);
		if (pendingItem != null)
			bundle.putParcelable ("GettingTrackInfo", pendingItem);
		bundle.putString ("LastBad7Html", lastFailedInfoUrl);
		bundle.putBoolean ("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it shows.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById (R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY ();
				bundle.putInt ("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString ("TrackInfoTitle", trackInfoTitle);
		bundle.putString ("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString ("TrackInfoArtist", trackInfoArtist);
		bundle.putString ("TrackInfoYear", trackInfoYear);
		bundle.putString ("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString ("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean ("StartProgressWhenActionReady", startProgressPending);
		bundle.putBoolean ("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean ("PlaylistIsExpandable", playlistExpandable);
		bundle.putString (STATUS_TEXT, statusText);
	}

    /**
     * Checks the submenu entries for the current shuffle and repeat modes before the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu (final Menu menu)
    {
        MenuItem item = menu.findItem (R.id.shuffle_mode);
        if (item != null)
        {
        	SubMenu subMenu = item.getSubMenu ();
            if (subMenu != null)
            {
	    		item = subMenu.findItem (getShuffleMode () == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
	            if (item != null)
	                item.setChecked (true);
            }
        }
        item = menu.findItem (R.id.repeat_mode);
        if (item != null)
        {
        	SubMenu subMenu = item.getSubMenu ();
            if (subMenu != null)
            {
	    		int menuResource;
				switch (getRepeatMode ())
				{
				case OFF:
					menuResource = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuResource = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuResource = R.id.repeat_mode_all;
					break;
				default:
				    menuResource = R.id.repeat_mode_off;
					break;
				}
	    		item = subMenu.findItem (menuResource);
	    		if (item != null)
	                item.setChecked (true);
            }
        }
        return super.onPrepareOptionsMenu (menu);
    }

    /**
     * The stored preference wins, with SEQUENTIAL when none is stored; the playlist and service
     * fallbacks are reached only when no preferences object is returned. A stored name that is not
     * a constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode ()
    {
    	Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences (PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
	    	String mode = preferences.getString (SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name ());
	    	shuffleMode = Playlist.ShuffleMode.valueOf (mode);
		}
        if (shuffleMode == null)
        {
        	if (playlist != null)
        		shuffleMode = playlist.shuffleMode;
        	else if (audioService != null)
        		shuffleMode = audioService.getShuffleMode ();
        	else
        		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
		return shuffleMode;
    }

    /**
     * Same rule as getShuffleMode: the stored preference first, OFF when none is stored.
     */
    private Playlist.RepeatMode getRepeatMode ()
    {
    	Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences (PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
	    	String modeName = preferences.getString (REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name ());
	    	mode = Playlist.RepeatMode.valueOf (modeName);
		}
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode ();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
    }

    /**
     * Creates the adapter on first use or points it at the current playlist, then restores the
     * saved scroll position.
     */
    private void refreshList ()
	{
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter () == null)
            {
                recyclerView.setAdapter (new TrackListAdapter (this, this, this, playlist, R.layout.audio_list_row_audio264237));
            }
            else
            {
        		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter ();
        		if (adapter != null)
        			adapter.setPlaylist (playlist);
            }
			// getPreferences reads the activity's own preferences file, the one saveListPosition
			// writes, not the PREFERENCES_NAME file that holds the modes.
			SharedPreferences preferences = getPreferences (Context.MODE_PRIVATE);
			if (preferences != null)
			{
    			final int index = preferences.getInt ("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition (index);
			}
            // autoPlayPending plays the first track if the service is stopped, or if it is paused on
            // a different playlist. A paused track from this playlist is left alone.
            if (autoPlayPending && playlist != null && audioService != null)
            {
	            final boolean playing = playlist.isSameAs (audioService.getPlaylist ());
	            if (audioService.isStopped ())
	            {
	            	playTrackAt (0);
	            }
	            else if (audioService.isPaused () && ! playing)
	            {
	            	playTrackAt (0);
	            }
	            autoPlayPending = false;
            }
        }
	}

    /**
     * Asks the manager to rebuild the playlist from the resource arrays; a freshly built playlist
     * carrying the current modes is placed in the static slot first, and the result comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist ()
	{
		Intent intent = new Intent ("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.action.EXPAND", null, getApplicationContext (), Audio264237_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander (this);
	    expander.id = "Audio264237/playlist_746394_706481_264237";
	    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	    expander.shuffleMode = getShuffleMode ();
	    expander.repeatMode = getRepeatMode ();
	    expander.activityClassName = getClass ().getName ();
        Audio264237_PlaylistManager.setLoadedPlaylist (expander.build ());
		intent.putExtra ("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILES_RES_ID", R.array.Audio264237_track_files);
		intent.putExtra ("com.mivorio.dev706481.app746394.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio264237_track_titles);
		intent.putExtra ("com.mivorio.dev706481.app746394.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio264237_track_descriptions);
		intent.putExtra ("com.mivorio.dev706481.app746394.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio264237_track_types);
		intent.putExtra ("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves the expanded list to PLAYLIST_FILENAME, so the next loadPlaylist can
		// use it.
		intent.putExtra ("com.mivorio.dev706481.app746394.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService (intent);
		expandRefreshAction ();
	}

	/**
	 * Stores the first fully visible row, plus the playlist's state and current index, in the
	 * activity's preferences.
	 */
	private void saveListPosition ()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition ();
			// NO_POSITION, as with an empty list, is stored as 0.
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences preferences = getPreferences (Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit ();
				if (editor != null)
				{
					editor.putInt ("listIndex", index);
					if (playlist != null)
					{
                        editor.putString ("playerState", playlist.state.name ());
                        editor.putInt ("currentTrack", playlist.getCurrentIndex ());
					}
                    editor.commit ();
				}
			}
		}
	}

	/**
	 * The text is also kept in statusText so it survives rotation and can be compared with
	 * no_track.
	 */
	private void setTrackTitle (String title)
	{
		statusText = title;
		if (titleView == null)
			titleView = findViewById (R.id.track_title);
		if (titleView != null)
			titleView.setText (title);
	}

	private void setCurrentTimeText (String time)
	{
		if (currentTimeView == null)
			currentTimeView = findViewById (R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText (time);
	}

	private void setTotalTimeText (String time)
	{
		if (totalTimeView == null)
			totalTimeView = findViewById (R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText (time);
	}

	/**
	 * Moves the playlist to the given track and, when the adapter has that item and the service is
	 * connected, hands the playlist to the service and starts playback there.
	 */
	private void playTrackAt (int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex (trackIndex);
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter ();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem (trackIndex) : null;
		if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist (playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume (false);
            final Intent play = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
			play.putExtra (TRACKINDEX_EXTRA, trackIndex);
	        startService (play);
	        // Clearing titleView makes the next updateSeekBar call reload the title from the
	        // service.
	        titleView = null;
	        // An unbound service is bound again with the play intent; otherwise the seek bar is
	        // updated right away.
	        if (! serviceBound)
            {
                bindRequested = true;
	        	bindService (play, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
            	updateSeekBar ();
            }
        }
	}

	/**
	 * Only user drags matter: they seek the service when it plays this list, and the time label
	 * follows the drag either way.
	 */
	private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public final void onStartTrackingTouch (SeekBar seekBar)
		{
		}

		@Override
		public final void onProgressChanged (SeekBar seekBar, int progress, boolean user)
		{
			if (user && audioService != null)
			{
				if (isPlayingThisPlaylist ())
				{
					audioService.seekTo (progress);
				}
				setCurrentTimeText (TimeFormatter.format (progress));
			}
		}

		@Override
		public final void onStopTrackingTouch (SeekBar seekBar)
		{
		}
	}

	/**
	 * Looks the bar up every time, since onStop clears it; it enables the bar only while the
	 * service plays this list, sets max and progress from the service, and restarts the one-second
	 * progress loop while playing.
	 */
	private void updateSeekBar ()
	{
		seekBar = findViewById (R.id.seekbar);
		if (seekBar != null)
		{
            if (audioService != null && isPlayingThisPlaylist ())
			{
				seekBar.setEnabled (true);
				if (audioService.hasTrack ())
	    		{
	    			seekBar.setMax (audioService.getDuration ());
	    			// The title is reloaded only when no title view is cached, as after
	    			// playTrackAt or onStop.
	    			if (titleView == null)
	    				setTrackTitle (audioService.getNowPlayingText ());
	        		int position = audioService.getPosition ();
	        		if (position != -1)
	        		{
	        			seekBar.setProgress (position);
	    				setCurrentTimeText (TimeFormatter.format (position));
	        		}
	        		else
	        		{
	        			seekBar.setProgress (0);
	    				setCurrentTimeText ("0:00");
	        		}
	    			int duration = audioService.getDuration ();
	    			if (duration != -1)
	    				setTotalTimeText (TimeFormatter.format (duration));
	    			else
	    				setTotalTimeText ("0:00");
	    			if (audioService.isPlaying ())
	    			    seekBar.postDelayed (progressUpdater, 1000);
	    		}
	    		else
	    		{
		    		seekBar.setProgress (0);
	    		}
	    		// A new listener is attached on each update, replacing the previous one.
	    		seekBar.setOnSeekBarChangeListener (new SeekBarChangeListener ());
				updatePlayPauseButtons (audioService.isPlaying ());
			}
			else
			{
				seekBar.setEnabled (false);
			}
		}
	}

	/**
	 * Empty or null messages are ignored; the single cached toast is reused.
	 */
	private void showToast (final String message)
	{
		if (message != null && message.length () > 0)
		{
			if (toast == null)
				toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText (message);
				toast.show ();
			}
		}
	}

	/**
	 * Starts the refresh spinner, or records the request for onCreateOptionsMenu when the menu has
	 * not been built yet.
	 */
	private void expandRefreshAction ()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView (refreshItem);
			startProgressPending = false;
		}
		else
		{
			startProgressPending = true;
		}
	}

	/**
	 * Always clears the pending flag, so a spinner requested before the menu existed is dropped
	 * too.
	 */
	private void collapseRefreshAction ()
	{
        if (refreshItem != null)
        	MenuItemCompat.collapseActionView (refreshItem);
		startProgressPending = false;
	}

	/**
	 * Example: title "Song", artist "A" and year "2001" give "Song (A, 2001)". Remote items also
	 * get their URI. A result that is not empty is wrapped in the listening_to text.
	 */
	private String describeItem (AudioItem audioItem)
	{
		String description = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length () > 0)
        {
            description = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = (artist != null && artist.length () > 0);
            boolean hasAlbum = (album != null && album.length () > 0);
            boolean hasYear = (year != null && year.length () > 0);
            // Details go in parentheses in the order artist, album, year, joined by commas.
            // Example: album "B" and year "2001" without artist give "Song (B, 2001)".
            if (hasArtist || hasAlbum || hasYear)
            {
                description += " (";
                if (hasArtist)
                {
                    description += artist;
                    if (hasAlbum)
                        description += ", " + album;
                    if (hasYear)
                        description += ", " + year;
                }
                else if (hasAlbum)
                {
                    description += album;
                    if (hasYear)
                        description += ", " + year;
                }
                else if (hasYear)
                {
                    description += year;
                }
                description += ")";
            }
            if (audioItem.isRemote ())
            {
                if (description.length () > 0)
                    description += " ";
                description += audioItem.url;
            }
        }
        else if (audioItem != null && audioItem.url != null && audioItem.url.length () > 0)
        {
            // Without a title, the URL alone is described.
            description = audioItem.url;
        }
		// An item with neither title nor URL yields an empty string, which callers replace with
		// the app-name text.
		return description.length () > 0 ? getString (R.string.listening_to, description) : "";
	}

	/** Ends the track info lookup. */
	void endTrackInfoLookup ()
	{
		trackInfoTask = null;
	}

	/** The looked-up fields are shown from the top when the track info dialog is prepared. */
	void resetTrackInfoScroll ()
	{
		trackInfoScrollY = 0;
	}

	/** Clears the item whose info was looked up. */
	void clearPendingTrackInfoItem ()
	{
		pendingItem = null;
	}
}
