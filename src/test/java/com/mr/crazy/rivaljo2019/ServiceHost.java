/*
 * Owns one AudioCacheService and one Audio334934_PlaylistManager built on the Robolectric
 * application, plus a receiver that appends each matching local broadcast to broadcasts in arrival
 * order. start makes each call synchronous. It drains the service's worker looper and the main
 * looper, then runs every service started along the way, so all resulting broadcasts are recorded
 * by the time it returns. actions and last read that list, and close must be called to detach the
 * receiver and both services.
 */
package com.mr.crazy.rivaljo2019;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part under Robolectric: creates both services, hands them intents, runs each
 * service that they start in turn (Robolectric only records those starts) and records every local
 * broadcast that comes back.
 */
final class ServiceHost {
	/**
	 * Action suffixes of the cache broadcasts to record; a broadcast whose action is in neither
	 * this list nor the playlist list is never recorded.
	 */
	private static final String[] ACTIONS = {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
			"STATUS_CHANGE", "DELETED", "SAVED", "LOADED", "CANCELLED"};

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * create runs onCreate only once, so both services keep their state across every start on the
	 * same host.
	 */
	final ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
	final ServiceController<Audio334934_PlaylistManager> playlists =
			Robolectric.buildService(Audio334934_PlaylistManager.class).create();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	/**
	 * Incremented on each start, so every onStartCommand on the two long-lived services gets a new
	 * start id.
	 */
	private int startId;

	ServiceHost() {
		// FileDeleteTask runs at once; its result still comes back through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter();
		// A filter matches only intents whose categories it also lists, so adding the default
		// category lets broadcasts that carry it still be recorded.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : ACTIONS)
			filter.addAction("com.mr.crazy.rivaljo2019.AudioCache.broadcast." + action);
		for (String action : new String[]{"ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
				"PLAYLIST_EXPANDED"})
			filter.addAction(Audio334934_PlaylistManager.getActionPrefix() + "broadcast." + action);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	/**
	 * Hands the intent to the service's onStartCommand, then runs what follows from it.
	 */
	void start(ServiceController<?> service, Intent intent) throws Exception {
		service.withIntent(intent).startCommand(0, ++startId);
		idle(service.get());
		runStarted();
	}

	/**
	 * Runs each service that was started, in turn, until none is left.
	 */
	void runStarted() throws Exception {
		// The main looper is drained first, so starts posted to it are queued before the queue is
		// read.
		idle(null);
		// Services started by a service that this loop runs join the same queue, so the loop
		// continues until no start is left.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			Class<? extends Service> type =
					Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// Each queued start gets a new instance, built with its intent, created and started
			// once with start id 1.
			idle(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
		}
	}

	/**
	 * Waits for an IntentService's worker thread, then delivers what was posted to the main thread.
	 */
	private static void idle(Service service) throws Exception {
		if (service instanceof IntentService) {
			// The IntentService's worker looper is a private field, so reflection reads it. Idling
			// it runs the queued onHandleIntent calls, and then the main looper delivers what
			// those calls posted.
			Field looper = IntentService.class.getDeclaredField("mServiceLooper");
			looper.setAccessible(true);
			shadowOf((Looper) looper.get(service)).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<String> actions() {
		List<String> names = new ArrayList<>();
		for (Intent intent : broadcasts)
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		return names;
	}

	Intent last(String action) {
		// Searches from the newest broadcast backwards. The leading dot makes "ERROR" match only a
		// whole final segment, not a name such as "X_ERROR". It returns null when nothing matches.
		for (int i = broadcasts.size() - 1; i >= 0; i--)
			if (broadcasts.get(i).getAction().endsWith("." + action))
				return broadcasts.get(i);
		return null;
	}

	/**
	 * ACTION_EXPAND with the bundled track arrays, saving to fName afterwards.
	 */
	static Intent expandIntent(String fName) {
		return new Intent(Audio334934_PlaylistManager.ACTION_EXPAND)
				.putExtra(Audio334934_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(Audio334934_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(Audio334934_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(Audio334934_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(Audio334934_PlaylistManager.EXTRA_FILENAME, fName)
				.putExtra(Audio334934_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	/**
	 * Stops both services, so that their receivers leave the shared LocalBroadcastManager.
	 */
	void close() {
		// Destroying both services before the recorder is removed lets any broadcasts sent during
		// their teardown still be recorded.
		cache.destroy();
		playlists.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
	}
}
