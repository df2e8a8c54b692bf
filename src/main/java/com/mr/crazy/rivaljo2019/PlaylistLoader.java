/*
 * StatusListener is the callback that AudioCacheMap.setState calls, on the setting thread, with
 * the url and the state just stored.
 */
package com.mr.crazy.rivaljo2019;

/**
 * Access to the entries of the audio cache, keyed by url. AudioCacheService implements it for
 * bound clients.
 */
public interface PlaylistLoader {
	void setProgress(String filename, int progress);

	void setState(String filename, CacheItem.CacheState status);

	void setFlag(String filename, boolean flagged);

	boolean isTracked(String url);

	boolean isCached(String url);

	String getFilePath(String filename);

	CacheItem getItem(String url);

	interface StatusListener {
		void onStatusChanged(String url, CacheItem.CacheState state);
	}
}
