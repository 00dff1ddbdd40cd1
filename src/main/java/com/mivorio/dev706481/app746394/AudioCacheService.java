/*
 * Runs an Android service that holds an in-memory map of audio items keyed by source URI and
 * drives three helper services: a loader that reads the map from a file, a saver that writes it,
 * and a downloader that fetches the audio files. It starts each helper with startService and
 * learns the outcome through three registered receivers. These receivers update shared state
 * (loading/loadingFile, saving/savingFile, loadedFile, pendingFile, cache) and send matching
 * AudioCache broadcasts of their own. Switching to another cache file saves the current map first,
 * and the new file is loaded only after the saver reports SAVED, CANCELLED or ERROR. Status
 * changes inside the map become STATUS_CHANGE broadcasts and are also passed to one optional
 * listener.
 */
package com.mivorio.dev706481.app746394;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev706481.app746394.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by handing each call on to the current cache. When cache is null, which is
 * the case after onDestroy, each getter returns a fallback instead: an empty item, "", false or
 * Status.NONE.
 */
public class AudioCacheService extends Service implements CacheStore {
	/**
	 * Acts only on loader broadcasts whose FILENAME equals loadingFile. Results from a load that
	 * is no longer the current request are therefore dropped.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev706481.app746394.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					loadedFile = filename;
					
					// The loaded map replaces the whole cache object, so the status listener set
					// in onCreate is gone and has to be attached again just below.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev706481.app746394.extra.AUDIO_CACHE");
					// Clearing pendingFile here stops a later saver result from loading this same
					// file a second time.
					if (filename.equals(pendingFile))  {
						pendingFile = "";
					}
					// Hook status listener
					cache.setListener(new StatusListener() {
						@Override
						public void onStatusChanged(String path, CacheItem.Status status) {
							broadcastStatus(path, status);
							if (listener != null) {
								listener.onStatusChanged(path, status);
							}
						}
					});
					
					// Broadcast the event
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.mivorio.dev706481.app746394.AudioCache.broadcast.LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra("com.mivorio.dev706481.app746394.extra.FILENAME", filename);
					sendBroadcast(loadedIntent);

					// The loading flags are cleared only after the LOADED broadcast has gone out.
					// The broadcast is sent while loadingFile still names the file.
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev706481.app746394.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev706481.app746394.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Every saver outcome (saved, cancelled or error) lets a waiting switch go ahead. Example:
	 * with "a.dat" loaded, switchCache("b.dat") sets pendingFile to "b.dat" and saves "a.dat"; the
	 * SAVED broadcast for "a.dat" then calls loadCache("b.dat").
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev706481.app746394.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					
					// Broadcast the event
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev706481.app746394.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev706481.app746394.extra.FILENAME", filename);
					sendBroadcast(savedIntent);
					
					saving = false;
					savingFile = "";
					// loadCache clears pendingFile only when it actually starts a load. The
					// assignment after it also clears pendingFile when the load was skipped
					// because that file was already loading.
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev706481.app746394.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					
					// Broadcast the event
					broadcastCancelled(filename);
					
					saving = false;
					savingFile = "";

					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev706481.app746394.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {

					// Broadcast the event
					broadcastError();
					
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * Matches downloader broadcasts to items by FROM_URI. A URI the current map does not hold
	 * (hasItem false) is ignored, so downloads started for a map that has since been switched out
	 * leave the new map untouched.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev706481.app746394.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					String toPath = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.TO_PATH");
					cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					
					// Broadcast the event
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.mivorio.dev706481.app746394.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.mivorio.dev706481.app746394.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.mivorio.dev706481.app746394.extra.TO_PATH", toPath);
					sendBroadcast(downloadingIntent);
				}
			}
			// This starts a new if chain, but each action string differs, so at most one branch
			// runs for any broadcast.
			if ("com.mivorio.dev706481.app746394.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					String toPath = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.TO_PATH");
					// The completed flag is set before the status, so both are in place by the
					// time the DOWNLOADED broadcast goes out.
					cache.setCompleted(fromUri, true);
					cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
					// AUTOPLAY is passed along from the downloader's broadcast and defaults to
					// false when absent.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev706481.app746394.extra.AUTOPLAY", false);

					// Broadcast the event
					Intent downloadedIntent = new Intent();
					downloadedIntent.setAction("com.mivorio.dev706481.app746394.AudioCache.broadcast.DOWNLOADED");
					downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadedIntent.putExtra("com.mivorio.dev706481.app746394.extra.FROM_URI", fromUri);
					downloadedIntent.putExtra("com.mivorio.dev706481.app746394.extra.TO_PATH", toPath);
					downloadedIntent.putExtra("com.mivorio.dev706481.app746394.extra.AUTOPLAY", autoPlay);
					sendBroadcast(downloadedIntent);
				}				
			} else if ("com.mivorio.dev706481.app746394.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
				}				
			} else if ("com.mivorio.dev706481.app746394.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
					cache.setStatus(fromUri, CacheItem.Status.ERROR);
					// A non-empty downloader message is sent under the FILE extra. Without one,
					// the generic error broadcast is sent, which carries an empty FILE.
					String error = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						// Broadcast the event
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev706481.app746394.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.mivorio.dev706481.app746394.extra.FILE", error);
						sendBroadcast(errorIntent);
					} else {
						// Broadcast the event
						broadcastError();
					}
				}
			}
		}
	}
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * True while a save started by saveCache has not yet reported back; savingFile names the
	 * target file or is "" when no save is running.
	 */
	private boolean saving;
	private String savingFile;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Same pair as saving/savingFile, but for a running load.
	 */
	private boolean loading;
	private String loadingFile;
	/**
	 * Name of the file whose contents are in cache. It stays "" until the first LOADED broadcast
	 * arrives.
	 */
	private String loadedFile = "";
	/**
	 * File to load once the running save ends; "" when no switch is waiting.
	 */
	private String pendingFile = "";
	private CacheStore cache = new AudioCacheMap();
	private StatusListener listener;

