/*
 * Lets a finished download be written into a cache file that other code no longer holds as
 * current. The registered map is preferred, so an in-memory copy and the file agree. Otherwise a
 * fresh map is filled from the file, or left empty when there is no file, and the whole map is
 * saved back. The one broadcast echoes every request extra.
 */
package com.mr.crazy.rivaljo2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: action SET_DOWNLOADED
 * marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the
 * one read from the file) and saves that file. Sends SAVED, or ERROR, with the request's extras.
 * It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startInForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action, or a null intent, is dropped without a broadcast.
		if (intent == null
				|| !"com.mr.crazy.rivaljo2019.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;

		final String filename = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.AUDIO_CACHE_FILENAME");
		final String url = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.KEY");
		final String path = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.PATH");
		String result = "ERROR";
		// A missing or empty file name or key ends in ERROR; PATH is not checked, and a null PATH
		// is saved as an empty string.
		if (filename != null && filename.length() > 0 && url != null && url.length() > 0) {
			try {
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					map = new AudioCacheMap(null);
					if (getFileStreamPath(filename).isFile())
						map.load(this, filename);
				}
				map.setPath(url, path);
				map.setFlag(url, true);
				// setState comes last, so a status listener on a registered map sees the path and
				// flag already set.
				map.setState(url, CacheItem.CacheState.DOWNLOADED);
				map.save(this, filename);
				result = "SAVED";
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent broadcastIntent = new Intent("com.mr.crazy.rivaljo2019.AudioCacheUpdater.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies every extra, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME back
		// to match the reply to its request.
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		stopForeground(true);
	}
}
