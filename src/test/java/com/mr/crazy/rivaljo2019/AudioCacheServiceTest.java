/*
 * Robolectric tests that drive AudioCacheService through the object its binder hands out and
 * through start intents. They then check its map, its broadcasts and the files it writes. A local
 * HttpServer supplies the downloads, and fetches counts how often it is hit. Each test acts, lets
 * the host run what was started, then asserts on state and on the latest broadcast of a given
 * action.
 */
package com.mr.crazy.rivaljo2019;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Every extra name is this prefix plus a short name, matching the names the services read.
	 */
	private static final String EXTRA = "com.mr.crazy.rivaljo2019.extra.";
	private static final byte[] AUDIO = "not really audio".getBytes();

	private ServiceHost host;
	private AudioCacheService service;
	private HttpServer server;
	/**
	 * Counts every request the server answers, to prove that a cached url is not fetched again.
	 */
	private final AtomicInteger fetches = new AtomicInteger();

	@Before
	public void setUp() {
		host = new ServiceHost();
		// The bound client's view of the service, as onBind hands it on.
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) host.cache.get().onBind(new Intent());
		service = binder.getService();
	}

	@After
	public void tearDown() {
		// stop(0) closes the server without waiting; only tests that called serve have one.
		host.close();
		if (server != null)
			server.stop(0);
	}

	/**
	 * Serves /song.mp3 as audio, /page as text/html, and anything else as 404, on 127.0.0.1.
	 */
	private String serve() throws Exception {
		// Port 0 lets the system choose a free port, which is read back from getAddress for the
		// base url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			fetches.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.equals("/page") ? "<html></html>".getBytes() : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Any other path gets 404 but still an audio/mpeg body, so /missing fails on its
			// status and not on its type.
			exchange.sendResponseHeaders(path.equals("/song.mp3") || path.equals("/page") ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Builds an AudioCache action intent with one string extra; callers chain more extras onto the
	 * result.
	 */
	private Intent action(String name, String extra, String value) {
		return new Intent("com.mr.crazy.rivaljo2019.AudioCache.action." + name).putExtra(EXTRA + extra, value);
	}

	private String cachedFile(String url) throws Exception {
		File file = File.createTempFile("cached", ".mp3");
		// The path is set on the map directly because the bound-client interface has no path
		// setter; the flag goes through the service.
		service.cacheMap.setPath(url, file.getPath());
		service.setFlag(url, true);
		return file.getPath();
	}

	@Test
	public void boundClientAsksAndSetsEntries() throws Exception {
		// These calls go through the bound interface and none of them sets a path, so getFilePath
		// gives an empty string below.
		service.setState("u", CacheItem.CacheState.QUEUED);
		service.setFlag("u", true);
		service.setProgress("u", 42);
		host.runStarted();

		assertTrue(service.isTracked("u"));
		assertTrue(service.isCached("u"));
		assertEquals("", service.getFilePath("u"));
		assertEquals(42, service.getItem("u").progress);
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem("u").state);
		assertFalse(service.isTracked("other"));
		assertFalse(service.isCached("other"));
		// setState also announces the change as STATUS_CHANGE, with the url in FILE and the
		// state's name in STATUS.
		Intent change = host.last("STATUS_CHANGE");
		assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
		assertEquals("u", change.getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void downloadFetchesIntoCacheAndSavesWhenTheLastEnds() throws Exception {
		String base = serve(), url = base + "/song.mp3";
		// Making c1 current first is what lets the finished download be saved to c1 and read back
		// below.
		service.setCurrentCache("c1", false);
		host.runStarted();
		// The test expects this intent's play action to be the first broadcast the app sends,
		// given AUTOPLAY.
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		host.start(host.cache, action("DOWNLOAD", "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true)
				.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

		assertTrue(host.actions().containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED")));
		String path = service.getFilePath(url);
		// The file lands under the directory that getTempPath builds on.
		assertTrue(path.startsWith(service.cacheMap.getDirectory()));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
		assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		// Reading c1 through a fresh map checks what reached disk, not the live map.
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.load(host.app, "c1");
		assertEquals(path, saved.getPath(url));

		// Already cached with its file present: no second fetch.
		host.start(host.cache, action("DOWNLOAD", "FROM_URI", url));
		// fetches still at 1 shows that the second DOWNLOAD made no request.
		assertEquals(1, fetches.get());
		assertEquals(url, host.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(shadowOf(host.cache.get()).isForegroundStopped());

		// text/html and an HTTP error end in ERROR.
		host.start(host.cache, action("DOWNLOAD", "FROM_URI", base + "/page"));
		// The text/html reply and the 404 both leave the entry in ERROR and not cached; the 404's
		// message carries the code from FileDownloader's HTTP line.
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(base + "/page").state);
		assertFalse(service.isCached(base + "/page"));
		host.start(host.cache, action("DOWNLOAD", "FROM_URI", base + "/missing"));
		assertTrue(host.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertEquals(CacheItem.CacheState.ERROR, service.getItem(base + "/missing").state);
	}

	@Test
	public void deleteRemovesCachedFileAndResetsEntry() throws Exception {
		String path = cachedFile("u");
		host.start(host.cache, action("DELETE", "FROM_URI", "u"));

		assertFalse(new File(path).exists());
		assertFalse(service.isCached("u"));
		assertEquals(CacheItem.CacheState.READY, service.getItem("u").state);
		assertEquals(path, host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void deleteFailureSendsErrorAndUntrackedUrlChangesNothing() throws Exception {
		// A folder that holds a file can't be deleted.
		File folder = Files.createTempDirectory("undeletable").toFile();
		new File(folder, "inside").createNewFile();
		service.cacheMap.setPath("u", folder.getPath());
		service.setFlag("u", true);
		host.start(host.cache, action("DELETE", "FROM_URI", "u"));

		// The failed delete leaves the flag set and reports the path in the formatted
		// unable_to_delete_file text.
		assertTrue(service.isCached("u"));
		assertEquals(host.app.getString(R.string.unable_to_delete_file, folder.getPath()),
					 host.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));

		// After the clear, a DELETE for an url with no entry must send nothing and must not create
		// an entry.
		host.broadcasts.clear();
		host.start(host.cache, action("DELETE", "FROM_URI", "untracked"));
		assertTrue(host.broadcasts.isEmpty());
		assertFalse(service.isTracked("untracked"));
	}

	@Test
	public void mergeWithClashDeletesDroppedFile() throws Exception {
		// Both maps hold u with different files. The current map's file survives, and the other
		// map's file is deleted and reported as DELETED, with its path in TO_PATH.
		String kept = cachedFile("u");
		AudioCacheMap other = new AudioCacheMap(null);
		String dropped = File.createTempFile("dropped", ".mp3").getPath();
		other.setPath("u", dropped);
		other.setFlag("u", true);
		AudioCacheService.putCacheMap("merge", other);

		// Passing true merges the map registered under merge just above.
		service.setCurrentCache("merge", true);
		host.runStarted();

		assertFalse(new File(dropped).exists());
		assertTrue(new File(kept).exists());
		assertEquals(kept, service.getFilePath("u"));
		assertEquals(dropped, host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void saveCacheWritesFileUnlessUnchanged() throws Exception {
		// A change before the first save makes the ONLY_IF_CHANGED save write c3.
		service.setState("u", CacheItem.CacheState.READY);
		host.start(host.cache, action("SAVE_CACHE", "FILENAME", "c3").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertEquals("c3", host.last("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(host.app.getFileStreamPath("c3").delete());

		// Nothing has changed since then, so this save is skipped and the deleted file stays gone.
		host.start(host.cache, action("SAVE_CACHE", "FILENAME", "c3").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertFalse(host.app.getFileStreamPath("c3").exists());

		// A change made while a save is under way stays unsaved.
		host.cache.withIntent(action("SAVE_CACHE", "FILENAME", "c3")).startCommand(0, 1);
		// The save was taken by startCommand before the change to v below. After it runs, a later
		// ONLY_IF_CHANGED save must still write, so the change counts as unsaved.
		Thread.sleep(2);
		service.setState("v", CacheItem.CacheState.QUEUED);
		host.runStarted();
		assertTrue(host.app.getFileStreamPath("c3").delete());
		host.start(host.cache, action("SAVE_CACHE", "FILENAME", "c3").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		assertTrue(host.app.getFileStreamPath("c3").exists());
	}

	@Test
	public void setCurrentCacheLoadsSavedFile() throws Exception {
		// c4 is written with AudioCacheMap.save, the same layout that the loader reads.
		AudioCacheMap file = new AudioCacheMap(null);
		file.setPath("u", "/music/u.mp3");
		file.setFlag("u", true);
		file.save(host.app, "c4");

		service.setCurrentCache("c4", false);
		host.runStarted();
		assertTrue(service.isCached("u"));
		assertEquals("/music/u.mp3", service.getFilePath("u"));
		assertEquals("c4", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));

		// For a file that doesn't exist, the last broadcast the test sees is ERROR.
		host.start(host.cache, action("LOAD_CACHE", "FILENAME", "missing"));
		assertEquals("ERROR", host.actions().get(host.actions().size() - 1));
	}

	@Test
	public void mergeAndDeleteTakesInAnotherFile() throws Exception {
		// c5 is current and holds mine before the other file is merged in.
		service.setCurrentCache("c5", false);
		host.runStarted();
		service.setFlag("mine", true);
		AudioCacheMap file = new AudioCacheMap(null);
		file.setFlag("theirs", true);
		file.save(host.app, "other5");

		// The loader is started directly with MERGE_AND_DELETE. The asserts below expect both
		// entries in the current map, other5's file gone and marked not found, and no map left
		// registered under its name.
		host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other5")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));
		host.runStarted();

		assertTrue(service.isCached("mine"));
		assertTrue(service.isCached("theirs"));
		assertFalse(host.app.getFileStreamPath("other5").exists());
		assertTrue(AudioCacheService.isMarkedNotFound(host.app, "other5"));
		assertNull(AudioCacheService.getCacheMap("other5"));
		assertEquals("other5", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		String url = serve() + "/song.mp3";
		service.setCurrentCache("c6a", false);
		host.runStarted();
		// The download is queued while c6a is current, and c6b becomes current before the download
		// runs.
		host.cache.withIntent(action("DOWNLOAD", "FROM_URI", url)).startCommand(0, 1);
		service.setCurrentCache("c6b", false);
		host.runStarted();

		assertEquals(url, host.last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		// The url is absent from the now-current c6b map but cached in c6a's saved file, with the
		// downloaded bytes at its path.
		assertFalse(service.isTracked(url));
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.load(host.app, "c6a");
		assertTrue(saved.isCached(url));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(saved.getPath(url)).toPath()));
	}
}
