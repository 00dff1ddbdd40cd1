/*
 * Loads, expands and saves one Playlist on the IntentService worker thread, keeping the result in
 * a static field that other code reads through getCurrentPlaylist. Each step records a
 * PlaylistStatus in SharedPreferences, so the static helpers can report progress from any context,
 * and each outcome is announced by a broadcast carrying a filename, playlist id or status name. A
 * CANCEL intent is acted on at once in onStartCommand on the main thread by flagging the running
 * FileStore or PlaylistExpander; onHandleIntent checks those flags after the work returns. EXPAND
 * needs currentPlaylist to be set first, by a successful LOAD or by setCurrentPlaylist.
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

public class Audio264210_PlaylistManager extends IntentService {

	// static members
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored a value under the STATUS key.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev706481.app746394.Audio264210.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS")))
        {
        	String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(statusString);
        }
        return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand both helpers
	 * return true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// members
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.FileStore loader;
	/**
	 * Once set by a CANCEL intent it stays true for this service instance, so later intents
	 * handled by it are treated as cancelled too.
	 */
	private volatile boolean cancelled;
	
	public Audio264210_PlaylistManager() {
		super("Audio264210_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here rather than in onHandleIntent because queued intents run one at a time,
			// so a queued cancel would only run after the work it should stop. The intent still
			// goes to super, reaches onHandleIntent and matches no action there.
			if ("com.mivorio.dev706481.app746394.Audio264210.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel current load or expand
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.FileStore.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The worker thread is not interrupted; work already running returns by itself and
				// its result is dropped by the cancel checks in onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// During a save the loader field holds the saving FileStore, so it is left to finish; an
		// active expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			// if not saving, then cancel loads
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.FileStore.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev706481.app746394.Audio264210.PlaylistManager.action.LOAD".equals(action)) {
				// load the playlist from file
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME");
				// Defaults to one day; a non-positive value turns the age check off in
				// loadPlaylist.
				final long maxAge = intent.getLongExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist read after a cancel
					// is discarded and currentPlaylist keeps its old value.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev706481.app746394.Audio264210.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
	            	}
            		else {
        				// The status sent here is whatever loadPlaylist last set: STALE,
        				// NOT_FOUND, ERROR_LOADING, or FRESH when readPlaylist returned null.
        				Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction("com.mivorio.dev706481.app746394.Audio264210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				broadcastIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.STATUS", status.name());
        				broadcastIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", filename);
        				sendBroadcast(broadcastIntent);
            		}
				}
			}
			else if ("com.mivorio.dev706481.app746394.Audio264210.PlaylistManager.action.EXPAND".equals(action)) {
				// expand the currently loaded playlist
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist, so a later setCurrentPlaylist call does not
				// change what is expanded.
				playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing id defaults to 0, which makes getStringArray throw
					// NotFoundException below, ending as ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, since "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist;
					if (cancelled) {
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlist.id);
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so that a CANCEL arriving on the main thread can
							// reach it while expand() runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								try {
				        			String[] files = res.getStringArray(filesResId);
				        			String[] titles = res.getStringArray(titlesResId);
				        			String[] descriptions = res.getStringArray(descriptionsResId);
				        			String[] trackTypes = res.getStringArray(trackTypesResId);
				        			// Carries the loaded playlist's metadata across so the
				        			// expanded playlist keeps it.
				        			expander.author = playlist.author;
					        		expander.link = playlist.link;
					        		expander.description = playlist.description;
					        		expander.imageUrl = playlist.imageUrl;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								} catch (Resources.NotFoundException e) {
									// A missing array leaves no result, which ends as ERROR_EXPANDING.
									expandedPlaylist = null;
								}
			        		}
            				else {
             					expandedPlaylist = null;
			        		}
    	            	}
        	    		else {
            				expandedPlaylist = null;
    	            	}
            		}
            		else {
        				expandedPlaylist = null;
            		}
					// The expander is checked first, so a cancel during expand() wins over any
					// result. A cancel that came before it was already reported above.
					if (cancelled || (expander != null && expander.isCancelled())) {
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							sendErrorBroadcast(null, playlistId);
						}
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev706481.app746394.Audio264210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast is sent, so receivers calling
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
	    	    		// Runs after the EXPANDED broadcast, so the status moves EXPANDED, SAVING,
	    	    		// then SAVED or ERROR_SAVING.
	    	    		if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
	    	    		}
	            	}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}

			else if ("com.mivorio.dev706481.app746394.Audio264210.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME");
				// With no current playlist this ends as ERROR_SAVING with an error broadcast.
				savePlaylist(currentPlaylist, filename);
			}
			
		}
	}

	/**
	 * Opens the file, checks its age, and reads it only when fresh, leaving a status for the
	 * caller to report; returns null whenever nothing was read.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can flag it as cancelled.
		loader = new Playlist.FileStore();
		if (loader != null) {
			try {
				long modified;
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled open leaves the status at LOADING, which onHandleIntent then reports
				// as CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
            	else {
					modified = loader.timestamp;
					// For example, with maxAge at one day (86,400,000 ms) and a file written two
					// hours ago, stale is 7,200,000 and the file is read; a timestamp in the
					// future makes stale negative and the file counts as STALE.
					long stale = now - modified;
					// a non-positive max age means the file never goes stale
					if (maxAge <= 0 || (stale >= 0 && stale <= maxAge)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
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
	 * Rejects a null playlist or a null or empty filename, otherwise writes through a new
	 * FileStore and broadcasts the outcome.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader from an earlier load, so onDestroy sees this store and, while
			// the status is SAVING, does not cancel it.
			loader = new Playlist.FileStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
                	Intent savedBroadcast = new Intent();
                	savedBroadcast.setAction("com.mivorio.dev706481.app746394.Audio264210.PlaylistManager.broadcast.PLAYLIST_SAVED");
                	savedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	savedBroadcast.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", filename);
                	sendBroadcast(savedBroadcast);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field used by sendErrorBroadcast and by onDestroy, and persists the name with
	 * commit, which writes synchronously, so getStatus sees it before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev706481.app746394.Audio264210.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
        		String statusString = status.name();
        		editor.putString("STATUS", statusString);
        		editor.commit();
        	}
        }
	}

	/**
	 * Takes the status from the field, so every caller sets the status first; filename and
	 * playlist id extras are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction("com.mivorio.dev706481.app746394.Audio264210.PlaylistManager.broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorBroadcast.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra("com.mivorio.dev706481.app746394.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorBroadcast);
	}

	
}
