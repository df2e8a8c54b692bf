/*
 * Runs an Android service that holds the current audio cache map, starts downloads of audio URLs
 * through a separate downloader service, and saves and loads maps through separate saver and
 * loader services. Requests arrive as intents in onStartCommand or as direct calls from a bound
 * client. The helper services report back by local broadcasts, which four inner receivers turn
 * into changes on the map and re-broadcast as cache events. startSave registers a map under its
 * file name before starting the saver, and after a load the map is looked up by the loaded name. A
 * count of active downloads keeps the service in the foreground, and when it reaches zero any
 * unsaved change is saved.
 */
package com.mr.crazy.rivaljo2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  Service that keeps a cache of audio files, downloading them on request.
 */
public class AudioCacheService extends Service implements PlaylistLoader {
	/**
	 * Registry of cache maps by file name, shared across the process. It is created lazily on the
	 * first put, so readers must allow it to be null. It is a ConcurrentHashMap, which rejects
	 * null keys and values, so putCacheMap screens out both.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Registers the map under filename, or unregisters that name when map is null; a null or empty
	 * name is ignored. Example: putCacheMap("a", null) removes the entry for "a" and leaves the
	 * others alone.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		if (filename == null || filename.length() <= 0)
			return;

		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();

		if (map != null)
			cacheMaps.put(filename, map);
		else
			cacheMaps.remove(filename);
	}

	/**
	 * Returns null for an empty name or before any map was registered, without creating the
	 * registry.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if (filename == null || filename.length() <= 0 || cacheMaps == null)
			return null;

		return cacheMaps.get(filename);
	}

	/**
	 * Reads a per-path flag from the service's private preferences file, named after this class,
	 * under the key "notfound_" plus the path. The path must not be null, because its length is
	 * read first; an empty path gives false without opening preferences.
	 */
	static boolean isMarkedNotFound(Context context, String path) {
		boolean rv = false;

		if (path.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
																			   Context.MODE_PRIVATE);
			if (sharedPreferences != null)
				rv = sharedPreferences.getBoolean("notfound_" + path, false);
		}
		return rv;
	}

	/**
	 * Sets the flag that isMarkedNotFound reads. apply() updates the in-memory preferences at once
	 * and writes to disk in the background. A null or empty path is ignored.
	 */
	private static void markNotFound(Context context, String path) {
		if (path != null && path.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
																			   Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();

				if (editor != null) {
					editor.putBoolean("notfound_" + path, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Assigned in onCreate. Every broadcast and receiver registration goes through it, so nothing
	 * here may broadcast before onCreate has run.
	 */
	LocalBroadcastManager localBroadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in flight, or empty when there is none. startSave refuses a second save of
	 * the same name until the saver reports back.
	 */
	private String savingFilename;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the load in flight, or empty. Only loader results that carry this name are acted on.
	 */
	private String loadingFilename;
	/**
	 * Name the current cacheMap belongs to. It is tagged onto each download so that the
	 * downloader's results can be matched back to this map.
	 */
	String currentFilename = "";
	/**
	 * A load waiting for the current save to end. Each saver result starts it and then clears it.
	 */
	private String queuedLoadFilename = "";
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Start time of the last save that completed. hasChangedSinceSave compares lastChangeTime
	 * against it.
	 */
	private long lastSaveTime;
	/**
	 * When the save in flight started. Changes made after it are not in that save.
	 */
	private long saveStartTime;
	/**
	 * Stamped on each status change and on each load or merge that replaces the map.
	 */
	private long lastChangeTime;

	/**
	 * Example: a change at 1000 and a completed save that started at 900 give 1000 > 900, so the
	 * map still counts as changed.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * URLs whose download was started here or reported as running. The set is null rather than
	 * empty, so every removal nulls it once it empties, and every reader checks for null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Downloads that hold the service in the foreground. Each path that ends a download decrements
	 * it and clamps it at zero. At zero, that path saves any change and leaves the foreground.
	 */
	private int activeDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Installed on each map this service adopts, so a delete done by the map reports as a DELETED
	 * or ERROR broadcast.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteResult(final String uri, final String path, final boolean success) {
			if (success)
				broadcastDeleted(uri, path);
			else
				broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Map the service works on. It is replaced by setCurrentCache and by a merge-and-delete load,
	 * and set to null in onDestroy, which is why the delegating methods check it for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
	/**
	 * Installed on each adopted map. Every state change stamps lastChangeTime, which is what later
	 * makes saveIfChanged save. The change is then re-broadcast with its state name and forwarded
	 * to listener.
	 */
	private PlaylistLoader.StatusListener statusListener =
			new PlaylistLoader.StatusListener() {
				@Override
				public final void onStatusChanged(final String url, final CacheItem.CacheState state) {
					lastChangeTime = System.currentTimeMillis();

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mr.crazy.rivaljo2019.AudioCache.broadcast.STATUS_CHANGE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.STATUS", state.name());
					broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.FILE", url);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					if (listener != null)
						listener.onStatusChanged(url, state);
				}
			};

	/**
	 * Optional second receiver of status changes; it is skipped when null.
	 */
	private PlaylistLoader.StatusListener listener;

	/**
	 * Saves the current map under currentFilename only when a change is newer than the last
	 * completed save. startSave drops the call when the name is empty or a save of that name is
	 * already running.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			startSave(currentFilename, cacheMap);
		}
	}

	/**
	 * Creates the set on first use. Adding a URL that is already there changes nothing.
	 */
	private void addPending(final String url) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();

		pendingDownloads.add(url);
	}

	/**
	 * A null URL, or no set at all, means the URL is not pending.
	 */
	final boolean isPending(final String url) {
		if (pendingDownloads == null || url == null)
			return false;

		return pendingDownloads.contains(url);
	}

	/**
	 * Builds the builder once and reuses it, so callers only change its text and progress. It
	 * posts to the "audio_cache" channel, which onCreate creates on Android O and above.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);

		return notificationBuilder;
	}

	/**
	 * Returns true when the URL is already pending, already cached with its file present (unless
	 * force), or a download was started. Returns false for a null or empty URL, a null map, or
	 * when CacheNetworkPolicy refuses. A cached entry whose file is gone falls through to a fresh
	 * download. The downloader gets the map's temporary path, the current cache name so its
	 * results can be matched to this map, and text/html as an unacceptable type.
	 */
	public final boolean startDownload(final String url, final boolean force, final boolean useRemote,
									   final PendingIntent autoplayPendingIntent) {
		// Checked before anything else, so a repeated request neither restarts the download nor
		// counts it twice.
		if (isPending(url))
			return true;

		if (cacheMap != null && url != null && url.length() > 0) {
			// With force, the cache check is skipped. Without it, a map entry counts only if its
			// file still exists on disk.
			if (!force && cacheMap.isCached(url)) {
				final String path = cacheMap.getPath(url);

				if ((new File(path)).exists()) {
					cacheMap.setState(url, CacheItem.CacheState.READY);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mr.crazy.rivaljo2019.AudioCache.broadcast.ALREADY_IN_CACHE");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.FROM_URI", url);
					broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					return true;
				}
			}

			// Refused before any counting or state change, so a refused download leaves the map
			// and the count as they were.
			if (!CacheNetworkPolicy.isAllowed())
				return false;

			// Counted only for a download that starts, as each one counts down when it ends.
			Notification notification = getNotificationBuilder().setContentText("")
					.build();
			activeDownloads++;
			// startForeground with the same id replaces the one notification, so concurrent
			// downloads share it.
			startForeground(R.id.audio_download_notification, notification);

			// Setting QUEUED fires statusListener, which stamps the change time and broadcasts the
			// new state.
			cacheMap.setState(url, CacheItem.CacheState.QUEUED);
			// Create output directory if it doesn't already exist.
			File file = new File(cacheMap.getDirectory());
			file.mkdirs();
			// The entry's path is set to the map's temporary path, and the downloader is told to
			// write there.
			String path = cacheMap.getTempPath(url);
			cacheMap.setPath(url, path);

			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.mr.crazy.rivaljo2019.extra.FROM_URI", url);
			intent.putExtra("com.mr.crazy.rivaljo2019.extra.TO_PATH", cacheMap.getPath(url));
			intent.putExtra("com.mr.crazy.rivaljo2019.extra.ACCEPT_HEADER", "audio/*");
			// useRemote travels as the AUTOPLAY flag. The receivers send the autoplay
			// PendingIntent only when a result carries this flag set.
			intent.putExtra("com.mr.crazy.rivaljo2019.extra.AUTOPLAY", useRemote);
			intent.putExtra("com.mr.crazy.rivaljo2019.extra.AUDIO_CACHE_FILENAME", currentFilename);
			intent.putExtra("com.mr.crazy.rivaljo2019.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayPendingIntent != null)
				intent.putExtra("com.mr.crazy.rivaljo2019.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
			intent.putExtra("com.mr.crazy.rivaljo2019.extra.OVERWRITE", false);
			final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.mr.crazy.rivaljo2019.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			startService(intent);

			// From here the URL is pending, so later results for it count the download down.
			addPending(url);
			return true;
		}

		return false;
	}

	/**
	 * Starts the loader for a non-empty name, unless a load of that same name is already running.
	 * A load of a different name replaces loadingFilename, so only the newest load's results are
	 * matched. Starting the queued name clears the queue.
	 */
	final void startLoad(final String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mr.crazy.rivaljo2019.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(queuedLoadFilename))
				queuedLoadFilename = "";
		}
	}

	/**
	 * Makes the map registered under filename current. When none is registered, a fresh empty map
	 * is registered under that name at once and a load is started to fill it. Otherwise the
	 * registered map adopts this service's listeners, and with merge it first takes in the entries
	 * of the map it replaces. Example: current map A, registered map B, merge true: B.mergeFrom(A)
	 * runs, then B becomes current. A null or empty name gives a fresh map that is neither
	 * registered nor loaded.
	 */
	final void setCurrentCache(final String filename, final boolean merge) {
		AudioCacheMap theCache = getCacheMap(filename);
		if (theCache == null) {
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusListener;
			AudioCacheService.putCacheMap(filename, cacheMap);
			startLoad(filename);
		}
		else {
			theCache.deleteListener = deleteListener;
			theCache.statusListener = statusListener;
			// The identity check stops a map from merging into itself when the registered map is
			// already current.
			if (merge && cacheMap != null && theCache != cacheMap)
				theCache.mergeFrom(cacheMap);
			cacheMap = theCache;
		}
		currentFilename = filename;
	}

	/**
	 * Registers the map under filename and passes only the name to the saver. Skips a null or
	 * empty name, a null map, or a second save of the same name while one is running. The start
	 * time is kept so that a completed save covers only changes made up to that point.
	 */
	private void startSave(final String filename, AudioCacheMap theCache) {
		if (filename != null && filename.length() > 0 && theCache != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.putCacheMap(filename, theCache);
			intent.putExtra("com.mr.crazy.rivaljo2019.extra.FILENAME", filename);
			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();
			// ContextCompat uses startForegroundService on Android O and above, and startService
			// on earlier versions.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Saves whatever map is current, under the given name.
	 */
	final void saveCache(String filename) {
		startSave(filename, cacheMap);
	}

	final void broadcastLoaded(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mr.crazy.rivaljo2019.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Generic error with an empty FILE extra and no message, for cases where no URL or message
	 * applies.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mr.crazy.rivaljo2019.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mr.crazy.rivaljo2019.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns false, doing nothing, for a null map, an empty URL, a refused network policy or an
	 * entry that is not cached. Otherwise it returns true at once, though the file deletion may
	 * run later and fail. A cached entry whose file is already gone is unflagged and set READY
	 * immediately, with no DELETED broadcast. An existing file is removed by FileDeleteTask, and
	 * the entry is reset and DELETED broadcast only if that succeeds.
	 */
	public final boolean deleteCache(final String url) {
		if (cacheMap == null || url == null || url.length() <= 0 || !CacheNetworkPolicy.isAllowed()
				|| !cacheMap.isCached(url))
			return false;

		final String path = cacheMap.getPath(url);
		if (path != null && path.length() > 0) {
			if (!(new File(path)).exists()) {
				cacheMap.setFlag(url, false);
				cacheMap.setState(url, CacheItem.CacheState.READY);
			}
			else
				(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public final void onComplete(final boolean success) {
						// The callback reads the cacheMap field when it runs, so if the current
						// map was replaced in the meantime, the reset lands on the new map.
						if (success) {
							cacheMap.setFlag(url, false);
							cacheMap.setState(url, CacheItem.CacheState.READY);
							broadcastDeleted(url, path);
						}
						else
							broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
					}
				})).execute(path);
		}
		return true;
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mr.crazy.rivaljo2019.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastErrorFor(String filename, String errorMessage) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mr.crazy.rivaljo2019.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mr.crazy.rivaljo2019.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Plain download: no force, no autoplay and no PendingIntent.
	 */
	public final boolean download(String url) {
		return startDownload(url, false, false, null);
	}

	/**
	 * This and the following PlaylistLoader methods delegate to the current map; with no map,
	 * setters are dropped.
	 */
	@Override
	public final void setProgress(final String filename, final int progress) {
		if (cacheMap != null)
			cacheMap.setProgress(filename, progress);
	}

	@Override
	public final void setState(final String filename, final CacheItem.CacheState status) {
		if (cacheMap != null)
			cacheMap.setState(filename, status);
	}

	@Override
	public final void setFlag(final String filename, final boolean flagged) {
		if (cacheMap != null)
			cacheMap.setFlag(filename, flagged);
	}

	/**
	 * With no map, nothing counts as tracked or cached.
	 */
	@Override
	public final boolean isTracked(String url) {
		if (cacheMap != null)
			return cacheMap.isTracked(url);

		return false;

	}

	@Override
	public final boolean isCached(String url) {
		if (cacheMap != null)
			return cacheMap.isCached(url);

		return false;
	}

	/**
	 * Returns an empty string rather than null when there is no map.
	 */
	@Override
	public final String getFilePath(String filename) {
		if (cacheMap != null)
			return cacheMap.getPath(filename);

		return "";
	}

	/**
	 * Returns CacheItem.empty() rather than null when there is no map.
	 */
	@Override
	public final CacheItem getItem(final String url) {
		if (cacheMap != null)
			return cacheMap.getItem(url);

		return CacheItem.empty();
	}

	// Overrides
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	/**
	 * Sets up the broadcast manager, the notification channel, the map's listener and the four
	 * receivers before any request is handled. Each receiver is registered only if it is not yet
	 * present. The saver and loader names are reset, so no save or load counts as running.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. The id "audio_cache" must match the one
		// used by getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel notificationChannel =
					new NotificationChannel("audio_cache", name,
											NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Replaces a missing map, or the shared EMPTY map, with a fresh one, and then installs the
		// status listener on it.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(deleteListener);
		cacheMap.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter downloaderIntentFilter = new IntentFilter("com.mr.crazy.rivaljo2019.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.mr.crazy.rivaljo2019.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.mr.crazy.rivaljo2019.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.mr.crazy.rivaljo2019.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.mr.crazy.rivaljo2019.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
		}

		if (saverReceiver == null) {
			IntentFilter saverReceiverFilter = new IntentFilter("com.mr.crazy.rivaljo2019.AudioCacheSaver.broadcast.SAVED");
			saverReceiverFilter.addAction("com.mr.crazy.rivaljo2019.AudioCacheSaver.broadcast.CANCELLED");
			saverReceiverFilter.addAction("com.mr.crazy.rivaljo2019.AudioCacheSaver.broadcast.ERROR");
			saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, saverReceiverFilter);
			savingFilename = "";
		}

		if (loaderReceiver == null) {
			IntentFilter loaderReceiverFilter = new IntentFilter("com.mr.crazy.rivaljo2019.AudioCacheLoader.broadcast.LOADED");
			loaderReceiverFilter.addAction("com.mr.crazy.rivaljo2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderReceiverFilter.addAction("com.mr.crazy.rivaljo2019.AudioCacheLoader.broadcast.CANCELLED");
			loaderReceiverFilter.addAction("com.mr.crazy.rivaljo2019.AudioCacheLoader.broadcast.ERROR");
			loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, loaderReceiverFilter);
			loadingFilename = "";
		}

		if (updaterReceiver == null) {
			IntentFilter updaterReceiverFilter = new IntentFilter("com.mr.crazy.rivaljo2019.AudioCacheUpdater.broadcast.SAVED");
			updaterReceiverFilter.addAction("com.mr.crazy.rivaljo2019.AudioCacheUpdater.broadcast.CANCELLED");
			updaterReceiverFilter.addAction("com.mr.crazy.rivaljo2019.AudioCacheUpdater.broadcast.ERROR");
			updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, updaterReceiverFilter);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs while cacheMap is still set, because saveIfChanged saves that map. The map's
		// listeners are detached after this, so later changes to it no longer reach this service.
		saveIfChanged();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action; START and SET_ITEM take no action here. SAVE_CACHE and
	 * LOAD_CACHE fall back to currentFilename when no name is given. START_NOT_STICKY means the
	 * system does not recreate the service after killing it unless new start requests are pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		if (action.equals("com.mr.crazy.rivaljo2019.AudioCache.action.START")) {
		}
		else if (action.equals("com.mr.crazy.rivaljo2019.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.FILENAME");

			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;

			boolean onlyIfChanged = intent.getBooleanExtra("com.mr.crazy.rivaljo2019.extra.ONLY_IF_CHANGED", false);
			// Example: with ONLY_IF_CHANGED set, lastChangeTime 500 and lastSaveTime 700, no save
			// is started; without the flag, the save always starts.
			if (!onlyIfChanged || hasChangedSinceSave())
				saveCache(filename);
		}
		else if (action.equals("com.mr.crazy.rivaljo2019.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.FILENAME");

			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;

			startLoad(filename);
		}
		else if (action.equals("com.mr.crazy.rivaljo2019.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.mr.crazy.rivaljo2019.AudioCache.action.DOWNLOAD")) {
			// The OVERWRITE extra becomes force, and AUTOPLAY becomes useRemote.
			startDownload(intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.FROM_URI"),
						  intent.getBooleanExtra("com.mr.crazy.rivaljo2019.extra.OVERWRITE", false),
						  intent.getBooleanExtra("com.mr.crazy.rivaljo2019.extra.AUTOPLAY", false),
						  intent.getParcelableExtra("com.mr.crazy.rivaljo2019.extra.AUTOPLAY_INTENT"));
		}
		else if (action.equals("com.mr.crazy.rivaljo2019.AudioCache.action.DELETE")) {
			deleteCache(intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.FROM_URI"));
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * Handles results from the updater, which FileDownloaderReceiver starts for downloads tagged
	 * with a cache other than the current one. SAVED sends any autoplay intent and broadcasts
	 * DOWNLOADED, and for a pending URL it also ends the download. CANCELLED and ERROR only end a
	 * pending download.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mr.crazy.rivaljo2019.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String url = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.KEY");

				if (url != null && url.length() > 0) {
					final String path = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.PATH");

					if (intent.getBooleanExtra("com.mr.crazy.rivaljo2019.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.mr.crazy.rivaljo2019.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								// A cancelled PendingIntent is ignored; the rest of the result is
								// still handled.
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException cex) {
							}
						}
					}

					// Only a pending URL counts activeDownloads down, so a result for a download
					// that was never counted cannot lower the count.
					if (isPending(url)) {
						pendingDownloads.remove(url);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
						broadcastDownloaded(url, path);
						--activeDownloads;
						// Clamped at zero so that an extra result cannot drive the count negative.
						// The last download to end saves any change and leaves the foreground, and
						// true removes the notification.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						broadcastDownloaded(url, path);
					}
				}
			}
			else if ("com.mr.crazy.rivaljo2019.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.KEY");

				if (url != null && url.length() > 0 && isPending(url)) {
					pendingDownloads.remove(url);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if ("com.mr.crazy.rivaljo2019.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.KEY");
				if (url != null && url.length() > 0 && isPending(url)) {
					pendingDownloads.remove(url);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
					--activeDownloads;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles results of startSave. Each result is acted on only when its name matches
	 * savingFilename. The name is then cleared, so the same file can be saved again, and any
	 * queued load starts now that the save has ended.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mr.crazy.rivaljo2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Recorded only when the reported name matches the save in flight, so results
					// from other saves leave the change state alone. The save counts from its start,
					// so a change made while it ran stays unsaved.
					lastSaveTime = saveStartTime;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mr.crazy.rivaljo2019.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					savingFilename = "";

					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
						startLoad(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			}
			else if ("com.mr.crazy.rivaljo2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";

					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
						startLoad(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			}
			else if ("com.mr.crazy.rivaljo2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";

					if (queuedLoadFilename != null && queuedLoadFilename.length() > 0) {
						startLoad(queuedLoadFilename);
						queuedLoadFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. With MERGE_AND_DELETE, the loaded map takes in the current entries,
	 * becomes current under currentFilename, and its own file is deleted, marked not found and
	 * dropped from the registry. Without that flag, a load of the current name makes its map
	 * current with merge, while a load of any other name only releases loadingFilename when the
	 * name matches.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mr.crazy.rivaljo2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.mr.crazy.rivaljo2019.extra.MERGE_AND_DELETE", false)) {
						boolean shouldBroadcast = false;

						// Merging the current file into itself is skipped, and nothing is
						// broadcast.
						if (!filename.equals(currentFilename)) {
							AudioCacheMap theCache = AudioCacheService.getCacheMap(filename);
							if (theCache != null) {
								theCache.deleteListener = deleteListener;
								theCache.statusListener = statusListener;
								// The loaded map takes in the current entries, then is registered
								// under the current name, replacing the old current map there. Its
								// own name is removed from the registry below.
								if (theCache != cacheMap && cacheMap != null)
									theCache.mergeFrom(cacheMap);
								cacheMap = theCache;
								AudioCacheService.putCacheMap(currentFilename, cacheMap);

								File cacheFile = getFileStreamPath(filename);
								final String path = cacheFile.getAbsolutePath();

								// The merged cache file is deleted; the result is ignored.
								if (cacheFile.exists())
									(new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public final void onComplete(final boolean success) {
										}
									})).execute(path);
								// Records the merged name in preferences, where isMarkedNotFound
								// reads it.
								AudioCacheService.markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null)
									cacheMaps.remove(filename);
								shouldBroadcast = true;
							}
						}
						if (shouldBroadcast) {
							// Stamped so the merged result counts as unsaved, and the next
							// saveIfChanged writes it out.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFilename)) {
						// merge is true, so entries gathered in the map used while loading are
						// kept in the loaded map.
						setCurrentCache(filename, true);

						if (filename.equals(queuedLoadFilename))
							queuedLoadFilename = "";

						// A fresh load counts as a change, so the next saveIfChanged writes the
						// merged map back.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);

						loadingFilename = "";
					}
					else if (filename.equals(loadingFilename))
						loadingFilename = "";
				}
			}
			else if ("com.mr.crazy.rivaljo2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.mr.crazy.rivaljo2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.FILENAME");
				// For a merge source, a missing file is only recorded in preferences; no error is
				// broadcast.
				if (intent.getBooleanExtra("com.mr.crazy.rivaljo2019.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.mr.crazy.rivaljo2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.FILENAME");
				// Errors from merge-and-delete loads are ignored, as are errors for names not
				// being loaded.
				if (!intent.getBooleanExtra("com.mr.crazy.rivaljo2019.extra.MERGE_AND_DELETE", false)
						&& filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Applies downloader results to the current map. A result is taken when it carries the current
	 * cache name or its URL is tracked by the current map. DOWNLOADED for another cache is also
	 * forwarded to the updater. DOWNLOADED, CANCELLED and ERROR count activeDownloads down when
	 * the result is for the current cache or its URL is pending.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.AUDIO_CACHE_FILENAME");
			// Example: with currentFilename "a" and a result tagged "b", isCurrent is false, so
			// the result is applied only if the current map tracks the URL, and DOWNLOADED is also
			// sent to the updater.
			boolean isCurrent = filename != null && filename.equals(currentFilename);

			if ("com.mr.crazy.rivaljo2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String url = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.FROM_URI");

				if (url != null && url.length() > 0 && (isCurrent || cacheMap.isTracked(url))) {
					final String path = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.TO_PATH");
					cacheMap.setState(url, CacheItem.CacheState.DOWNLOADING);
					addPending(url);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mr.crazy.rivaljo2019.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.FROM_URI", url);
					broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			if ("com.mr.crazy.rivaljo2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String url = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.FROM_URI");

				if (url != null && url.length() > 0) {
					if (isCurrent || cacheMap.isTracked(url)) {

						final String path = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.TO_PATH");
						// The flag set here is the one deleteCache clears.
						cacheMap.setFlag(url, true);
						cacheMap.setState(url, CacheItem.CacheState.DOWNLOADED);

						if (intent.getBooleanExtra("com.mr.crazy.rivaljo2019.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.mr.crazy.rivaljo2019.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException cex) {
								}
							}
						}

						// Decided before the URL leaves the pending set, since isPending would be
						// false afterwards.
						boolean doDecrement = isCurrent || isPending(url);
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(url, path);
						if (doDecrement) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Results for other caches go to the updater with the cache name, URL and path
					// set explicitly on top of all of the downloader's extras. A result missing
					// any of those three is not forwarded.
					if (!isCurrent) {

						final String path = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && url != null && !url.isEmpty() && path != null
								&& !path.isEmpty()) {
							Intent serviceIntent = new Intent("com.mr.crazy.rivaljo2019.AudioCacheUpdater.action.SET_DOWNLOADED",
															  null, // Uri
															  getApplicationContext(),
															  AudioCacheUpdater.class);

							serviceIntent.putExtras(intent.getExtras());

							// explicitly override the audio_cache filename, url, and path
							serviceIntent.putExtra("com.mr.crazy.rivaljo2019.extra.AUDIO_CACHE_FILENAME", filename);
							serviceIntent.putExtra("com.mr.crazy.rivaljo2019.extra.KEY", url);
							serviceIntent.putExtra("com.mr.crazy.rivaljo2019.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this,
																 serviceIntent);
						}
					}
				}
			}
			else if ("com.mr.crazy.rivaljo2019.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String url = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrent || cacheMap.isTracked(url))) {
					long progressBytes = intent.getLongExtra("com.mr.crazy.rivaljo2019.extra.PROGRESS_BYTES", 0),
							totalBytes = intent.getLongExtra("com.mr.crazy.rivaljo2019.extra.TOTAL_BYTES", 0);

					String path = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.TO_PATH");
					if (path == null)
						path = "";
					else {
						// Keeps only the file name, splitting on '/' and then on '\\'; a path with
						// neither separator is shown whole. Example: "/x/y/song.mp3" gives
						// "song.mp3".
						int i = path.lastIndexOf('/');
						if (i < 0)
							i = path.lastIndexOf('\\');
						if (i >= 0)
							path = path.substring(i + 1);
					}

					Notification notification = getNotificationBuilder().setContentText(path)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					// Notifying with the foreground id updates the single download notification in
					// place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.mr.crazy.rivaljo2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String url = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrent || cacheMap.isTracked(url))) {
					// CANCELLED is recorded even when the URL is not pending; only the count
					// depends on that.
					cacheMap.setState(url, CacheItem.CacheState.CANCELLED);

					if (isCurrent || isPending(url)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.mr.crazy.rivaljo2019.FileDownloader.broadcast.ERROR".equals(action)) {
				final String url = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.FROM_URI");
				if (url != null && url.length() > 0 && (isCurrent || cacheMap.isTracked(url))) {
					cacheMap.setState(url, CacheItem.CacheState.ERROR);

					final String errorMessage = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.ERROR_MESSAGE");
					// An error that has a message is reported against the URL; one without a
					// message falls back to the generic error.
					if (errorMessage != null && errorMessage.length() > 0)
						broadcastErrorFor(url, errorMessage);
					else
						broadcastError();


					if (isCurrent || isPending(url)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
