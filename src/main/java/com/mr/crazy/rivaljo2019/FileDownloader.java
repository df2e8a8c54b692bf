/*
 * Each intent runs on the worker thread in a fixed order. DOWNLOADING is sent first, then the
 * service connects and checks the status code and content type. It copies the body with a PROGRESS
 * after each chunk and finishes with DOWNLOADED. Any IOException or RuntimeException along the way
 * becomes a single ERROR carrying the exception's message. No state is kept between intents.
 */
package com.mr.crazy.rivaljo2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time. Every broadcast carries the request's
 * extras, among them FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	private void broadcast(Intent request, String name, long progressBytes, long totalBytes, String errorMessage) {
		Intent broadcastIntent = new Intent("com.mr.crazy.rivaljo2019.FileDownloader.broadcast." + name);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(request);
		// Progress extras go only on calls with a nonzero count, so DOWNLOADING, DOWNLOADED and
		// ERROR never carry PROGRESS_BYTES or TOTAL_BYTES.
		if (totalBytes != 0 || progressBytes != 0) {
			broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.PROGRESS_BYTES", progressBytes);
			broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.TOTAL_BYTES", totalBytes);
		}
		if (errorMessage != null)
			broadcastIntent.putExtra("com.mr.crazy.rivaljo2019.extra.ERROR_MESSAGE", errorMessage);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String url = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.FROM_URI");
		final String path = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.TO_PATH");
		broadcast(intent, "DOWNLOADING", 0, 0, null);
		try {
			URLConnection connection = new URL(url).openConnection();
			String accept = intent.getStringExtra("com.mr.crazy.rivaljo2019.extra.ACCEPT_HEADER");
			// The header must be set before getResponseCode, which connects and fixes the request.
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection http = (HttpURLConnection) connection;
				// A 404 becomes the message HTTP 404 followed by the reason phrase the server
				// sent.
				if (http.getResponseCode() >= 400)
					throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
			}

			String type = connection.getContentType();
			ArrayList<String> unacceptable =
					intent.getStringArrayListExtra("com.mr.crazy.rivaljo2019.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the part before the first semicolon is compared, trimmed and with case as sent:
			// text/html; charset=utf-8 matches an entry text/html.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
				throw new IOException("Unacceptable content type " + type);

			// getContentLengthLong gives -1 when the length is unknown, and that -1 is then sent
			// as TOTAL_BYTES.
			long totalBytes = connection.getContentLengthLong(), progressBytes = 0;
			// TO_PATH is opened only after the checks, so a rejected reply never creates or
			// truncates that file.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
				byte[] buffer = new byte[8192];
				// A 20000-byte body read in full 8192-byte chunks sends PROGRESS at 8192, 16384
				// and 20000; shorter reads send more broadcasts.
				for (int n; (n = in.read(buffer)) >= 0; ) {
					out.write(buffer, 0, n);
					progressBytes += n;
					broadcast(intent, "PROGRESS", progressBytes, totalBytes, null);
				}
			}
			broadcast(intent, "DOWNLOADED", 0, 0, null);
		}
		catch (IOException | RuntimeException e) {
			// String.valueOf turns a null message into the text null, so ERROR always carries
			// ERROR_MESSAGE.
			broadcast(intent, "ERROR", 0, 0, String.valueOf(e.getMessage()));
		}
	}
}
