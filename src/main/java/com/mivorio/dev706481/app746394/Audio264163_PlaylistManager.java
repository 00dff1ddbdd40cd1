/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, keeping
 * the result in a static field and reporting each outcome by broadcast. onHandleIntent dispatches
 * LOAD, EXPAND and SAVE: LOAD reads a file through Playlist.FileStore and checks its age, EXPAND
 * rebuilds the current playlist from four string-array resources through Playlist.PlaylistExpander
 * and may then save it, and SAVE writes the current playlist. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can poll progress with the
 * static helpers. CANCEL is acted on in onStartCommand, on the main thread, so it can flag the job
 * already running.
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

public class Audio264163_PlaylistManager extends IntentService
{
	public static final String BROADCAST_ERROR 
		= "com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED 
		= "com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 
		= "com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED 
		= "com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED 
		= "com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_FILENAME
		= "com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID
		= "com.mivorio.dev706481.app746394.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID
		= "com.mivorio.dev706481.app746394.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.mivorio.dev706481.app746394.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID
		= "com.mivorio.dev706481.app746394.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS
		= "com.mivorio.dev706481.app746394.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS
		= "com.mivorio.dev706481.app746394.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.mivorio.dev706481.app746394.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID
		= "com.mivorio.dev706481.app746394.PlaylistManager.extra.PLAYLIST_ID";
		
	public static final String ACTION_LOAD 
		= "com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE 
		= "com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND
		= "com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL 
		= "com.mivorio.dev706481.app746394.Audio264163.PlaylistManager.action.CANCEL";
	
	private static final String NAME_SPACE 
		= "com.mivorio.dev706481.app746394.Audio264163.PlaylistManager";
	
	/**
	 * These three are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.FileStore fileStore;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a CANCEL intent; once true, the load and expand paths report a cancel instead of a
	 * result.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives this service instance, which the system destroys once its
	 * queue is empty; EXPAND and SAVE both work on whatever this holds.
	 */
	private static Playlist currentPlaylist;
	
	public Audio264163_PlaylistManager()
	{
		super("Audio264163_PlaylistManager");
	}
	
