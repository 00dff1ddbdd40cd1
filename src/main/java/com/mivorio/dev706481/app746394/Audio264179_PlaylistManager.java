/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome with a broadcast. onHandleIntent dispatches on the action to
 * loadPlaylist, an inline expansion step, or savePlaylist. Each step records progress through
 * setStatus, which keeps the status in a volatile field and in private SharedPreferences, so the
 * static readStatus helpers can query it from other components. The resulting playlist lives in a
 * static field shared across the process. A cancel intent is handled at once in onStartCommand on
 * the main thread, flagging the running store or expander so the worker drops its result.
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

public class Audio264179_PlaylistManager extends IntentService 
{
	public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev706481.app746394.Audio264179.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_STATUS = "com.mivorio.dev706481.app746394.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev706481.app746394.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev706481.app746394.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Resource ids of four parallel string arrays read by the expand step; when absent they
	 * default to 0, which getStringArray rejects with Resources.NotFoundException.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev706481.app746394.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev706481.app746394.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev706481.app746394.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev706481.app746394.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev706481.app746394.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev706481.app746394.Audio264179.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it and the main thread reads it in onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a cancel intent and never cleared, so later load or expand intents handled by
	 * this same instance also end as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives each service instance; it is replaced only after a
	 * successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Held in fields so that onStartCommand and onDestroy, on the main thread, can flag work the
	 * worker thread is running.
	 */
	private volatile Playlist.FileStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Reads the last status persisted by setStatus and returns UNKNOWN when none was ever stored.
	 * Because it reads preferences rather than the field, it works even when no service instance
	 * is running.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt)
	{
		// retrieve status
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// create a SharedPreferences for the application
		final SharedPreferences sprefs = ctxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sprefs != null)
		{
			if (sprefs.contains(PREFS_STATUS))
			{
				// setStatus stores value.name(), so valueOf turns it back into the enum constant.
				result = PlaylistStatus.valueOf(sprefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper ctxt)
	{
		return (readStatus(ctxt) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxt)
	{
		PlaylistStatus status = readStatus(ctxt);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxt)
	{
		PlaylistStatus status = readStatus(ctxt);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	public Audio264179_PlaylistManager()
	{
		super("Audio264179_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect during the
	 * current work instead of waiting behind it. The cancel intent is still passed to super and
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
		    final String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistStore != null)
				{
					// Marks the store cancelled so its isCancelled check in onHandleIntent reports
					// the cancellation.
					playlistStore.state = Playlist.FileStore.LoaderState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A store that is saving is left alone so its write is not flagged cancelled. Loads and
		// expansions that are still pending or running are cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null)
			{
				if (playlistStore.isPending() || playlistStore.isRunning())
				{
					playlistStore.state = Playlist.FileStore.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
		    final String action = intent.getAction();
		    if (ACTION_LOAD_PLAYLIST.equals(action))
		    {
		    	setStatus(PlaylistStatus.LOADING);

		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// Defaults to one day. A value of 0 or less turns off the age check in
		    	// loadPlaylist.
		    	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		    	if ((filename != null) && (!"".equals(filename)))
		    	{
		    		Playlist newCurrentPlaylist = loadPlaylist(filename, maxAgeMillisecs);
		    		// Checked after loadPlaylist returns, so a cancel that arrived during the load
		    		// discards any playlist it produced.
		    		if ((cancelled) ||
		    			((playlistStore != null) && (playlistStore.isCancelled())) ||
		    			((playlistExpander != null) && (playlistExpander.isCancelled())))
		    		{
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    				broadcastError(filename, null);
		    		}
		    		else if (newCurrentPlaylist != null)
		    		{
		    			if (newCurrentPlaylist != null)
		    			{
				    		Intent i = new Intent();
				    		i.setAction(BROADCAST_PLAYLIST_LOADED);
				    		i.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist is stored before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see it.
							setCurrentPlaylist(newCurrentPlaylist);
				    		i.putExtra(EXTRA_FILENAME, filename);  		
				    		sendBroadcast(i);
		    			}
		    		}
		    		else
		    		{
			    		// No playlist and no cancel. The status set in loadPlaylist, such as
			    		// STALE, NOT_FOUND or ERROR_LOADING, goes in EXTRA_STATUS as the reason.
			    		Intent i = new Intent();
			    		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    		i.addCategory(Intent.CATEGORY_DEFAULT);
			    		i.putExtra(EXTRA_STATUS, status.name());
			    		i.putExtra(EXTRA_FILENAME, filename);  		
			    		sendBroadcast(i);
		    		}
		    	}
		    	else
		    	{
	    			// A missing or empty filename fails before any file access.
	    			setStatus(PlaylistStatus.ERROR_LOADING);
		    		broadcastError(filename, null);
		    	}
	            }
	            else if (ACTION_EXPAND_PLAYLIST.equals(action))
		    {
		    	setStatus(PlaylistStatus.EXPANDING);

		    	// Expansion builds on a playlist that was already loaded. Without one, the step
		    	// ends as ERROR_EXPANDING with neither a filename nor an id in the error.
		    	Playlist oldPlaylist = getCurrentPlaylist();
		    	if (oldPlaylist != null)
		    	{
		    		Playlist newCurrentPlaylist = null;

		    		String playlistId = oldPlaylist.id;
		    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

		    		String filename = intent.getStringExtra(EXTRA_FILENAME);
		    		// Saving needs both the flag and a non-empty filename. A null filename passes
		    		// this test, and savePlaylist then reports it as ERROR_SAVING.
		    		boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)); 

		    		// A cancel that came before expansion started is reported right away. The
		    		// check after expansion skips a second broadcast because the status is already
		    		// CANCELLED_EXPANDING.
		    		if (cancelled)
		    		{
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, oldPlaylist.id);
		    			newCurrentPlaylist = null;
		    		}
		    		else if (oldPlaylist != null)
		    		{
		    			Resources r = getResources();
		    			if (r != null)
		    			{
		    				// Assigned to the field before expansion starts so that a cancel can
		    				// reach the running expander. The old playlist's metadata is copied
		    				// onto it below.
		    				playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
		    				if (playlistExpander != null)
		    				{
		    					try
		    					{
		    						String[] files = r.getStringArray(filesResId);
		    						String[] titles = r.getStringArray(titlesResId);
		    						String[] descriptions = r.getStringArray(descriptionsResId);
		    						String[] trackTypes = r.getStringArray(trackTypesResId);

		    						playlistExpander.author = oldPlaylist.author;
		    						playlistExpander.imageUrl = oldPlaylist.imageUrl;
		    						playlistExpander.description = oldPlaylist.description;
		    						playlistExpander.link = oldPlaylist.link;

									// The four arrays are passed in parallel, and build() on the
									// result yields the replacement playlist under the old id and
									// title.
									newCurrentPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		    					}
		    					catch (Resources.NotFoundException e)
		    					{
		    						// A missing array leaves no result, which ends as ERROR_EXPANDING.
		    					}
		    				}
		    			}
		    		}

		    		// Checked after building, so a cancel that arrives during expand or build
		    		// drops the result. One that came before it was already reported above.
		    		if ((cancelled) || ((playlistExpander != null) && (playlistExpander.isCancelled())))
		    		{
		    			if (status != PlaylistStatus.CANCELLED_EXPANDING)
		    			{
	    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    					broadcastError(null, playlistId);
		    			}
		    		}
		    		else if (newCurrentPlaylist != null)
		    		{
		    			setStatus(PlaylistStatus.EXPANDED);
		    			if (newCurrentPlaylist != null)
		    			{
				    		Intent i = new Intent();
				    		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    		i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newCurrentPlaylist);
				    		i.putExtra(EXTRA_PLAYLIST_ID, newCurrentPlaylist.id);
				    		sendBroadcast(i);
		    			}

		    			// save now if necessary
		    			if (saveAfterExpanding)
		    			{
		    				// The status then moves from EXPANDED to SAVING, and on to SAVED or
		    				// ERROR_SAVING, each with its own broadcast.
		    				savePlaylist(newCurrentPlaylist, filename);
		    			}
		    		}
		    		else
		    		{
		    			// No result without a cancel: a resource array was missing or no Resources
		    			// were available.
		    			setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, playlistId);
		    		}
		    	}
		    	else
		    	{
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    	}
	            }
	            else if (ACTION_SAVE_PLAYLIST.equals(action))
		    {
		    	// savePlaylist sets SAVING again and reports ERROR_SAVING when there is no current
		    	// playlist or the filename is empty.
		    	setStatus(PlaylistStatus.SAVING);

		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	savePlaylist(getCurrentPlaylist(), filename);
	            }
	            else if (ACTION_CANCEL.equals(action))
		    {
		    	// no-op
	            }
		}
	}
	/**
	 *
	 * Private methods
	 *
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Returns null unless the file opens, is neither cancelled nor failed, and is young
		// enough. Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms before
		// now, diff exceeds the limit, so the status becomes STALE and null is returned. A
		// timestamp later than now gives a negative diff and is also STALE.
		Playlist result = null;

		// Assigned before open so a cancel arriving mid-load can flag this store.
		playlistStore = new Playlist.FileStore();
		if (playlistStore != null)
		{
			try
			{
				long now = System.currentTimeMillis();

				// The time is taken before open, so the time spent opening the file does not count
				// toward the playlist's age.
				playlistStore.open(this, filename);

				if ((!playlistStore.isCancelled()) && (!playlistStore.hasFailed()))
				{
					// checks on age
					boolean ok = true;
					long diff = now - playlistStore.timestamp;
					if (maxAgeMillisecs > 0)
					{
						if ((diff < 0L) || (diff > maxAgeMillisecs))
						{
							ok = false;
							setStatus(PlaylistStatus.STALE);
						}
					}
					if (ok)
					{
						result = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Either broadcasts PLAYLIST_SAVED or, on invalid input or an IOException, sets ERROR_SAVING
	 * and broadcasts an error carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;

		// reject null playlist
    	if ((playlist == null) || (filename == null) || ("".equals(filename)))
    	{
    		error = true;
    	}
    	else
    	{
			setStatus(PlaylistStatus.SAVING);

			// Kept in the field while saving. onDestroy sees status SAVING and does not cancel it.
			playlistStore = new Playlist.FileStore(playlist);
			if (playlistStore == null)
			{
				return;
			}
			else
			{
				try
				{
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

		    		Intent i = new Intent();
		    		i.setAction(BROADCAST_PLAYLIST_SAVED);
		    		i.addCategory(Intent.CATEGORY_DEFAULT);
		    		i.putExtra(EXTRA_FILENAME, filename);  		
		    		sendBroadcast(i);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					error = true;
				}
			}
    	}

    	if (error)
    	{
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}
	
	/**
	 * The status name is always included. The filename and playlist id are added only when
	 * non-null, so receivers can tell which step failed by which extras are present.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}

	/**
	 * The field is updated first for this instance's own checks. commit writes synchronously, so a
	 * readStatus call elsewhere sees the new value as soon as this method returns.
	 */
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		final SharedPreferences sprefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sprefs != null)
		{
			SharedPreferences.Editor editor = sprefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, value.name());
				editor.commit();
			}
		}
	}
}
