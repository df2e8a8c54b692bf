/*
 * The fields are public and unsynchronized. A new item starts with an empty path, flag false,
 * state READY and progress 0, and empty() hands out a new item on each call.
 */
package com.mr.crazy.rivaljo2019;

/**
 * One entry of the audio cache: the path of its file, its flag (the file is in the cache), its
 * state and its download progress.
 */
public class CacheItem {
	public enum CacheState {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	public String path = "";
	public boolean flag;
	public CacheState state = CacheState.READY;
	public int progress;

	/**
	 * The item returned for an url that the cache doesn't hold.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
