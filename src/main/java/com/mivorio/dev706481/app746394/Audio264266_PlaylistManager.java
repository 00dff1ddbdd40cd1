/*
 * Runs a background worker that loads, expands and saves a single shared playlist on request,
 * announcing each outcome by broadcast and keeping a status name in shared preferences so other
 * components can poll progress through the static query helpers. Requests are handled one at a
 * time on the IntentService worker thread, while onStartCommand sees cancel requests on the main
 * thread before they are queued and flags the active loader or expander. Loaded and expanded
 * playlists are kept in a static field, so expand and save act on whatever the last load, expand
 * or setCurrentPlaylist left there and need one of those to run first.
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
 * As an IntentService, each intent passed to onHandleIntent is handled in turn on one worker
 * thread, so a load, expand and save never overlap within an instance.
 */
public class Audio264266_PlaylistManager extends IntentService {

	public static final String ACTION_EXPAND = "com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.action.CANCEL";
	public static final String ACTION_SAVE = "com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.action.SAVE";

	public static final String BROADCAST_ERROR = "com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev706481.app746394.Audio264266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String EXTRA_FILENAME = "com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev706481.app746394.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev706481.app746394.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev706481.app746394.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev706481.app746394.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev706481.app746394.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev706481.app746394.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev706481.app746394.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE = "com.mivorio.dev706481.app746394.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The status is stored in this preferences file under SP_KEY_STATUS as the enum constant's
	 * name, which getStatus turns back into a PlaylistStatus.
	 */
	public static final String SP_NAME = "com.mivorio.dev706481.app746394.Audio264266.PlaylistManager";
	public static final String SP_KEY_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * the worker thread replaces it on each load and save.
	 */
	private volatile Playlist.FileStore loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, in onStartCommand, so once set every later load or expand handled by
	 * this instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance and is shared with code that calls
	 * getCurrentPlaylist or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	public Audio264266_PlaylistManager() {
		super("Audio264266_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file opens cleanly and is fresh enough. With maxAge at one
	 * day (86,400,000 ms) and a file stamped 90,000,000 ms ago, age exceeds maxAge, so the status
	 * becomes STALE and null is returned. A timestamp later than now gives a negative age, which
	 * is also STALE unless maxAge is 0 or less.
	 */
	private Playlist loadPlaylist(String theFileName, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.FileStore();
		if (loader != null) {
			try {
				// Taken before opening, so the age is measured from when the request started
				// rather than after the file read.
				final long now = System.currentTimeMillis();

				loader.open(this, theFileName);
				// If the loader was cancelled, the status is left as set by the caller; if it
				// failed, it becomes ERROR_LOADING. Either way null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;

					// Only load the playlist if 'maxAge' isn't > 0 or it is
					// and the playlist is newer than 'maxAge'
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted value, so it works without a service instance; an absent key or missing
	 * preferences gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = cw.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);

		if (sp != null) {
			if (sp.contains(SP_KEY_STATUS)) {
				result = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from the store all end in
	 * ERROR_SAVING plus an error broadcast carrying the filename when there is one.
	 */
	private void savePlaylist(Playlist playlist, final String theFileName) {
		// Only save if we have non-null non-empty playlist and filename
		boolean didSave = false;

		if (playlist != null && theFileName != null && !"".equals(theFileName)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.FileStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, theFileName);
					setStatus(PlaylistStatus.SAVED);

					// Let anyone listening know that a new playlist has been
					// saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, theFileName);
					sendBroadcast(broadcastIntent);
					didSave = true;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!didSave) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(theFileName, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(SP_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the status first; filename and
	 * playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcastIntent = new Intent();

		errorBroadcastIntent.setAction(BROADCAST_ERROR);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorBroadcastIntent);
	}

	/**
	 * These helpers all consult the persisted status rather than the instance field.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While a save is under way the loader is left to finish; otherwise a running or pending
	 * loader is marked cancelled, and any running or pending expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.FileStore.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		int filesRes = 0;

		if (intent != null) {
			final String action = intent.getAction();

			// Determine what to do...
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isLoadingOrExpanding reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra a playlist older than one day counts as stale; a value of 0 or
				// less turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns, so a loaded playlist is dropped and
					// CANCELLED_LOADING overwrites whatever status loadPlaylist set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							// Let anyone listening know that a new playlist
							// has been loaded
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Reached with the status loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING, which listeners receive in EXTRA_STATUS.
							Intent errorBroadcastIntent = new Intent();
							errorBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
							errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(errorBroadcastIntent);
						}
					}
				}
				else {
					// A missing or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot, so a concurrent setCurrentPlaylist does not change the
				// playlist being expanded.
				final Playlist thePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				String filename = null;
				boolean saveAfterExpanding = false;

				if (thePlaylist != null) {
					playlistId = thePlaylist.id;
					// A missing resource extra leaves id 0, which names no resource, so
					// getStringArray throws and the request ends in ERROR_EXPANDING.
					filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only a non-empty filename rules out saving here; a null filename with the
					// flag set still leads to savePlaylist, which then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, thePlaylist.id);
					}
					else if (thePlaylist != null) {
						final Resources resources = getResources();

						// Get the parts of the playlist
						if (resources != null) {
							// The expander starts from the source playlist's id and title; its
							// metadata fields are copied over before expand runs.
							expander = new Playlist.PlaylistExpander(thePlaylist.id,
									thePlaylist.title);
							if (expander != null) {
								try {
									// All four arrays must resolve before anything is copied to
									// the expander; one failed lookup skips the whole expansion.
									final String[] files = resources.getStringArray(filesRes);
									final String[] titles = resources.getStringArray(titlesRes);
									final String[] descs = resources.getStringArray(descsRes);
									final String[] types = resources.getStringArray(typesRes);

									// Assign the author, genre, label and copyright
									expander.author = thePlaylist.author;
									expander.category = thePlaylist.category;
									expander.label = thePlaylist.label;
									expander.copyright = thePlaylist.copyright;

									// Expand the playlist
									expandedPlaylist = expander.expand(files, titles, descs, types).build();
								}
								catch (Resources.NotFoundException e) {
									// A missing array leaves no playlist, which ends as ERROR_EXPANDING.
								}
							}
						}
					}
				}

				// A cancel that came before expanding was already reported above.
				if (thePlaylist != null && (cancelled || (expander != null && expander.isCancelled()))) {
					if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else if (expandedPlaylist != null) {
					// EXPANDED is recorded before the broadcast and the optional save, which then
					// moves the status on to SAVING and SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// Let anyone listening know that a new playlist has been
					// expanded
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared one, so a later ACTION_SAVE
						// writes the expanded form.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(broadcastIntent);

						// Save the newly expanded playlist if required
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
				else {
					// Also reached when no playlist was loaded, in which case the error broadcast
					// carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// With no current playlist, savePlaylist turns this straight into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, so a cancel can reach a loader or
		// expander that the worker thread is still running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
	
			if (loader != null) {
				loader.state = Playlist.FileStore.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf asks the system to stop the service, which leads to onDestroy and its own
			// cancellation of any pending work.
			stopSelf();
		}
	
		// The cancel intent is still queued by the superclass; onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
