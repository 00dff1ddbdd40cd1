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
 * A Service that manages loading, expanding and saving of playlists, i.e. {@link Playlist} instances
 */
public class Audio264193_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty. Callers in the same process read it through the static accessors.
	 */
	private static Playlist currentPlaylist = null;
	
	/** current status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Utility class to load and save a {@link Playlist}
	 */
	private volatile Playlist.FileStore loader;
	
	/**
	 * Utility class to expand a {@link Playlist}
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/** true if cancelling */
	private volatile boolean cancelled;
	
	/**
	 * Set the current {@link Playlist}
	 * @param currentPlaylist the playlist to share
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio264193_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Returns the current {@link Playlist}
	 * @return the current playlist, may be <code>null</code>
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio264193_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio264193_PlaylistManager");
	}

	/**
	 * Returns the current status of the {@link Playlist}
	 * @param context used to get preferences
	 * @return the last stored status from the preferences
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		// Missing preferences or no stored key yields UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Must use the same preferences name as setStatus, or static readers never see the status
		// the service writes.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev706481.app746394.Audio264193.PlaylistManager", 
				Context.MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains("STATUS"))) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			
			// A stored name that matches no constant makes Enum.valueOf throw
			// IllegalArgumentException.
			status = Enum.valueOf(PlaylistStatus.class, statusName);
		}
		
		return status;
	}
	
	/**
	 * Load the previously saved {@link Playlist} called <code>filename</code>
	 * @param filename to load
	 * @param maxAgeInMillis the maximum age in milliseconds
	 * @return a loaded {@link Playlist} or <code>null</code> if error
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		// create a new loader
		loader = new Playlist.FileStore();
		
		Playlist loadedPlaylist = null;
		
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				
				// A cancelled open sets no status here, so the status stays LOADING and null is
				// returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageInMillis = now - loader.timestamp;
					
					// A maxAgeInMillis of zero or less skips the age check. A timestamp in the
					// future gives a negative age and counts as stale. With the default of
					// 86400000 ms, a file stored 25 hours ago is stale.
					if ((maxAgeInMillis <= 0) || ((ageInMillis >= 0) && (ageInMillis <= maxAgeInMillis))) {
						loadedPlaylist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// too old!
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
		
	/**
	 * Save the {@link Playlist} represented by <code>playlist</code>
	 * @param playlist to save
	 * @param filename to save in
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING with an error
		// broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.FileStore(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev706481.app746394.Audio264193.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", filename);
					
					sendBroadcast(intent);
					
					// successfully saved, stop here!
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Set the current status - also saves in preferences
	 * @param status to set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs;

		prefs = getSharedPreferences(
				"com.mivorio.dev706481.app746394.Audio264193.PlaylistManager", 
				Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before the next step
				// broadcasts it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error
	 * @param filename (optional)
	 * @param playlistId (optional)
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev706481.app746394.Audio264193.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers learn what failed from the status stored just before this call.
		intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intent);
	}
	
	/**
	 * Returns a value which indicates whether this {@link Playlist} is currently in the process of 
	 * being expanded 
	 * @param context used to get preferences
	 * @return <code>true</code> if expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns a value which indicates whether this {@link Playlist} is currently in the process of 
	 * being loaded/expanded 
	 * @param context used to get preferences
	 * @return <code>true</code> if loading or expanding
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns a value which indicates whether this {@link Playlist} is currently in the process of 
	 * being saved or expanded
	 * @param context - used to get preferences
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		
		// EXPANDING counts as saving too, since an EXPAND request may save when done.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	

	@Override
	public void onDestroy() {
		// While SAVING, the loader is left running on destroy, and only a load in progress is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.FileStore.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	

	/**
	 * Runs on the worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev706481.app746394.Audio264193.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME");
				final long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

					// Cancellation is checked after loading, so a playlist loaded before CANCEL
					// arrived is discarded and currentPlaylist stays unchanged.
					if (cancelled || ((loader != null) && (loader.isCancelled())) ||
							((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent resultIntent = null;
	
						if (playlist != null) {
							resultIntent = new Intent();
							resultIntent.setAction("com.mivorio.dev706481.app746394.Audio264193.PlaylistManager.broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							// Set before the broadcast so receivers calling getCurrentPlaylist get
							// the new playlist.
							currentPlaylist = playlist;
							
							resultIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", filename);
							
							sendBroadcast(resultIntent);
						}
					} else {
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.mivorio.dev706481.app746394.Audio264193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
						// The status is whatever loadPlaylist stored: STALE, NOT_FOUND or
						// ERROR_LOADING.
						resultIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.STATUS", status.name());
						resultIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", filename);
						
						sendBroadcast(resultIntent);
					}
				}
			} else if ("com.mivorio.dev706481.app746394.Audio264193.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist oldPlaylist = getCurrentPlaylist();
				
				if (oldPlaylist == null) {
					// no playlist to expand!  Abort!!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					boolean doSave = false;
					
					// save if the filename is not empty and it needs to be saved after expanding!
					String filename = intent.getStringExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME");
					
					// A null filename also reads the save flag, and savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
	  					doSave = intent.getBooleanExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// The id is taken from the old playlist so error broadcasts can name it even
					// when expansion returns null.
					final String playlistId = oldPlaylist.id;
					
					final Playlist newPlaylist;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						newPlaylist = null;
					} else {
						// A missing resource extra gives ID 0, which getStringArray rejects with
						// Resources.NotFoundException, and the expansion then gives null.
						newPlaylist = expandPlaylist(oldPlaylist,
								intent.getIntExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILES_RES_ID", 0),
								intent.getIntExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TITLES_RES_ID", 0),
								intent.getIntExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
								intent.getIntExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0));
					}
					
					// A cancel overrides any result. Nothing is stored or saved, and
					// CANCELLED_EXPANDING is broadcast once, above if the cancel came first.
					if (!cancelled && ((expander == null) || (!expander.isCancelled()))) {
						if (newPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);

							if (newPlaylist != null) {
								Intent resultIntent;
								resultIntent = new Intent();
								resultIntent.setAction("com.mivorio.dev706481.app746394.Audio264193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
								currentPlaylist = newPlaylist;
								
								resultIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
								
								sendBroadcast(resultIntent);
							}

							// Saving happens only after EXPANDED is broadcast. savePlaylist then
							// moves the status to SAVING, and then to SAVED or ERROR_SAVING.
							if (doSave) {
								savePlaylist(newPlaylist, filename);
							}
						}
					} else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.mivorio.dev706481.app746394.Audio264193.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev706481.app746394.Audio264193.PlaylistManager.action.CANCEL".equals(action)) {
				// the cancelled flag and the stopping of any loader or expander will be handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Expand <code>playlistToExpand</code> into a full {@link Playlist}
	 * built from the string array resources given
	 * @param playlistToExpand to expand
	 * @param filesResId resource ID of URIs of audio tracks
	 * @param titlesResId resource ID of Strings of titles of audio tracks
	 * @param descriptionsResId resource ID of Strings of descriptions of audio tracks
	 * @param trackTypesResId resource ID of Strings of track types of audio tracks
	 * @return the expanded {@link Playlist} or <code>null</code> if it could not be expanded
	 */
	private Playlist expandPlaylist(final Playlist playlistToExpand,
			final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
		Playlist expandedPlaylist = null;
		
		if (playlistToExpand != null) {
			final Resources sourceResources = getResources();
			
			if (sourceResources != null) {
				// Kept in the field before expanding so onStartCommand and onDestroy can cancel it
				// while expand runs.
				expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
				
				if (expander != null) {
					try {
						final String[] files = sourceResources.getStringArray(filesResId);
						final String[] titles = sourceResources.getStringArray(titlesResId);
						final String[] descriptions = sourceResources.getStringArray(descriptionsResId);
						final String[] trackTypes = sourceResources.getStringArray(trackTypesResId);
						
						// Metadata is copied from the original playlist, and only the tracks come from
						// the resource arrays.
						expander.artist = playlistToExpand.artist;
						expander.description = playlistToExpand.description;
						expander.album = playlistToExpand.album;
						expander.imageUrl = playlistToExpand.imageUrl;
						
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					} catch (Resources.NotFoundException nfe) {
						// a missing array: the playlist could not be expanded
					}
				}
			}
		}
		
		return expandedPlaylist;
	}

	/**
	 * onStartCommand runs on the main thread as each intent arrives, while onHandleIntent works
	 * through queued intents one at a time on a worker thread. CANCEL is handled here so it does
	 * not wait behind a running load or expansion.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev706481.app746394.Audio264193.PlaylistManager.action.CANCEL".equals(action)) {
				// flag the cancellation and ask any loader or expander to stop
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.FileStore.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// The cancelled flag belongs to this instance, so a service started later begins
				// with it false.
				stopSelf();
			}
		}
		
		// super still queues every intent, including CANCEL, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}

}
