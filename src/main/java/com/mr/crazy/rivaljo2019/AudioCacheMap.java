/*
 * Holds one cache's entries as mutable CacheItem objects and is the one place that reads and
 * writes the cache file layout. Setters create an entry on first use through obtain, getters fall
 * back to defaults for unknown urls, and only setState notifies statusListener. save and load are
 * the two halves of one binary layout. mergeFrom moves entries between maps and deletes the files
 * that lose a clash.
 */
package com.mr.crazy.rivaljo2019;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache, keyed by url. The worker services read and write it on their own
 * threads, so the entries are kept in a ConcurrentHashMap.
 */
public class AudioCacheMap {
	/**
	 * Told of every file that mergeFrom tries to delete, with success as File.delete returned it.
	 */
	public interface DeleteListener {
		void onDeleteResult(String uri, String path, boolean success);
	}

	/**
	 * One shared instance with no delete listener; any entry set on it is seen by every holder of
	 * EMPTY.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Called from setState on the calling thread, after the new state is stored; null means nobody
	 * is told.
	 */
	public PlaylistLoader.StatusListener statusListener;
	public DeleteListener deleteListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * A null url is answered with null here because ConcurrentHashMap rejects null keys; the
	 * setters go through obtain and so throw NullPointerException for a null url.
	 */
	private CacheItem find(String url) {
		return url == null ? null : items.get(url);
	}

	/**
	 * Makes the entry when the map holds none.
	 */
	private CacheItem obtain(String url) {
		// computeIfAbsent is atomic, so two threads setting different fields of a new url share
		// one item instead of one overwriting the other.
		return items.computeIfAbsent(url, key -> new CacheItem());
	}

	public boolean isTracked(String url) {
		return find(url) != null;
	}

	public boolean isCached(String url) {
		CacheItem item = find(url);
		// Tracked is not the same as cached: an entry made only by setState has flag false.
		return item != null && item.flag;
	}

	public String getPath(String url) {
		CacheItem item = find(url);
		// An untracked url gives an empty string, the same as a tracked entry that was never given
		// a path.
		return item != null ? item.path : "";
	}

	public void setPath(String url, String path) {
		obtain(url).path = path;
	}

	public void setState(String url, CacheItem.CacheState state) {
		obtain(url).state = state;
		if (statusListener != null)
			statusListener.onStatusChanged(url, state);
	}

	public void setFlag(String url, boolean flag) {
		obtain(url).flag = flag;
	}

	public void setProgress(String url, int progress) {
		obtain(url).progress = progress;
	}

	/**
	 * A tracked url returns the live entry, so writing its fields changes the map; an untracked
	 * url gets a fresh, detached item.
	 */
	public CacheItem getItem(String url) {
		CacheItem item = find(url);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * The cache's folder, in the app's cache directory, which is java.io.tmpdir on Android.
	 */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * The file that the url is downloaded to: the url's hash, then its last segment.
	 */
	public String getTempPath(String url) {
		// For an url ending in My Song!.mp3 the name becomes My_Song_.mp3, since only letters,
		// digits, underscore, dot and hyphen survive; an url ending in a slash gives an empty
		// name. The hex hash in front keeps apart two urls with the same last segment unless their
		// hashes collide.
		String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_");
		return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
	}

	/**
	 * Takes in the other map's entries. Where both hold an url with different files, the other's
	 * entry wins, and the file of the dropped entry is deleted and reported to deleteListener.
	 */
	public void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			String url = entry.getKey();
			// put returns the entry it replaced, so the clash check works on exactly what was just
			// overwritten.
			CacheItem dropped = items.put(url, entry.getValue());
			// No file is touched when the dropped entry had no path or had the winning path. For
			// example, this map holding u at /a and the other holding u at /b deletes /a, while
			// both holding /a deletes nothing.
			if (dropped != null && dropped.path != null && dropped.path.length() > 0
					&& !dropped.path.equals(entry.getValue().path)) {
				File file = new File(dropped.path);
				// A missing file is skipped without a report, so the listener hears only of real
				// delete attempts.
				if (file.exists()) {
					boolean success = file.delete();
					if (deleteListener != null)
						deleteListener.onDeleteResult(url, dropped.path, success);
				}
			}
		}
	}

	/**
	 * Writes the entries to the app's file of that name.
	 */
	void save(Context context, String filename) throws IOException {
		// Copying the entries first fixes the count written ahead of them, so it matches the
		// records that follow even if other threads change the map during the write.
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
		// MODE_PRIVATE replaces any earlier contents of the file rather than appending to them.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			out.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> entry : entries) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				// A null path is written as an empty string, so it reads back as "" rather than
				// null.
				out.writeUTF(item.path != null ? item.path : "");
				out.writeBoolean(item.flag);
				// States are stored by enum name, so renaming or removing a CacheState constant
				// makes older files fail in load.
				out.writeUTF(item.state.name());
				out.writeInt(item.progress);
			}
		}
	}

	/**
	 * Reads the entries of the app's file of that name into this map. A broken file, an unknown
	 * state name among them, throws an IOException.
	 */
	void load(Context context, String filename) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			// The count at the head drives the loop; zero or a negative count reads no entries,
			// and a file that ends early throws EOFException.
			for (int i = in.readInt(); i > 0; i--) {
				String url = in.readUTF();
				CacheItem item = new CacheItem();
				item.path = in.readUTF();
				item.flag = in.readBoolean();
				try {
					item.state = CacheItem.CacheState.valueOf(in.readUTF());
				}
				catch (IllegalArgumentException e) {
					// Wrapping keeps IOException the only checked failure, which is all that
					// AudioCacheLoader and AudioCacheUpdater catch.
					throw new IOException(e);
				}
				item.progress = in.readInt();
				// Entries are added over what the map already holds, and a repeated url keeps the
				// last record read.
				items.put(url, item);
			}
		}
	}
}
