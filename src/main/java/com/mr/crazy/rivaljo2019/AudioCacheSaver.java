/*
 * Each intent looks up the in-memory map by name, calls AudioCacheMap.save and reports once.
 * Nothing is read from disk here, so a name with no registered map ends in ERROR without writing a
 * file. Foreground mode begins in onCreate, before the first intent is handled, and
 * stopForeground(true) after each broadcast removes the notification.
 */
package com.mr.crazy.rivaljo2019;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registers under FILENAME to the app's file of that name,
 * then sends SAVED, or ERROR, with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * A service started with startForegroundService calls this soon after it starts.
	 */
	static void startInForeground(Service service) {
		// The notification uses channel audio_cache and the system download icon;
		// AudioCacheUpdater calls this too and so shows the same notification id.
		service.startForeground(R.id.audio_download_notification,
								new NotificationCompat.Builder(service, "audio_cache")
										.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startInForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String filename = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// The result starts as ERROR, and only a completed save changes it.
		String result = "ERROR";
		if (map != null) {
			try {
				map.save(this, filename);
				result = "SAVED";
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent broadcastIntent = new Intent("com.mr.crazy.rivaljo2019.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
		stopForeground(true);
	}
}
