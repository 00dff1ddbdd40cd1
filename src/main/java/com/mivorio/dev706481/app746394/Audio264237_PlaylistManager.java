/*
 * An IntentService that loads a playlist from a file, expands it from string-array resources, and
 * saves it, handling one action per intent on its worker thread. Results go out as broadcasts in
 * the default category, and failures go out through broadcastError carrying the current status.
 * Each step records its status both in a volatile field and in SharedPreferences, so other
 * components can query it through the static helpers. The playlist lives in a static field, and
 * EXPAND and SAVE act on whatever it holds, so a LOAD or setLoadedPlaylist must come first. CANCEL
 * is acted on in onStartCommand, so it can reach a load or expansion that is still running.
 */
package com.mivorio.dev706481.app746394;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio264237_PlaylistManager extends IntentService {
	
	/**
	 * The task fields are volatile because onStartCommand and onDestroy cancel them from the main
	 * thread while the worker thread uses them.
	 */
	private volatile Playlist.FileStore storeTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set by CANCEL, and nothing in this class clears it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and is shared with getLoadedPlaylist
	 * and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio264237_PlaylistManager() {
		super("Audio264237_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME");
				// The maximum age defaults to one day. A value of zero or less turns off the
				// staleness check in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist playlist = loadPlaylist(fileName, maxAge);
				// A result is reported only if no cancel came during the load, whether it shows up
				// as the flag or in either task's own state.
				if (!cancelled && (storeTask == null || !storeTask.isCancelled()) && (expandTask == null || !expandTask.isCancelled())) {
					if (playlist != null) {
						final Intent resultIntent = new Intent();
						resultIntent.setAction("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.broadcast.PLAYLIST_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers that call
						// getLoadedPlaylist see the new value.
						loadedPlaylist = playlist;
						resultIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(resultIntent);
					} else {
						final Intent resultIntent = new Intent();
						resultIntent.setAction("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status carries the reason set by loadPlaylist, such as STALE or
						// NOT_FOUND.
						resultIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.STATUS", status.name());
						resultIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(resultIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
			} else if ("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The shared field is read once here, so the rest of the expansion works on this
				// snapshot.
				final Playlist unexpanded = loadedPlaylist;
				final String id;
				Playlist expanded = null;
				if (unexpanded != null) {
					id = unexpanded.id;
					// Each resource id defaults to 0. Asking Resources for id 0 throws
					// NotFoundException, which the catch below turns into ERROR_EXPANDING.
					final int filesRes = intent.getIntExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesRes = intent.getIntExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsRes = intent.getIntExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesRes = intent.getIntExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME");
					// Saving happens only if the flag is set and the name is not empty. A missing
					// name still passes this check, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
					} else if (unexpanded == null) {
						expanded = null;
					} else {
						final Resources r = getResources();
						if (r == null) {
							expanded = null;
						} else {						
							// The expander gets the id and title here, and the other metadata is
							// copied into it before expand runs.
							expandTask = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
							if (expandTask == null) {
								expanded = null;
							} else {
								try {
									final String[] files = r.getStringArray(filesRes);
									final String[] titles = r.getStringArray(titlesRes);
									final String[] descriptions = r.getStringArray(descriptionsRes);
									final String[] trackTypes = r.getStringArray(trackTypesRes);
									expandTask.author = unexpanded.author;
									expandTask.description = unexpanded.description;
									expandTask.category = unexpanded.category;
									expandTask.imageUrl = unexpanded.imageUrl;
									expanded = expandTask.expand(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									// A missing array leaves expanded null, which ends as ERROR_EXPANDING.
								}
							}
						}
					}
					// A cancel that came before expanding was already reported above.
					if (cancelled || (expandTask != null && expandTask.isCancelled())) {
						// This stops a second broadcast when the cancel was already reported
						// before expansion began.
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, id);
						}
					} else if (expanded != null){
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							loadedPlaylist = expanded;
							resultIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(resultIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and ends as SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
						return;
					}
				} else {
					// No playlist was loaded, so the error carries neither a file name nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if ("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			} else if ("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever the static field holds. If nothing is loaded, savePlaylist
				// reports ERROR_SAVING.
				final Playlist tosave = loadedPlaylist;
				final String fileToSave = intent.getStringExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME");
				savePlaylist(tosave, fileToSave);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so it reaches tasks that
			// are running in onHandleIntent. The intent is still passed to super, and it later
			// reaches the empty CANCEL branch there.
			if ("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storeTask != null) {
					storeTask.state = Playlist.FileStore.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null unless the stored copy is fresh. The status it sets explains why: STALE,
	 * NOT_FOUND or ERROR_LOADING. If the store task was cancelled during open, the status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist playlist = null;
		storeTask = new Playlist.FileStore();
		if (storeTask != null) {
			try {
				// The time is taken before open, so the time spent opening does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				storeTask.open(this, fileName);
				if (!storeTask.isCancelled()) {
					if (!storeTask.hasFailed()) {
						final long age = now - storeTask.timestamp;
						// Example: with a one-day maximum of 86,400,000 ms, a timestamp 25 hours
						// old gives an age of 90,000,000, which marks the copy STALE. A timestamp
						// in the future gives a negative age, which is also stale.
						if (maxAge > 0 && (age < 0 || age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							playlist = storeTask.readPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist unsaved, final String fileName) {
		if (unsaved == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces storeTask, so a CANCEL or onDestroy that comes during the save acts on
		// this store task and not on the earlier load.
		storeTask = new Playlist.FileStore(unsaved);
		if (storeTask == null) {
			return;
		}
		try {
			storeTask.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			final Intent resultIntent = new Intent();
			resultIntent.setAction("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.broadcast.PLAYLIST_SAVED");
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			resultIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(resultIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the store task is left uncancelled, so a save in progress is
		// not stopped through its state. A load in progress is stopped.
		if (status != PlaylistStatus.SAVING && storeTask != null && (storeTask.isPending() || storeTask.isRunning())) {
			storeTask.state = Playlist.FileStore.LoaderState.CANCELLED;
		}
		if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so loadStatus in any component sees the new status as soon
		// as this returns, including after the service is gone.
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			 if (editor != null) {
				 editor.putString("STATUS", newStatus.name());
				 editor.commit();
			 }
		}
	}

	/**
	 * Returns UNKNOWN if no status has ever been written. Otherwise it returns the last persisted
	 * status, which may belong to a service that is no longer running.
	 */
	static PlaylistStatus loadStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * The broadcast reads the status field, so callers set the status first. Extras that are null
	 * are left out.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		final Intent resultIntent = new Intent();
		resultIntent.setAction("com.mivorio.dev706481.app746394.Audio264237.PlaylistManager.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			resultIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			resultIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(resultIntent);
	}
	
	/**
	 * These checks read the persisted status, so they report the last step recorded, not whether
	 * the service is currently alive.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = loadStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
