/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL action intents. Each step records its progress as a PlaylistStatus, both
 * in a field and in private shared preferences, so other components can read it through the static
 * getStatus helpers, and reports results or errors as broadcasts. The playlist lives in a static
 * field that a successful LOAD or EXPAND replaces and SAVE writes out. EXPAND builds from whatever
 * playlist is current, so it needs a prior load or setPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread, so it can flag and stop a job that is already running.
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

public class Audio264250_PlaylistManager extends IntentService {

	/**
	 * Shared by the whole process; null until a load, an expansion or setPlaylist stores one.
	 */
	private static Playlist currentPlaylist;
	private static final String PREFS_NAME = "com.mivorio.dev706481.app746394.Audio264250.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.FileStore fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only in onStartCommand and never cleared here, so once set it holds for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio264250_PlaylistManager() {
		super("Audio264250_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file opens, the read neither fails nor is cancelled, and
	 * the file is fresh. Otherwise it returns null, with the reason left in status. A
	 * maxAgeInMillis of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist loaded = null;
		
		// Kept in the field rather than a local so that CANCEL or onDestroy can mark this read
		// cancelled.
		fileStore = new Playlist.FileStore();
		
		if (fileStore != null) {
			try {
				long now = System.currentTimeMillis();
			
				// Read the saved file
				fileStore.open(this, filename);
				
				// A cancelled read returns null and leaves the status as set by the caller
				// (LOADING); a stopped one returns null with ERROR_LOADING.
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long ageInMillis = now - fileStore.timestamp;
					
					// Example: with the one-day default of 86,400,000 ms, a file saved 90,000,000
					// ms ago is STALE and is not read. A timestamp later than now gives a negative
					// age and also counts as stale.
					if (maxAgeInMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loaded = fileStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	/**
	 * Reads the persisted value, so it works from any component and even when the service isn't
	 * running. It gives UNKNOWN if no status has ever been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the save. Failures end as ERROR_SAVING
	 * with an error broadcast carrying the filename. Success ends as SAVED plus a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so that onDestroy, seeing status SAVING, leaves this write
			// running.
			fileStore = new Playlist.FileStore(playlist);
			
			if (fileStore != null) {
				try {
					fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					
					// Tell listeners the playlist has been saved
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.broadcast.PLAYLIST_SAVED");	
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", filename);		
					sendBroadcast(savedIntent);
				} catch (IOException e) {		// Trouble saving
					e.printStackTrace();
				}
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The extra holds the current status field, so receivers learn which failure occurred.
	 * Filename and playlist ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", filename);		
		}		
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.PLAYLIST_ID", playlistId);			
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * Like the two helpers below, this checks the persisted status rather than the instance field,
	 * so it can be called without a service reference.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// An in-progress save is allowed to finish when the service is destroyed; a load or
		// pending file operation is marked cancelled instead.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
				fileStore.state = Playlist.FileStore.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.action.LOAD".equals(action)) {
				Intent broadcastIntent;
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME");
				// If no max age is given, the one-day default applies.
				final long maxAgeInMillis = intent.getLongExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename never reaches loadPlaylist and ends as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// Don't report a result if loading has been cancelled
					
					if (!cancelRequested && !(fileStore != null && fileStore.isCancelled()) && !(expander != null && expander.isCancelled())) {
						if (playlist != null) {
							// Tell listeners the playlist has been loaded
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.broadcast.PLAYLIST_LOADED");	
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							if (playlist != null) {
								// currentPlaylist is replaced only on a successful load; a failed
								// load keeps the previous playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", filename);		
							}
							sendBroadcast(broadcastIntent);
						} else {
							broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");	
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, for example STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							broadcastIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", filename);		
							sendBroadcast(broadcastIntent);
						}		
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpansion = false;
				Playlist playlist = null;
				// Expansion starts from the current shared playlist, so with none loaded or set it
				// goes straight to ERROR_EXPANDING.
				Playlist sourcePlaylist = currentPlaylist;
				String sourceId = null;
				
				if (sourcePlaylist != null) {
					sourceId = sourcePlaylist.id;
					// The resource IDs default to 0. Since 0 is not a valid resource ID,
					// getStringArray then throws NotFoundException, which is caught below and ends
					// as ERROR_EXPANDING.
					final int  filesResId = intent.getIntExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILES_RES_ID", 0);
					final int  titlesResId = intent.getIntExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int  descriptionsResId = intent.getIntExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int  trackTypesResId = intent.getIntExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME");
					
					// A null filename still passes this test. If the save flag is set,
					// savePlaylist then rejects the null filename and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpansion = intent.getBooleanExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// Don't expand if cancelling has been requested
					
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else {
						if (sourcePlaylist != null) {
							Resources resources = getResources();
				
							if (resources != null) {
								// Stored in the field so that a CANCEL arriving during expand or
								// build can reach it.
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id,sourcePlaylist.title);
								
								if (expander != null) {
									try {
										String[] filenames = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descriptions = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);
				
										expander.author = sourcePlaylist.author;
										expander.imageUrl = sourcePlaylist.imageUrl;
										expander.description = sourcePlaylist.description;
										expander.copyright = sourcePlaylist.copyright;
										playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
									} catch (Resources.NotFoundException e) {
										// A missing array leaves no playlist, which ends as ERROR_EXPANDING.
									}
								}	
							}
						}
					}
					// A cancel that arrives during expand/build discards the result and leaves
					// currentPlaylist unchanged. One that came before was already reported above.
					if (cancelRequested || (expander != null && expander.isCancelled())) {
						// Skips a second report when the early cancel branch above has already set
						// CANCELLED_EXPANDING and broadcast it.
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, sourceId);
						}
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							if (playlist != null) {
								// Tell listeners the playlist has been expanded and give them its ID
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");	
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the source as the shared current
								// playlist before listeners are told its ID.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.PLAYLIST_ID", playlist.id);					

								sendBroadcast(broadcastIntent);
							}
						
							// The save runs after the EXPANDED broadcast, so the status moves on
							// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (saveAfterExpansion) {
								savePlaylist(playlist, filename);
							}			
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourceId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}				
			} else if ("com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME");			
				// Writes whatever playlist is current; if none is set, this ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.mivorio.dev706481.app746394.Audio264250.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelRequested = true;
			if (fileStore != null) {
				fileStore.state = Playlist.FileStore.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		
	    return super.onStartCommand(intent, flags, startId);
	}
}
