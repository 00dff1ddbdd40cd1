/*
 * Runs playlist work on the IntentService worker thread: one intent action loads a saved playlist,
 * one expands the cached playlist from string-array resources, and one saves the cached playlist.
 * Each outcome goes out as a broadcast with CATEGORY_DEFAULT. A loaded or expanded playlist is
 * cached in a static field, which the save and expand actions then read, so expanding needs an
 * earlier load or setCurrentPlaylist. Every step records a PlaylistStatus in a volatile field and
 * in private SharedPreferences, where readStatus and the is* helpers read it. A cancel intent is
 * handled in onStartCommand on the main thread, where it flags the worker state and cancels the
 * live loader and expander.
 */
package com.mivorio.dev706481.app746394;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio264190_PlaylistManager extends IntentService {
	/**
	 * Actions handled by onHandleIntent; ACTION_CANCEL matches no branch there and is only acted
	 * on in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev706481.app746394.Audio264190.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev706481.app746394.Audio264190.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev706481.app746394.Audio264190.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.mivorio.dev706481.app746394.Audio264190.PlaylistManager.action.CANCEL";

	// Defines the key for the status "extra" in an Intent
	private static final String EXTENDED_DATA_STATUS = "com.mivorio.dev706481.app746394.PlaylistManager.extra.STATUS";
	/**
	 * Extra keys read from incoming intents and also put on outgoing broadcasts, so senders and
	 * receivers must use the same strings.
	 */
	private static final String EXTENDED_DATA_FILENAME = "com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME";
	private static final String EXTENDED_DATA_PLAYLIST_ID = "com.mivorio.dev706481.app746394.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTENDED_DATA_MAX_AGE_MILLISECS = "com.mivorio.dev706481.app746394.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTENDED_DATA_AUDIO_FILES_RESID = "com.mivorio.dev706481.app746394.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTENDED_DATA_AUDIO_TITLES_RESID = "com.mivorio.dev706481.app746394.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTENDED_DATA_AUDIO_DESCRIPTIONS_RESID = "com.mivorio.dev706481.app746394.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTENDED_DATA_AUDIO_TYPES_RESID = "com.mivorio.dev706481.app746394.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTENDED_DATA_SAVE_AFTER_EXPANDING = "com.mivorio.dev706481.app746394.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcast actions sent back to receivers; NOT_LOADED carries a status and a filename, while
	 * ERROR carries a status and, when known, a filename or playlist id.
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.dev706481.app746394.Audio264190.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev706481.app746394.Audio264190.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev706481.app746394.Audio264190.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev706481.app746394.Audio264190.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev706481.app746394.Audio264190.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String PREFS_NAME = "com.mivorio.dev706481.app746394.Audio264190.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";


	/**
	 * Volatile because the worker thread assigns these and onStartCommand and onDestroy read them
	 * on the main thread; each load or save replaces loader, and each expand replaces expander.
	 */
	private volatile Playlist.FileStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so any later load or expand handled by this
	 * service instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the cached playlist outlives a service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	public Audio264190_PlaylistManager() {
		super("Audio264190_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so other components can query it without a
	 * service instance; an absent key gives UNKNOWN, and a stored name with no enum constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String statusStr;
			if (prefs.contains(PREF_STATUS)) {
				statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusStr);
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While a save is in progress, the loader is not marked cancelled, so the save runs on;
		// the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.FileStore.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio264190_PlaylistManager.EXTENDED_DATA_FILENAME);
				// A load intent without a max age defaults to one day, so files saved more than
				// 86,400,000 ms ago are reported STALE.
				final long maxAgeMillisecs = intent.getLongExtra(EXTENDED_DATA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				handleActionLoad(filename, maxAgeMillisecs);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A missing resource-id extra becomes 0, and the expansion later fails with
				// ERROR_EXPANDING.
				final int audioFilesResId = intent.getIntExtra(EXTENDED_DATA_AUDIO_FILES_RESID, 0);
				final int audioTitlesResId = intent.getIntExtra(EXTENDED_DATA_AUDIO_TITLES_RESID, 0);
				final int audioDescriptionsResId = intent.getIntExtra(EXTENDED_DATA_AUDIO_DESCRIPTIONS_RESID, 0);
				final int audioTypesResId = intent.getIntExtra(EXTENDED_DATA_AUDIO_TYPES_RESID, 0);
				final String filename = intent.getStringExtra(Audio264190_PlaylistManager.EXTENDED_DATA_FILENAME);
				// An empty filename turns off saving; a null filename passes this test, so
				// savePlaylist later reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTENDED_DATA_SAVE_AFTER_EXPANDING, false);
				handleActionExpand(audioFilesResId, audioTitlesResId, audioDescriptionsResId, audioTypesResId, saveAfterExpanding, filename);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audio264190_PlaylistManager.EXTENDED_DATA_FILENAME);
				// Saves the static cached playlist; if nothing is cached, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/*
		Stops the manager service if there is an Intent to do so; any pending operations are cancelled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.FileStore.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/*
		Loads a saved playlist and broadcasts whether it was loaded
	 */
	private void handleActionLoad(final String filename, final long maxAgeMillisecs) {
		if ((filename != null) && !"".equals(filename)) {
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Any of the three cancel sources turns the result into CANCELLED_LOADING, even if a
			// playlist was read.
			if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
				if (playlist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist); // cache the current playlist
					resultIntent.putExtra(EXTENDED_DATA_FILENAME, filename);
					sendBroadcast(resultIntent);
				} else {
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					resultIntent.putExtra(EXTENDED_DATA_STATUS, status.name());
					resultIntent.putExtra(EXTENDED_DATA_FILENAME, filename);
					sendBroadcast(resultIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else {
			// A null or empty filename is rejected before any file access.
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
		}
	}

	/*
		Loads a saved playlist from the local file store; returns null if it is missing, stale or unreadable
		@param maxAgeMillisecs The maximum age in milliseconds - if the saved file was saved longer
		                       ago, it is too stale and won't be loaded, 0 disables this check
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		long now;
		Playlist result = null;
		// Stored in the field, not a local, so a cancel intent or onDestroy can mark this loader
		// cancelled while it is open.
		loader = new Playlist.FileStore();
		if (loader != null) {
			try {
				now = System.currentTimeMillis();
				loader.open(this, filename); // will load saved Playlist from local file store
				// A cancel without failure returns null and leaves the status LOADING;
				// handleActionLoad then sees the loader cancelled and sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				} else {
					// For example, a timestamp of 10,000 with now at 100,000 gives an age of
					// 90,000 ms, which is FRESH under the one-day default; a timestamp in the
					// future gives a negative age, which counts as STALE; a max age of 0 or less
					// skips the check.
					long age = now - loader.timestamp;
					if (maxAgeMillisecs > 0  &&  (age < 0 ||  age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Expands the current abbreviated playlist and broadcasts the result
	 *
	 * @param audioFilesResId
	 * @param audioTitlesResId
	 * @param audioDescriptionsResId
	 * @param audioTypesResId
	 * @param saveAfterExpanding
	 * @param filename         The filename to save to
	 */
	private void handleActionExpand(int audioFilesResId,
	                                int audioTitlesResId,
	                                int audioDescriptionsResId,
	                                int audioTypesResId,
	                                boolean saveAfterExpanding,
	                                final String filename) {
		Playlist currentPlaylist = getCurrentPlaylist();
		Playlist expandedPlaylist = null;
		if (currentPlaylist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		// Kept for the broadcasts below, which also run on paths where the expander was never
		// created.
		String playlistId = currentPlaylist.id;

		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, currentPlaylist.id);
		} else {
			if (currentPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// Stored in the field so a cancel intent or onDestroy can call cancel on it
					// during expand.
					expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					if (expander != null) {

						// A missing extra leaves a resource id of 0, for which getStringArray
						// throws Resources.NotFoundException; the expansion then yields nothing.
						try {
							String[] files = res.getStringArray(audioFilesResId);
							String[] titles = res.getStringArray(audioTitlesResId);
							String[] descriptions = res.getStringArray(audioDescriptionsResId);
							String[] trackTypes = res.getStringArray(audioTypesResId);


							// The expander gets only id and title in its constructor, so the
							// remaining metadata is copied across before expand is called.
							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.author = currentPlaylist.author;
							expander.category = currentPlaylist.category;

							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						} catch (Resources.NotFoundException nfe) {
							// expandedPlaylist stays null, which ends as ERROR_EXPANDING.
						}
					}
				}

			}
		}
		// A cancel during expansion discards the result, which is then neither cached nor saved.
		// One that came before it was already reported above.
		if (cancelled || ((expander != null) && (expander.isCancelled()))) {
			if (status != PlaylistStatus.CANCELLED_EXPANDING) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else {
			if (expandedPlaylist != null) {
				// The result is cached before any save, so a later ACTION_SAVE writes this
				// expanded playlist.
				setStatus(PlaylistStatus.EXPANDED);
				if (expandedPlaylist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist); // cache the current playlist
					resultIntent.putExtra(EXTENDED_DATA_PLAYLIST_ID, expandedPlaylist.id);
					sendBroadcast(resultIntent);
				}
				// Saving moves the status on from EXPANDED to SAVING and then to SAVED or
				// ERROR_SAVING, with a separate broadcast.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
	}

	/* Saves a playlist to a file and broadcasts the result
		@param playlist  Note that the playlist doesn't need to be the current playlist, but it does need to be expanded
		@param filename  The filename to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedOK = false;
		// A null playlist, a null filename and an empty filename are all reported as ERROR_SAVING,
		// with no file written.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The save reuses the loader field, so a cancel intent can mark it cancelled too;
			// onDestroy leaves it alone because the status is SAVING.
			loader = new Playlist.FileStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					savedOK = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
				// Separate from the try block, so the SAVED broadcast is sent only when save
				// returned without an IOException.
				if (savedOK) {
					setStatus(PlaylistStatus.SAVED);
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra(EXTENDED_DATA_FILENAME, filename);
					sendBroadcast(resultIntent);
				}
			}
		}
	}

	/**
	 * The field is updated before the preferences, because broadcastError reads the field right
	 * after this call.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before the next broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is always present, while the filename and playlist id are added only when
	 * non-null, so receivers must allow for either to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// put the current status into the intent
		resultIntent.putExtra(EXTENDED_DATA_STATUS, status.name());
		if (filename != null) {
			resultIntent.putExtra(EXTENDED_DATA_FILENAME, filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra(EXTENDED_DATA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(resultIntent);
	}

	/**
	 * These helpers reflect the last persisted status, which stays in preferences after the
	 * service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

}
