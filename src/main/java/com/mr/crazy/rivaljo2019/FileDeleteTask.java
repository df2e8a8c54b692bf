/*
 * Takes only the first path and returns File.delete's result, so no path, a missing file or a
 * folder that still holds files gives false.
 */
package com.mr.crazy.rivaljo2019;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path it is executed with, off the main thread, then reports the result
 * to its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return paths.length > 0 && new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// A null callback drops the result.
		if (callback != null)
			callback.onComplete(success);
	}
}
