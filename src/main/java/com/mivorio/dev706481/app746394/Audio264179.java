/*
 * Runs a music player screen that lists a playlist in a RecyclerView and controls playback through
 * a bound AudioService, while a bound AudioCacheService tracks the download state of each item.
 * onCreate either builds the playlist at once from resource arrays or asks
 * Audio264179_PlaylistManager to load it from a JSON file. PlaylistManagerReceiver then takes the
 * manager's playlist, syncs it into the player service and fills the list. onStart binds both
 * services and registers three broadcast receivers, and onStop saves the list, unbinds and
 * unregisters them, so seekBar and the service fields are refreshed between those two calls.
 * Shuffle and repeat modes live in SharedPreferences and are copied onto this screen's playlist
 * and the service's. Ringtone, notification and alarm actions pass through a write-settings step
 * and a storage permission step, with the request code and list position kept in fields until the
 * grant arrives.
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
import android.graphics.Color;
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
 * Handles clicks on the control buttons and the track list's select and context-menu callbacks, so
 * the adapter reports straight back to this activity.
 */
public class Audio264179 extends MivorioActivity
								implements View.OnClickListener,
								TrackListAdapter.TrackSelectListener,
								TrackListAdapter.TrackContextMenuListener {
	/**
	 * The resource id of the app's name for the share text; -1 until onCreate reads it.
	 */
	int appNameId = -1;
	/**
	 * Preference file for the shuffle and repeat modes only; the list scroll row, player state and
	 * current index go to getPreferences instead.
	 */
	private static final String
			PREFS_NAME		= "com.mivorio.dev706481.app746394.AudioActivity";
	private static final String
			LIST_INDEX		= "listIndex";
	private static final String
			CURRENT_TRACK	= "currentTrack";
	private static final String
			PLAYER_STATE	= "playerState";
	private static final String
			PLAYLIST_MODE	= "PLAYLIST_MODE";
	private static final String
			REPEAT_MODE		= "REPEAT_MODE";
	/**
	 * Ids of the two managed dialogs. onCreateDialog builds them, onPrepareDialog fills them, and
	 * removeDialog forces a fresh build on the next show.
	 */
	static final int DIALOG_TRACK_INFO				= 2;
	protected static final int DIALOG_GETTING_TRACK_INFO	= 3;
	private static final long DEFAULT_PLAYLIST_AGE			= DateUtils.DAY_IN_MILLIS;

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and list position of a sound action
	 * waiting for a permission. Both are -1 when nothing is pending, and each path that ends a
	 * request resets both together.
	 */
	private int requestCode = -1;
	private int pendingPosition = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	private Toast toast = null;
	/**
	 * Both tints start as white with the 0xDF mask lowering the alpha byte, 0xFFFFFFFF &
	 * 0xDFFFFFFF = 0xDFFFFFFF, until applyThemeColors replaces them from the theme or the toolbar
	 * swatch.
	 */
	private int activeTint = Color.WHITE & 0xDFFFFFFF;
	private int inactiveTint = Color.WHITE & 0xDFFFFFFF;

	private AudioCacheService cacheService;
	private AudioService audioService;
	/**
	 * serviceBound turns true when the connection arrives, while bindRequested marks a bind
	 * already started, so onStart does not bind a second time before the callback comes.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean cacheServiceBound;

	/**
	 * Switches for the context-menu entries; each is tested both when the menu is built and again
	 * when an entry is picked.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides whether the options menu keeps the share action at all.
	 */
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on each blinker tick; a tick shows the time view when this is true and hides it when
	 * false.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Last text given to the title view. The Stopped state and text broadcasts compare against it,
	 * and onSaveInstanceState stores it so the title survives recreation.
	 */
	private String statusText;
	private static boolean defaultFlag = true;
	/**
	 * The playlist this screen shows. It can be a different object from the service's playlist;
	 * isPlayingThisPlaylist compares the two with isSameAs.
	 */
	private Playlist playlist;
	private CacheStore cacheStatus;
	private CacheStateTask cacheStateTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Set only from onToolbarSwatchReady when a real status bar color arrives.
	 */
	private int toolbarColor;

	/**
	 * Static, so one checker is shared by every instance; isParentReachable passes it this
	 * activity and a fixed tag.
	 */
	private static MivorioActivity.ParentChecker
			parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Track info dialog state, held in fields so onSaveInstanceState can store it and
	 * onPrepareDialog can redraw the dialog after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The lookup in flight. While it is non-null, cancelling the progress dialog stops it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched. It is saved as a parcelable, so a recreated activity that
	 * reopens the progress dialog starts the lookup again.
	 */
	AudioItem trackInfoItem;
	/**
	 * Live stream URL whose lookup gave nothing; isNewInfoUrl refuses a new lookup for it, and it
	 * is saved under the key LastBad7Html.
	 */
	volatile String lastFailedInfoUrl;
	/**
	 * True when the resource arrays call for a playlist loaded through the manager. It controls
	 * the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track starts once both the list and the service are ready.
	 * onServiceConnected and setupList each clear it after acting, so it fires at most once.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set when the framework asks to retain state across a configuration change, and cleared in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The refresh item exists only after onCreateOptionsMenu. A refresh started earlier is
	 * remembered in startProgressWhenReady, and the animation begins once the menu is built.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;

	/**
	 * Whether the options menu keeps the refresh item; it is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Keeps the bound player service and, when the connection arrives, reconciles its playlist
	 * with this screen's playlist.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service object is taken from the binder's serviceRef, and from here on calls to
			// it are direct method calls.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();

			// A paused player shows a flashing time, the same as a Paused broadcast would.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// If the service already holds this list, its copy replaces ours so the index
					// and state shown match the player. A different list in the service is left
					// alone.
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						TrackListAdapter trackListAdapter = (TrackListAdapter) recyclerView.getAdapter();
						if (trackListAdapter != null)
							trackListAdapter.setPlaylist(currentPlaylist);
					}
				} else {
					// An empty or missing service playlist is given ours, so play, next and prev
					// act on this list.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}

				// Auto-play waits for the service; it runs here when setupList ran before the
				// connection.
				if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps its last value until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// Each new connection points the cache service at this screen's cache file.
			cacheService.switchCache("Audio264179_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Drops cacheStatus; the cacheService field itself is left set.
			cacheStatus = null;
		}
	};

	// Makes the current time flash while playback is paused.
	private RepeatingTimer blinker = new RepeatingTimer(
			new Runnable() {
				@Override
				public final void run() {
					// Null until setCurrentTimeText or another lookup caches the time view, so
					// early ticks do nothing.
					if (currentTimeView != null) {
						if (blinkVisible)
							currentTimeView.setVisibility(View.VISIBLE);
						else
							currentTimeView.setVisibility(View.INVISIBLE);

						// Flipped after each tick, so visibility alternates on every run.
						blinkVisible = !blinkVisible;
					}
				}
			});

	/**
	 * Refreshes the seek bar and current time once a second. It reposts itself only while the
	 * service reports playing, so a pause or stop ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();

				// -1 means the service has no position. The bar is still given -1, while the text
				// shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Builds the share text from the title, then artist, album and year in brackets joined by
	 * commas, then the URL for remote items. For example title T, artist A, no album, year Y and a
	 * remote URL U give "T (A, Y) U", which is then wrapped in listening_to. With no title the URL
	 * alone is used, and with neither title nor URL the result is empty.
	 */
	private String formatTrackLabel(AudioItem item) {
		String label;
		if (item != null) {
			label = item.title;
			if (label != null && label.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Only non-empty parts are joined, so no stray comma or empty brackets appear.
				if (hasArtist || hasAlbum || hasYear) {
					String details = label + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					} else if (hasYear) {
						details = details + year;
					}
					label = details + ")";
				}

				// Remote items also get their URL after a space, so the share names the stream.
				if (item.isRemote()) {
					if (label.length() > 0)
						label = label + " ";
					label = label + item.url;
				}
			} else {
				// A title-less item falls back to its URL, without the bracketed details.
				String url = item.url;
				if (url != null && url.length() > 0)
					label = item.url;
				else
					label = "";
			}
		} else {
			label = "";
		}
		// A label is wrapped in the listening_to string; none is left empty for the callers' fallback.
		return label.length() > 0 ? getString(R.string.listening_to, label) : "";
	}

	/**
	 * Stores the pending request, then either asks for WRITE_EXTERNAL_STORAGE, with a rationale
	 * dialog first when the system says to show one, or, if the permission is already held, sets
	 * the sound at once. A grant requested here finishes in onRequestPermissionsResult, which
	 * reads pendingPosition.
	 */
	private void requestStoragePermission(int requestCode, int position) {
		this.requestCode = requestCode;
		this.pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The listener runs later, so it reads the stored request
										// code from the field.
										ActivityCompat.requestPermissions(Audio264179.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Audio264179.this.requestCode);
										break;
									// Cancel and any other button drop the pending request, the
									// same as dismissing the dialog does.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										Audio264179.this.requestCode = -1;
										Audio264179.this.pendingPosition = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio264179.this.requestCode = -1;
								Audio264179.this.pendingPosition = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Codes 1, 2 and 3 map to ringtone, notification and alarm, matching the context-menu
			// group ids that lead here.
			switch (requestCode) {
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			// Cleared after the direct path as well, so a later result cannot reuse a stale
			// position.
			this.requestCode = -1;
			this.pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, passing
	 * maximumAgeMilliseconds as the age limit. Its broadcasts are handled in
	 * PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED falls back to expanding from resources.
	 */
	private void loadPlaylist(long maximumAgeMilliseconds) {
		Intent playlistIntent = new Intent(
				"com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.action.LOAD", null,
				this, Audio264179_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME",
				"Audio264179_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maximumAgeMilliseconds);
		startService(playlistIntent);
	}

	/**
	 * Fills the dialog fields. A stream's song title is added to the item title after a blank
	 * line, and a status block lists the online state, current and unique listeners, peak, maximum
	 * and bitrate, one per line. Artist, album and year are always set empty, so those rows stay
	 * hidden.
	 */
	private void setTrackInfo(AudioItem item, AudioItemInfo info) {
		// The empty marker from AudioItemInfo.empty() is matched by reference and treated like
		// null.
		if (info != null && info != AudioItemInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			else
				trackInfoTitle = item.title;

			trackInfoShoutcast = new StringBuilder()
					.append(info.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							info.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							info.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							info.bitrate))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called with a lookup result from the loader callbacks. It clears the pending task and item
	 * first, so a save during the swap does not restart the lookup, then replaces the progress
	 * dialog with the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final AudioItemInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// The handler was created with the activity on the main thread, so the dialog work
			// runs there whichever thread the callback came from.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					// A new result always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// A stream that gave no info is not asked again.
					if ((info == null || info == AudioItemInfo.empty()) && item.source.isLive() && isNewInfoUrl(item.url))
						lastFailedInfoUrl = item.url;
				}
			});
		}
	}

	/**
	 * Ends the track info lookup: its task has reported.
	 */
	void endTrackInfoLookup() {
		trackInfoTask = null;
	}

	/**
	 * Clears the item whose info was pending, so a later save does not restart the lookup.
	 */
	void clearPendingTrackInfoItem() {
		trackInfoItem = null;
	}

	/**
	 * The looked-up fields are shown from the top when the track info dialog is prepared.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * SHUFFLE keeps the current drawable and changes only the tint; the other modes reset the icon
	 * and use the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to this screen's list and to the service's list. The service list is
	 * reshuffled only when its order differs from ours, so a shared or already matching list is
	 * not shuffled twice. The mode is then stored under PLAYLIST_MODE, and a toast is shown if a
	 * message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist currentlyPlaying;
		if (audioService != null)
			currentlyPlaying = audioService.getPlaylist();
		else
			currentlyPlaying = null;

		if (currentlyPlaying != null) {
			currentlyPlaying.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !currentlyPlaying.hasSameOrder(playlist) : true))
				currentlyPlaying.shuffle();
		}

		updateShuffleIndicator(mode);

		// Stored right away so getShuffleMode, which reads preferences first, returns the new
		// mode.
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF both use the plain icon and
	 * differ only by tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and to this list, redraws the icon and saves it under
	 * REPEAT_MODE, which getRepeatMode reads back before anything else.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one click listener, which tells them apart by its which argument;
		// back or an outside touch goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause shows only when the player is playing and its list is this screen's list; otherwise
	 * play shows, so another screen's playback never appears as playing here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Asks the cache service for the file path of a URL and checks that file on disk. It returns
	 * false while the service is unbound or the URL is null or empty.
	 */
	private boolean cachedFileExists(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getPath(url)).exists();
	}

	/**
	 * False for null and for the URL whose lookup last failed; any other URL may be tried.
	 */
	private boolean isNewInfoUrl(String url) {
		return url != null && !url.equals(lastFailedInfoUrl);
	}

	/**
	 * From API 23 on, writing system settings needs a separate user grant. This shows a dialog,
	 * then opens the settings screen for this package with request code 50, and onActivityResult
	 * checks the grant before going on to the storage step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		this.requestCode = requestCode;
		this.pendingPosition = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev706481.app746394"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio264179.this.requestCode = -1;
								Audio264179.this.pendingPosition = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio264179.this.requestCode = -1;
						Audio264179.this.pendingPosition = -1;
					}
				});
	}

	// Hands the given playlist to the service, keeping the service's current track selected in it.
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist oldList = audioService.getPlaylist();

			if (oldList != null) {
				// Runs whenever the service already holds a list, before the two lists are
				// compared.
				Playlist.resetShuffleSeed();

				// When the service holds our current instance, no index matching is needed, and
				// the new list is handed over with only the player state copied.
				if (!oldList.isSameInstance(playlist)) {
					// A list that is not the same playlist leaves the service untouched.
					if (!oldList.isSameAs(newList))
						return;

					int index = oldList.getCurrentIndex();
					// The old index is kept only if it still points at the service's current item.
					// Otherwise that item is searched for in the new list, first by equality and
					// then by URL. For example, if the playing item moved from index 2 to index 5,
					// the search yields 5.
					if (index == -1
							|| !AudioItem.isSame(oldList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();

						// Find track by equality test or by equal URL
						if (currentTrack != null) {
							index = newList.indexOf(currentTrack);
							if (index == -1)
								index = newList.indexOfUrl(currentTrack.url);
						} else {
							index = -1;
						}
					}

					// A failed search gives -1, which leaves the new list's own current index in
					// place.
					if (newList.isValidIndex(index))
						newList.setCurrentIndex(index);
				}

				// The new list takes over the player's state, so a later save records what the
				// service is doing.
				newList.state = audioService.getState();
			}

			audioService.setPlaylist(newList);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means none was given, and the active tint then comes from the toolbar theme's
	 * primary text color. The inactive tint starts equal to the active tint and is replaced by the
	 * theme's accent color when a toolbar theme exists. Only the shuffle and repeat icons use the
	 * inactive tint.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0)
				activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
		} else {
			activeTint = color;
		}

		inactiveTint = activeTint;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			inactiveTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTint);

		ImageView playView = findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		TextView titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(activeTint);
		TextView currentView = findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(activeTint);
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		TextView totalView = findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(activeTint);
	}

	/**
	 * Checks in order for mounted external storage, a playlist, an item at the position, a
	 * non-live source, and a phone when the type is ringtone. The first failure shows a toast; if
	 * all pass, the item, playlist folder and type go to SetRingtoneService.
	 */
	private void setRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
				else
					item = null;

				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev706481.app746394.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev706481.app746394.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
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
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Moves this list's index, gives the list to the service and starts the play action with the
	 * position. If not yet bound, it binds with the same intent, and the seek bar is updated when
	 * that connection arrives instead of here.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		// Nothing is sent unless the adapter has an item at that position and a service is
		// present, although the list index has already moved.
		if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev706481.app746394.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes updateSeekBar set the title from the service
			// again, since it does so only while this field is null.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventKey() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Throws for any type other than the three RingtoneManager types used by the context menu.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Also stores the text in statusText, which the Stopped handling and onSaveInstanceState read.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Publishes a playlist built from an expander that has the id, saved modes and activity class
	 * set, then asks the manager to fill it from the four resource arrays and save it to the JSON
	 * file. The PLAYLIST_EXPANDED or ERROR broadcast stops the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio264179_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio264179/playlist_746394_706481_264179";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.activityClassName = getClass().getName();
		Audio264179_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio264179_track_files);
		intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio264179_track_titles);
		intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio264179_track_descriptions);
		intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio264179_track_types);
		intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", "Audio264179_playlist.json");
		intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the row saved by saveListPosition.
	 */
	private void setupList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio264179));
			} else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int index = preferences.getInt(LIST_INDEX, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}

			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the player is stopped, or when
				// it is paused on a different list.
				if (audioService.isStopped() || audioService.isPaused() && !sameList)
					playTrackAt(0);
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * The stored value wins, with OFF as the default when nothing is stored. Enum.valueOf throws
	 * instead of returning null, so the fallback below runs only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null)
			mode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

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

	/**
	 * Same order as getRepeatMode: stored value first, SEQUENTIAL when nothing is stored, then the
	 * list, the service, and finally SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null)
			mode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));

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

	/**
	 * NO_POSITION (no row fully visible) is stored as 0 so the restore scrolls to the top. The list state
	 * and current index are saved alongside.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, position);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.state.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only while bound to a service whose playlist isSameAs ours; false with no service or no
	 * list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no separate grant, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Leaves the time visible after stopping, whatever phase the blink was in.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE means none, and that
	 * hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the menu item does not exist yet, the flag makes onCreateOptionsMenu start the animation
	 * once it does.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Enables the seek bar only while this list is the one playing. It sets the maximum to the
	 * track duration, shows the position and total time (0:00 for -1), and starts progressUpdater
	 * while playing. A user drag seeks the service only if this list is playing, but the time text
	 * follows the drag either way.
	 */
	private void updateSeekBar() {
		// Looked up again each time, since onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				} else {
					// Bound with no track, the bar stays enabled at 0 and the times are left as
					// they were.
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// A different list or no service leaves the bar disabled.
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Places our list in the manager's static slot first, since the save request carries only the
	 * file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.action.SAVE", null,
				this, Audio264179_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", "Audio264179_playlist.json");
		Audio264179_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onTrackSelected(int position) {
		// Negative positions from the adapter are ignored.
		if (position >= 0) {
			playTrackAt(position);
			getEventKey();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio264179_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.requestCode != -1 && pendingPosition != -1)
					requestStoragePermission(this.requestCode, pendingPosition);
			} else {
				this.requestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int theId = v.getId();
			if (theId == R.id.play) {
				if (audioService != null) {
					// The list is handed over first, so the index sent below refers to it.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent localIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					localIntent.putExtra(
							"com.mivorio.dev706481.app746394.extra.TRACK_INDEX",
							index);
					localIntent.putExtra(
							"com.mivorio.dev706481.app746394.extra.PLAYER_TYPE",
							0);
					startService(localIntent);
					getEventKey();
					this.getActivityTitleForAnalytics();
				}
			} else if (theId == R.id.pause) {
				if (audioService != null) {
					Intent localIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(localIntent);
				}
			} else if (theId == R.id.stop) {
				if (audioService != null) {
					Intent localIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(localIntent);
				}
			} else if (theId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent localIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					this.startService(localIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (theId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent localIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(localIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (theId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();

				// Shuffle toggles between its two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
				// and back to OFF, each step with a toast.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			} else if (theId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();

				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();

		if (position == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					// Without write-settings access, that grant is asked for first, and
					// onActivityResult then resumes at the storage step with the same code and
					// position.
					if (canWriteSettings())
						requestStoragePermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings())
						requestStoragePermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings())
						requestStoragePermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String text = formatTrackLabel(audioItem);
							// An item with no title and no URL gives empty text, so the app name
							// is shared instead.
							if (text.length() == 0) {
								String appName = AppName.getText(this, appNameId);
								text = getString(R.string.listening_to, appName);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioItem.source.isLive())
							trackInfoItem = audioItem;
						else
							trackInfoItem = audioItem;

						// The dialog's prepare step, not this handler, starts the lookup for
						// trackInfoItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						// Without a bound cache service the download goes through a service
						// intent. The third download argument matches that intent's AUTOPLAY
						// extra: true in group 11 and false in group 12.
						if (cacheService != null)
							cacheService.download(audioItem.url, false, true);
						else {
							Intent cacheDownload = new Intent(
									"com.mivorio.dev706481.app746394.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheDownload.putExtra(
									"com.mivorio.dev706481.app746394.extra.FROM_URI", audioItem.url);
							cacheDownload.putExtra(
									"com.mivorio.dev706481.app746394.extra.AUTOPLAY", true);
							startService(cacheDownload);
						}

						getEventKey();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (cacheService != null)
							cacheService.download(audioItem.url, false, false);
						else {
							Intent cacheDownload = new Intent(
									"com.mivorio.dev706481.app746394.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheDownload.putExtra(
									"com.mivorio.dev706481.app746394.extra.FROM_URI", audioItem.url);
							cacheDownload.putExtra(
									"com.mivorio.dev706481.app746394.extra.AUTOPLAY", false);
							startService(cacheDownload);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.url);
				}
				break;
			case 14:
				playTrackAt(position);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(position);
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case 16:
				if (audioService != null && playlist != null) {
					Playlist currentlyPlaying = audioService.getPlaylist();
					boolean playingThisPlaylist = playlist.isSameAs(currentlyPlaying);

					// Pause and stop act only on the track the service is playing from this list;
					// any other row does nothing.
					if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent localIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(localIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					Playlist currentlyPlaying = audioService.getPlaylist();
					boolean playingThisPlaylist = playlist.isSameAs(currentlyPlaying);

					if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent localIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(localIntent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean updateView = false;
					Playlist currentlyPlaying = audioService.getPlaylist();
					boolean playingThisPlaylist = playlist.isSameAs(currentlyPlaying);

					// The playing track seeks to 0 and its stored cache progress is reset. Any
					// other track only has its cache progress reset, which needs the cache
					// service, and the rows are redrawn when either happened.
					if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							String url = playlist.getUrl(position);
							cacheService.setProgress(url, 0);
						}

						updateView = true;
					} else if (cacheService != null) {
						String url = playlist.getUrl(position);
						cacheService.setProgress(url, 0);
						updateView = true;
					}

					if (updateView) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Bound or not, the delete reaches the cache service, directly or through
						// a DELETE intent.
						if (cacheService != null)
							cacheService.deleteItem(audioItem.url);
						else {
							Intent cacheDelete = new Intent(
									"com.mivorio.dev706481.app746394.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheDelete.putExtra(
									"com.mivorio.dev706481.app746394.extra.FROM_URI",
									audioItem.url);
							startService(cacheDelete);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Every matched group consumes the item, even when its checks made it do nothing.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio264179_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated view's own id in place instead of assigning a new one.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton previousButton = findViewById(R.id.prev);
		if (previousButton != null)
			previousButton.setOnClickListener(this);
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton =
				findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton =
				findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameId == -1) {
			appNameId = AppName.getResId(this);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedInfoUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem =
					savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info is being restored when a lookup was pending or the dialog was open.
			restoringTrackInfo = trackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =
					savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		pendingAutoPlay = false;
		// Unless the playlist manager is loading or expanding, an expandable list is loaded from
		// the JSON file in the background. A fixed list is built from the resource arrays right away.
		if (!Audio264179_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio264179_track_types,
					R.array.Audio264179_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long age = DEFAULT_PLAYLIST_AGE;

				// Age 0 is passed while track info is being restored, instead of the default of
				// one day.
				if (showingTrackInfo || restoringTrackInfo)
					age = 0;

				loadPlaylist(age);
			} else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio264179/playlist_746394_706481_264179";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.withTracks(this,
						R.array.Audio264179_track_files,
						R.array.Audio264179_track_titles,
						R.array.Audio264179_track_descriptions,
						R.array.Audio264179_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClassName = getClass().getName();
				playlist = resourceExpander.build();

				setupList();
			}
		} else {
			// A fresh start sets the flags here; a recreated one already restored them from the
			// bundle.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio264179_track_types,
						R.array.Audio264179_track_files);
			}

			// Shows the refresh spinner for an expansion that is already running.
			if (Audio264179_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ad Banner.
		LinearLayout adView = findViewById(R.id.contentAdLayout);
		AdManager.showBanner(this, adView);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 makes applyThemeColors take its tints from the toolbar theme until
		// onToolbarSwatchReady supplies a color.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog =
						new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			//noinspection ConstantConditions
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				//noinspection ConstantConditions
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(
							R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable lists. refreshMenuItem is captured here so
		// startRefreshAnimation can act, and a refresh requested earlier starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running info lookup is cancelled, and its item dropped, when the activity is
		// destroyed.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll row is saved before the expansion replaces the list, so setupList can
				// scroll back to it.
				saveListPosition();
				expandPlaylist();
				getEventKey();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
				// The share text prefers the service's now-playing text, unless it is the no_track
				// text, plus the URL of a remote current item. Next comes this list's current
				// item, then the app name.
				String text = "";

				if (audioService != null && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlaying);

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (text.length() > 0)
							text += " ";
						text += audioItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1)
					text = formatTrackLabel(playlist.getCurrentItem());

				if (text.length() == 0) {
					String appName = AppName.getText(this, appNameId);
					text = getString(R.string.listening_to, appName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// Both shuffle items report unhandled, so the superclass also receives them after
				// the mode changes.
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent localIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(localIntent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll row and player state are stored on every pause.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.source.isLive()) {
						if (isNewInfoUrl(item.url)) {
							trackInfoItem = item;
							TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
								@Override
								public final void onResult(AudioItemInfo info) {
									showTrackInfo(item, info);
								}
							};
							TrackInfoLoader loader = new TrackInfoLoader(listener);
							trackInfoTask = loader;
							loader.execute(item.url);
						} else
							showTrackInfo(item, AudioItemInfo.empty());
					} else {
						trackInfoItem = item;
						TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
							@Override
							public final void onResult(AudioItemInfo info) {
								showTrackInfo(item, info);
							}
						};
						if (item.isAsset()) {
							AssetTrackInfoLoader assetLoader = new AssetTrackInfoLoader(listener);
							trackInfoTask = assetLoader;
							try {
								String url = item.url;
								String folderPath = playlist != null ? playlist.folder : null;
								// For example, folder "music" and URL "a.mp3" give "music/a.mp3";
								// a null or empty folder uses the URL as is.
								String assetPath = folderPath != null && !"".equals(folderPath)
										? folderPath + "/" + url : url;
								assetLoader.execute(getAssets().openFd(assetPath));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											showTrackInfo(item, null);
										}
									});
								}
							}
						} else {
							UrlTrackInfoLoader urlLoader = new UrlTrackInfoLoader(listener);
							trackInfoTask = urlLoader;
							urlLoader.execute(item.url);
						}
					}
				} else if (handler != null) {
					// With no item to look up, the progress dialog is removed on a later pass of
					// the main loop.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView title;
					View heading;
					View line;
					TextView text;

					title = trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							title.setText(trackInfoTitle);
						else
							title.setText(getString(R.string.track_has_no_title));
					}
					heading = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					text = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							// The saved scroll is applied by posting to the scroll view after
							// layout, using trackInfoScrollY, which is 0 for a new lookup. This
							// happens only when a description is shown.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (text != null)
							text.setVisibility(View.GONE);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId;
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
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.requestCode = -1;
		this.pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists reload. An EXPANDED status triggers a new expansion and SAVED a
		// reload with the default age; other statuses do nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio264179_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DEFAULT_PLAYLIST_AGE);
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
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		// Stored even when null, so a recreated activity forgets a failed URL only if none was
		// set.
		outState.putString("LastBad7Html", lastFailedInfoUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
	protected void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlaybackMode(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent serviceIntent = new Intent(
					"com.mivorio.dev706481.app746394.audio.action.START",
					null, this, AudioService.class);
			serviceIntent.putExtra(
					"com.mivorio.dev706481.app746394.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache bind has no guard flag and pairs with the unguarded unbind in onStop.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter playerStateFilter = new IntentFilter(
					"com.mivorio.dev706481.app746394.broadcast.STATE_CHANGED");
			playerStateFilter.addAction(
					"com.mivorio.dev706481.app746394.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerStateFilter.addAction(
					"com.mivorio.dev706481.app746394.broadcast.POSITION_CHANGED");
			playerStateFilter.addAction(
					"com.mivorio.dev706481.app746394.broadcast.TRACK_CHANGED");
			playerStateFilter.addAction(
					"com.mivorio.dev706481.app746394.broadcast.ERROR");
			playerStateFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, playerStateFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter(
					"com.mivorio.dev706481.app746394.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction(
					"com.mivorio.dev706481.app746394.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction(
					"com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction(
					"com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction(
					"com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction(
					"com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio264179_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		// Both flags are reset together, so the next onStart binds again. A bind still waiting
		// for its connection is released too.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		unbindService(cacheConnection);
		// onServiceConnected starts the blinking again after the next start's bind.
		stopBlinking();

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped, so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int headingFontColor) {
		// A -1 status color leaves the control background as it is; the font color still goes to
		// applyThemeColors, where -1 means the theme default.
		if (statusBarColor != -1) {
			toolbarColor = statusBarColor;
			LinearLayout musicControls =
					findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(headingFontColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev706481.app746394.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev706481.app746394.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED and EXPANDED both take the manager's playlist with the stored modes, sync it into
		 * the service and redraw. Only LOADED saves again and restarts the blink for a paused
		 * player. NOT_LOADED falls back to expanding, and an ERROR with status ERROR_EXPANDING
		 * only stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// onList is computed before the swap, against the old list, and decides whether
				// the service should follow the new one.
				boolean onList = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newList = Audio264179_PlaylistManager.getCurrentPlaylist();

				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					setupList();
					updateModeIndicators();
					savePlaylist();

					// When the service was on our list or had none, it is handed the new list
					// again after the index matching in syncServicePlaylist.
					if (onList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBar();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			} else if ("com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean onList = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newList = Audio264179_PlaylistManager.getCurrentPlaylist();

				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					setupList();
					updateModeIndicators();

					if (onList) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.STATUS");
				if (statusText != null) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast while the service plays another list. State changes drive the
		 * buttons, blinking, seek bar and title and then redraw the rows, while position and text
		 * broadcasts update their views directly.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev706481.app746394.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.STATE");
					intent.getIntExtra("com.mivorio.dev706481.app746394.extra.PLAYER_TYPE", 0);

					switch (AudioService.PlaybackState.valueOf(stateText)) {
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							// On stop the title is blanked unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if ("com.mivorio.dev706481.app746394.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev706481.app746394.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev706481.app746394.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. While stopped, any other text is blanked if the
					// current title is something other than no_track.
					if (title == null || title.length() == 0)
						title = getString(R.string.no_track);
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						title = "";

					setTrackTitle(title);
				} else if ("com.mivorio.dev706481.app746394.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev706481.app746394.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.ERROR_MESSAGE");
					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}

	// Brings the cache state of every playlist item in line with the player state.
	final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The activity whose playlist and services are read; the task reads these fields from its
		 * background thread.
		 */
		Audio264179 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheAvailable = ConnectivityUtils.isCacheAvailable();
				boolean downloadAllowed = ConnectivityUtils.isAvailable();

				if (activity.audioService != null) {
					boolean thisPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack =
							thisPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;

					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.url;
							boolean sameTrack = item.isSame(currentTrack);

							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A completed entry is marked incomplete when the cache is
								// unavailable or its file is missing.
								if (cacheItem.completed && !(cacheAvailable && activity.cachedFileExists(url))) {
									activity.cacheService.setCompleted(url, false);
									changed = true;
								}

								CacheItem.Status currentStatus = cacheItem.status;
								// Queued items start downloading when the network allows. Items
								// marked playing or streaming that are not this list's current
								// track are set to stopped.
								if (downloadAllowed && currentStatus == CacheItem.Status.QUEUED) {
									if (item.isDownloadable() && !item.source.isLive())
										activity.cacheService.download(item.url, false, false);
								} else if ((currentStatus == CacheItem.Status.PLAYING
										|| currentStatus == CacheItem.Status.STREAMING)
										&& (!thisPlaylistPlaying || !sameTrack)) {
									activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// The current track then gets STREAMING, PLAYING or PAUSED from the
							// player's state; a stopped player leaves it as set above.
							if (thisPlaylistPlaying && sameTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a player service only the stale completed flags are corrected.
					int size = activity.playlist.size();
					changed = false;

					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.url;

							if (activity.cacheService.hasItem(url)
									&& activity.cacheService.getItem(url).completed
									&& !(cacheAvailable && activity.cachedFileExists(url))) {
								activity.cacheService.setCompleted(url, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task never redraws, and neither does one that changed nothing.
			if (!isCancelled() && result && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
