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
 * An {@link IntentService} subclass for handling playlist tasks in a service on a
 * separate handler thread.
 */
public class Audio264186_PlaylistManager extends IntentService {

	// Supported actions
	public static final String ACTION_EXPAND = "com.mivorio.dev706481.app746394.Audio264186.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivorio.dev706481.app746394.Audio264186.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev706481.app746394.Audio264186.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev706481.app746394.Audio264186.PlaylistManager.action.CANCEL";

	// Extras
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev706481.app746394.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev706481.app746394.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev706481.app746394.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_FILE_AGE_MILLISECS = "com.mivorio.dev706481.app746394.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev706481.app746394.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev706481.app746394.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev706481.app746394.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev706481.app746394.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev706481.app746394.PlaylistManager.extra.STATUS";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev706481.app746394.Audio264186.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev706481.app746394.Audio264186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED = "com.mivorio.dev706481.app746394.Audio264186.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev706481.app746394.Audio264186.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev706481.app746394.Audio264186.PlaylistManager.broadcast.ERROR";

	// The status is stored as a Preference as well as a field
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel whichever
	 * loader or expander the worker thread is using.
	 */
	private volatile Playlist.FileStore loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	// Static, so other components can look at it without having to get it
	// from the Service
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN until setStatus has stored a value, so it works without reaching the
	 * service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {

		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev706481.app746394.Audio264186.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String p = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());

				ret = PlaylistStatus.valueOf(p);
			}
		}

		return ret;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null unless the file opened and is fresh. Status becomes FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING; a cancelled open leaves it unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAge) {

		Playlist ret = null;

		loader = new Playlist.FileStore();
		if (loader != null) {

			try {
				long ts = System.currentTimeMillis();

				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {

					// Example: with the default limit of 86,400,000 ms, a file stamped two hours
					// earlier is 7,200,000 ms old and loads as FRESH.
					long fileAge = ts - loader.timestamp;

					// A limit of zero or less turns the age check off. A negative age, from a
					// timestamp later than now, counts as STALE.
					if (maxFileAge <= 0 || (fileAge >= 0 && fileAge <= maxFileAge)) {
						ret = loader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	/**
	 * A null playlist, a null or empty filename and an IOException all end with ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		boolean saved = false;

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.FileStore(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				saved = true;

				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);

				broadcast.putExtra(EXTRA_FILENAME, filename);

				sendBroadcast(broadcast);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
	}

	public Audio264186_PlaylistManager() {
		super("Audio264186_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// Handled here, on the main thread as the intent arrives, and not in onHandleIntent,
			// where it would wait behind the request being processed.
			if (ACTION_CANCEL.equals(action)) {
				//
				// Cancel the current work.  A request that hasn't
				// been handled yet sees the cancelled flag.
				//

				cancelled = true;

				//
				// Cancel the loader and the expander, if they exist.
				// These are NOT saved as static values - each service
				// has its own instances
				//

				if (loader != null) {
					loader.state = Playlist.FileStore.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// CANCEL intents are still queued for onHandleIntent, which does nothing with them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		//
		// Cancel the loader and the expander, if they exist.  Leave
		// the saver alone.
		//
		// These are NOT saved as static values - each service has its
		// own instances
		//

		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// A loader that is saving is never cancelled here, so a save in progress can finish.
			loader.state = Playlist.FileStore.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@SuppressWarnings("unused")
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day count as stale.
				long maxFileAge = intent.getLongExtra(EXTRA_MAX_FILE_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				Playlist playlist = null;

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxFileAge);

					// Any cancellation wins over the result, so a playlist read just before the
					// cancel is discarded.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else if (playlist != null) {
						// Broadcast the playlist (if we have it, otherwise the
						// failure is broadcasted below)

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before broadcasting so receivers can read it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;

							broadcast.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// status holds the reason loadPlaylist set, such as STALE or NOT_FOUND.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(broadcast);
					}
				} else {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the current playlist, so a LOAD or setCurrentPlaylist must
				// come first.
				Playlist playlistToExpand = currentPlaylist;

				String playlistID = playlistToExpand != null ? playlistToExpand.id : null;

				if (playlistToExpand == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				} else {

					// Each ID must name a string array resource; 0 is not a valid resource ID.
					int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Only an empty filename turns saving off here; a null one passes, and
					// savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename);

					if (save) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;

					// A CANCEL received while this request was queued stops it before any work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else {

						if (playlistToExpand != null) {

							Resources resources = getResources();

							if (resources != null) {

								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

								if (expander != null) {

									try {
										String[] files = resources.getStringArray(filesID);
										String[] titles = resources.getStringArray(titlesID);
										String[] descriptions = resources.getStringArray(descriptionsID);
										String[] trackTypes = resources.getStringArray(trackTypesID);

										expander.author = playlistToExpand.author;
										expander.imageUrl = playlistToExpand.imageUrl;
										expander.album = playlistToExpand.album;
										expander.description = playlistToExpand.description;

										expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
									} catch (Resources.NotFoundException ex) {
										// A missing array leaves no result, which ends as ERROR_EXPANDING.
									}
								}
							}
						}
					}

					// Checked after expanding, since cancel() may reach the expander while it is
					// adding tracks. A cancel that came before it was already reported above.
					if (cancelled || (expander != null && expander.isCancelled())) {
						if (status != PlaylistStatus.CANCELLED_EXPANDING) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistID);
						}
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before broadcasting, so receivers and a later SAVE see the
							// expanded playlist.
							currentPlaylist = expandedPlaylist;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							sendBroadcast(broadcast);
						}

						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Updates both the field, read by broadcastError and onDestroy, and the preference read by
	 * getStatus; commit() writes before returning.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		this.status = newStatus;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev706481.app746394.Audio264186.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers set the error status first. A null filename or ID is
	 * left out.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		sendBroadcast(broadcast);
	}
}