	/**
	 * get the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file was read, leaving the reason in status; a cancelled store that
	 * has not failed returns null without changing status, and the caller checks for the cancel. A
	 * maxAge of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist playlist = null;
		
		fileStore = new Playlist.FileStore();
		
		if (fileStore != null)
		{
			try
			{
				// The time is taken before open, so time spent opening is not counted as file age.
				long now = System.currentTimeMillis();
				fileStore.open(this, fileName);
				if (!fileStore.isCancelled() && !fileStore.hasFailed())
				{
					// Example: with maxAge at one day (86,400,000 ms) and a file 90,000,000 ms
					// old, age exceeds maxAge and the result is STALE with no playlist; a
					// timestamp in the future gives a negative age and is also STALE.
					long age = now - fileStore.timestamp;
					if (maxAge > 0)
					{
						if ((age >= 0) && (age <= maxAge))
						{
							playlist = fileStore.readPlaylist(this);		
							setStatus(PlaylistStatus.FRESH);
						}
						else
						{
							setStatus(PlaylistStatus.STALE);
						}
					}
					else
					{
						playlist = fileStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (fileStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, giving UNKNOWN if none was ever written; a stored
	 * name that is not a PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.getSharedPreferences(NAME_SPACE, Context.MODE_PRIVATE);
		
		if (prefs != null) 
		{
			if (prefs.contains("STATUS")) 
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty name skips straight to ERROR_SAVING and an error
	 * broadcast. On success it broadcasts PLAYLIST_SAVED and returns early, so the error tail runs
	 * only on failure.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ((playlist != null) && (fileName != null) && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.FileStore(playlist);
			if (fileStore == null)
			{
				return;
			}
			try
			{
				fileStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(Audio264163_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio264163_PlaylistManager.EXTRA_FILENAME, fileName);
				sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	public @Override void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * A store still reading or writing is marked cancelled unless status is SAVING, in which case
	 * the write is left to run; a pending or running expander is always cancelled.
	 */
	public @Override void onDestroy()
	{
		if ((status != PlaylistStatus.SAVING)
		&& (fileStore != null)
		&& (fileStore.isReading() || fileStore.isWriting()))
		{
			fileStore.state = Playlist.FileStore.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * commit() writes synchronously, so readStatus called from another component sees the new
	 * value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(NAME_SPACE, Context.MODE_PRIVATE);
		if (prefs != null) 
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) 
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The receiver learns which failure happened from EXTRA_STATUS; filename and id are added only
	 * when known.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio264163_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(Audio264163_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlist_id != null)
		{
			intent.putExtra(Audio264163_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so any component with a
	 * ContextWrapper can call them without a service instance.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order.
	 */
	protected @Override void onHandleIntent(Intent intent)
	{	
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is written before the filename is checked, so observers see work start
				// even for a bad request.
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(Audio264163_PlaylistManager.EXTRA_FILENAME);
				// Without the extra, a file older than one day counts as stale.
				long maxAge = intent.getLongExtra(Audio264163_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if ((fileName != null) && !"".equals(fileName))
				{
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
					
					// The cancel check comes first, so a playlist read just before a cancel is not
					// published.
					if (cancelled 
					|| ((fileStore != null) && fileStore.isCancelled()) 
					|| ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers calling
							// getCurrentPlaylist get the new one.
							setCurrentPlaylist(loadedPlaylist);
							loadedIntent.putExtra(Audio264163_PlaylistManager.EXTRA_FILENAME, fileName);
							sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra(Audio264163_PlaylistManager.EXTRA_STATUS, status.name());
						loadedIntent.putExtra(Audio264163_PlaylistManager.EXTRA_FILENAME, fileName);
						sendBroadcast(loadedIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist left by an earlier LOAD, EXPAND or
				// setCurrentPlaylist; with none it ends as ERROR_EXPANDING with no id.
				Playlist playlistToExpand = getCurrentPlaylist();
				
				if (playlistToExpand != null)
				{
					String playlist_id = playlistToExpand.id;
					
					// A missing id extra yields 0, which getStringArray rejects with
					// NotFoundException, caught below.
					int filesArrayId = intent.getIntExtra(Audio264163_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesArrayId = intent.getIntExtra(Audio264163_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayId = intent.getIntExtra(Audio264163_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesArrayId = intent.getIntExtra(Audio264163_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFileName = intent.getStringExtra(Audio264163_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then turns it away and
					// reports ERROR_SAVING.
					boolean shouldSave = !"".equals(playlistFileName) && intent.getBooleanExtra(Audio264163_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else if (playlistToExpand != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander gets the id and title here and the remaining metadata
							// below, so the built playlist keeps them.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
			
							if (expander != null)
							{
								try
								{
									String[] files = res.getStringArray(filesArrayId);
									String[] titles = res.getStringArray(titlesArrayId);
									String[] descriptions = res.getStringArray(descriptionsArrayId);
									String[] trackTypes = res.getStringArray(trackTypesArrayId);
									
									expander.description = playlistToExpand.description;
									expander.link = playlistToExpand.link;
									expander.author = playlistToExpand.author;
									expander.imageUrl = playlistToExpand.imageUrl;
									
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
								catch (Resources.NotFoundException e)
								{
									// A missing array leaves no result, which ends as ERROR_EXPANDING.
								}
							}
						}
					}
					
					// A cancel during expansion takes priority over any result it produced; one that
					// came before it was already reported above.
					if (cancelled || ((expander != null) && expander.isCancelled()))
					{
						if (status != PlaylistStatus.CANCELLED_EXPANDING)
						{
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist_id);
						}
					}
					else if (expandedPlaylist != null)
					{
						// When shouldSave holds, status then moves on through SAVING to SAVED or
						// ERROR_SAVING, after the expanded broadcast has gone out.
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							expandedIntent.putExtra(Audio264163_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						
						if (shouldSave)
						{
							savePlaylist(expandedPlaylist, playlistFileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself, so both SAVE and save-after-expand report
				// it.
				setStatus(PlaylistStatus.SAVING);
								
				String fileName = intent.getStringExtra(Audio264163_PlaylistManager.EXTRA_FILENAME);
				
				savePlaylist(getCurrentPlaylist(), fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
		
	}

	/**
	 * Runs on the main thread before the intent is queued, which lets CANCEL flag the job
	 * onHandleIntent is running. stopSelf asks the whole service to stop, and onDestroy then
	 * cancels any remaining work; super still queues the intent, where onHandleIntent ignores
	 * CANCEL.
	 */
	public @Override int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (fileStore != null)
				{
					fileStore.state = Playlist.FileStore.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
