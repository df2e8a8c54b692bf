/*
 * Runs on the IntentService worker thread, one intent at a time. It checks the name, reads the
 * file through AudioCacheMap.load into a fresh map, and hands that map to
 * AudioCacheService.putCacheMap. Every handled intent ends with exactly one local broadcast. A
 * failed read registers nothing, so the service keeps whatever map it already had under that name.
 */
package com.mr.crazy.rivaljo2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new AudioCacheMap and registers it with AudioCacheService
 * under that name. Sends LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and the request's
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String filename = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.FILENAME");
		String result;
		// The cheap checks come first, so a name marked as not found, or one with no regular file
		// behind it, is answered without opening anything.
		if (filename == null || AudioCacheService.isMarkedNotFound(this, filename)
				|| !getFileStreamPath(filename).isFile())
			result = "FILE_NOT_FOUND";
		else {
			try {
				AudioCacheMap map = new AudioCacheMap(null);
				map.load(this, filename);
				AudioCacheService.putCacheMap(filename, map);
				result = "LOADED";
			}
			catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}

		// The action ends in the result word, so a receiver filters on the LOADED, FILE_NOT_FOUND
		// or ERROR suffix; FILENAME is null here when the request lacked it.
		Intent broadcastIntent = new Intent("com.mr.crazy.rivaljo2019.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.FILENAME", filename);
		broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.MERGE_AND_DELETE",
								 intent.getBooleanExtra("com.mr.crazy.rivaljo2019.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