	private final Handler handler = new Handler();

	/**
	 * On API 33 and higher the receiver is registered as not exported, so other apps cannot send
	 * to it; older versions use the two-argument form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Passes the whole map to the saver as a parcelable extra. The request is skipped for an empty
	 * name, a null cache, or a file already being saved. The cast requires cache to be an
	 * AudioCacheMap.
	 */
	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cache != null && !filename.equals(savingFile)) {
				Intent savingIntent = new Intent(this, AudioCacheSaver.class);
				savingIntent.putExtra("com.mivorio.dev706481.app746394.extra.AUDIO_CACHE", (AudioCacheMap) cache);
				savingIntent.putExtra("com.mivorio.dev706481.app746394.extra.FILENAME", filename);
				saving = true;
				savingFile = filename;
				startService(savingIntent);
			}
		}
	}

	@Override
	public final CacheItem getItem(String fromUri) {
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final String getDirectory() {
		return cache != null ? cache.getDirectory() : "";
	}

	@Override
	public final void setListener(StatusListener l) {
		listener = l;
	}

	@Override
	public final void setProgress(String fromUri, int progress) {
		if (cache != null) cache.setProgress(fromUri, progress);
	}

	@Override
	public final void setProgressStatus(String fromUri, int progress, Status status) {
		if (cache != null) cache.setProgressStatus(fromUri, progress, status);
	}

	@Override
	public final void setStatus(String fromUri, Status status) {
		if (cache != null) cache.setStatus(fromUri, status);
	}

	@Override
	public final void setPath(String fromUri, String toPath) {
		if (cache != null) cache.setPath(fromUri, toPath);
	}

	@Override
	public final void setCompleted(String fromUri, boolean completed) {
		if (cache != null) cache.setCompleted(fromUri, completed);
	}
	
	/**
	 * Returns true when a download is queued or the file is already cached. Returns false for a
	 * null or empty URI, a null cache, or no connectivity.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// Downloads when overwrite is set, the item is not cached, or its file is gone.
			// Example: a cached item whose file was removed from disk is fetched again because
			// exists() is false.
			if (overwrite || !cache.isCached(fromUri) || !(new File(cache.getPath(fromUri))).exists()) {
				if (ConnectivityUtils.isAvailable()) {
					cache.setStatus(fromUri, Status.QUEUED);
					
					(new File(cache.getDirectory())).mkdirs();
					cache.setPath(fromUri, cache.generateFileName(fromUri));
					
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.mivorio.dev706481.app746394.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev706481.app746394.extra.TO_PATH", cache.getPath(fromUri));
					// Asks the server for audio and tells the downloader to reject text/html
					// replies.
					intent.putExtra("com.mivorio.dev706481.app746394.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev706481.app746394.extra.AUTOPLAY", autoPlay);
					intent.putExtra("com.mivorio.dev706481.app746394.extra.OVERWRITE", false);
					ArrayList<String> unaceptableMimes = new ArrayList<String>();
					unaceptableMimes.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev706481.app746394.extra.UNACCEPTABLE_MIME_TYPES", unaceptableMimes);
					startService(intent);
					return true;
				} else {
					return false;
				}
			} else {
				// Already cached: the status becomes READY and the existing path is broadcast
				// together with the autoplay flag, just as after a finished download.
				String fromPath = cache.getPath(fromUri);
				cache.setStatus(fromUri, Status.READY);
				
				// Broadcast the event
				Intent alreadyInCacheIntent = new Intent();
				alreadyInCacheIntent.setAction("com.mivorio.dev706481.app746394.AudioCache.broadcast.ALREADY_IN_CACHE");
				alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
				alreadyInCacheIntent.putExtra("com.mivorio.dev706481.app746394.extra.FROM_URI", fromUri);
				alreadyInCacheIntent.putExtra("com.mivorio.dev706481.app746394.extra.TO_PATH", fromPath);
				alreadyInCacheIntent.putExtra("com.mivorio.dev706481.app746394.extra.AUTOPLAY", autoPlay);
				sendBroadcast(alreadyInCacheIntent);
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Generic error broadcast, with FILE set to "" because no file or message is known.
	 */
	final void broadcastError() {
		// Broadcast the event
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev706481.app746394.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev706481.app746394.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	/**
	 * The status is sent by its enum name, so receivers must compare against Status names.
	 */
	final void broadcastStatus(String fromUri, Status status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev706481.app746394.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev706481.app746394.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev706481.app746394.extra.FILE", fromUri);
		sendBroadcast(intent);
	}
	
	@Override
	public final boolean hasItem(String fromUri) {
		return cache != null ? cache.hasItem(fromUri) : false;
	}

	@Override
	public final boolean isCached(String fromUri) {
		return cache != null ? cache.isCached(fromUri) : false;
	}

	@Override
	public final Status getStatus(String fromUri) {
		return cache != null ? cache.getStatus(fromUri) : Status.NONE;
	}

	@Override
	public final String getPath(String fromUri) {
		return cache != null ? cache.getPath(fromUri) : "";
	}

	@Override
	public final String getTempPath(String fromUri) {
		return cache != null ? cache.getTempPath(fromUri) : "";
	}

	@Override
	public final String generateFileName(String url) {
		return cache != null ? cache.generateFileName(url) : "";
	}

	/**
	 * Only starts the loader. cache is replaced later, when the LOADED broadcast for this file
	 * arrives. A second request for the file already loading is ignored.
	 */
	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cache != null && !filename.equals(loadingFile)) {
				Intent loadingIntent = new Intent(this, AudioCacheLoader.class);
				loadingIntent.putExtra("com.mivorio.dev706481.app746394.extra.FILENAME", filename);
				loading = true;
				loadingFile = filename;
				startService(loadingIntent);
				if (filename.equals(pendingFile)) {
					pendingFile = "";
				}
			}
		}
	}

	/**
	 * newCache must not be null. With nothing loaded yet it loads at once. A different file is
	 * queued in pendingFile while the current map is saved to loadedFile, and the saver receiver
	 * then loads it. Asking for the file already loaded only drops any queued switch.
	 */
	public final void switchCache(String newCache) {
		if (newCache.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(newCache);
			} else if (!newCache.equals(loadedFile)) {
				pendingFile  = newCache;
				saveCache(loadedFile);
			} else {
				pendingFile = "";
			}
		}
	}

	/**
	 * Only items in DOWNLOADING state get a CANCEL request sent to FileDownloader; QUEUED or
	 * finished items are left alone. The CANCELLED broadcast from the downloader then sets the
	 * item's status.
	 */
	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			Status itemStatus = cache.getStatus(fromUri);
			// Only running downloads can be cancelled
			if (itemStatus == Status.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.mivorio.dev706481.app746394.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.mivorio.dev706481.app746394.extra.FROM_URI", fromUri);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * Needs connectivity and a cached item, otherwise returns false. It returns true even when the
	 * stored path is empty and nothing is done. The file is deleted asynchronously. On success the
	 * item returns to READY and not completed, and DELETED is broadcast. On failure an ERROR
	 * broadcast carries a message and FILE set to the URI. If the file is already missing, the
	 * state is reset at once and nothing is broadcast.
	 */
	public final boolean deleteItem(final String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0 && ConnectivityUtils.isAvailable() && cache.isCached(fromUri)) {
			final String toPath = cache.getPath(fromUri);
			if (toPath != null && toPath.length() > 0) {
				File del = new File(toPath);
				if (del.exists()) {
					DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
						@Override
						public final void onComplete(boolean ok) {
							if (ok) {
								cache.setCompleted(fromUri, false);
								cache.setStatus(fromUri, Status.READY);
								
								// Broadcast the event
								Intent deletedIntent = new Intent();
								deletedIntent.setAction("com.mivorio.dev706481.app746394.AudioCache.broadcast.DELETED");
								deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								deletedIntent.putExtra("com.mivorio.dev706481.app746394.extra.FROM_URI", fromUri);
								deletedIntent.putExtra("com.mivorio.dev706481.app746394.extra.TO_PATH", toPath);
								sendBroadcast(deletedIntent);
							} else {
								String errorMessage = getString(R.string.unable_to_delete_file, toPath);
								Intent errorIntent = new Intent();
								errorIntent.setAction("com.mivorio.dev706481.app746394.AudioCache.broadcast.ERROR");
								errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
								errorIntent.putExtra("com.mivorio.dev706481.app746394.extra.ERROR_MESSAGE", errorMessage);
								errorIntent.putExtra("com.mivorio.dev706481.app746394.extra.FILE", fromUri);
								sendBroadcast(errorIntent);
							}
						}
					});
					task.execute(new String[] {toPath});
				} else {
					cache.setCompleted(fromUri, false);
					cache.setStatus(fromUri, Status.READY);
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Used for both loader and saver cancellations, so FILENAME is the only way to tell them
	 * apart.
	 */
	final void broadcastCancelled(String filename) {
		Intent canceledIntent = new Intent();
		canceledIntent.setAction("com.mivorio.dev706481.app746394.AudioCache.broadcast.CANCELLED");
		canceledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		canceledIntent.putExtra("com.mivorio.dev706481.app746394.extra.FILENAME", filename);
		sendBroadcast(canceledIntent);
	}

	/**
	 * Bound clients get a binder that wraps this instance, so they call its methods directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind instead of onBind when clients bind again.
		return true;
	}

	@Override
	public void onCreate() {
		// The cache's folder and ConnectivityUtils' context, which their callers can't pass.
		AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
		ConnectivityUtils.appContext = getApplicationContext();
		// An EMPTY sentinel is swapped for a fresh map so that setListener and later status
		// changes act on a real instance.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new StatusListener() {
			@Override
			public void onStatusChanged(String path, CacheItem.Status status) {
				broadcastStatus(path, status);
				if (listener != null) listener.onStatusChanged(path, status);
			}
		});
		// Each receiver is created and registered only if its field is null, so a repeated
		// onCreate on the same instance does not register it twice.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev706481.app746394.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev706481.app746394.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev706481.app746394.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev706481.app746394.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev706481.app746394.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev706481.app746394.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev706481.app746394.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, intentFilter);
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev706481.app746394.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev706481.app746394.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev706481.app746394.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, intentFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * The receivers are unregistered first, so no saver or loader result can reach this instance.
	 * Clearing savingFile makes sure saveCache does not skip loadedFile; nothing is saved if no
	 * file was ever loaded. cache is set to null only after saveCache, which needs it.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		saveCache(loadedFile);
		if (cache != null) {
			cache.setListener(null);
		}
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing FILENAME falls back to the fixed default cache file for both saving and
		// loading.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev706481.app746394.AudioCache.action.START")) {
			// Nothing to do, the service is started
		} else if (action.equals("com.mivorio.dev706481.app746394.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.FILENAME");
			if (filename == null || filename.length() == 0) filename = "com.mivorio.dev706481.app746394_cache.dat";
			saveCache(filename);
		} else if (action.equals("com.mivorio.dev706481.app746394.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev706481.app746394.extra.FILENAME");
			if (filename == null || filename.length() == 0) filename = "com.mivorio.dev706481.app746394_cache.dat";
			loadCache(filename);
		} else if (action.equals("com.mivorio.dev706481.app746394.AudioCache.action.SET_ITEM")) {
			// Ignored
		} else if (action.equals("com.mivorio.dev706481.app746394.AudioCache.action.DOWNLOAD")) {
			download(intent.getStringExtra("com.mivorio.dev706481.app746394.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev706481.app746394.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.dev706481.app746394.extra.AUTOPLAY", false));
		} else if (action.equals("com.mivorio.dev706481.app746394.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.mivorio.dev706481.app746394.extra.FROM_URI"));
		}
		// START_NOT_STICKY: if the process is killed, Android does not restart the service with a
		// null intent.
		return START_NOT_STICKY;
	}
}
