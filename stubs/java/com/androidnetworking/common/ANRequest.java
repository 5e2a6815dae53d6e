/*
 * Downloads url to dirPath/fileName on a new thread for each startDownload call, posting progress,
 * completion or the error to the main looper; a copy that fails part way deletes its partial file.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for Fast Android Networking's ANRequest and its DownloadBuilder
 * (com.amitshekhar.android:android-networking, not served by any registry): downloads the URL to
 * dirPath/fileName on a background thread and calls back on the main thread.
 */
public class ANRequest {

	public static class DownloadBuilder {
		private final String url, dirPath, fileName;

		public DownloadBuilder(String url, String dirPath, String fileName) {
			this.url = url;
			this.dirPath = dirPath;
			this.fileName = fileName;
		}

		/**
		 * The tag is dropped in this stub, unlike the library, where it names the request so it
		 * can be cancelled by tag.
		 */
		public DownloadBuilder setTag(Object tag) {
			return this;
		}

		/**
		 * Ignored in this stub; the library uses the priority to order queued requests.
		 */
		public DownloadBuilder setPriority(Priority priority) {
			return this;
		}

		public ANRequest build() {
			return new ANRequest(url, dirPath, fileName);
		}
	}

	private final String url, dirPath, fileName;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private DownloadProgressListener progressListener;

	private ANRequest(String url, String dirPath, String fileName) {
		this.url = url;
		this.dirPath = dirPath;
		this.fileName = fileName;
	}

	public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
		progressListener = listener;
		return this;
	}

	public void startDownload(final DownloadListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					download(new File(dirPath, fileName));
				} catch (final Exception e) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(e instanceof ANError ? (ANError) e : new ANError(e));
						}
					});
					return;
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onDownloadComplete();
					}
				});
			}
		}, "download " + fileName).start();
	}

	private void download(File file) throws IOException, ANError {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				throw new ANError("HTTP " + code + " for " + url);
			}
			final long total = connection.getContentLength();
			new File(dirPath).mkdirs();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			boolean complete = false;
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					final long bytesDownloaded = done;
					final DownloadProgressListener progress = progressListener;
					if (progress != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								progress.onProgress(bytesDownloaded, total);
							}
						});
					}
				}
				complete = true;
			} finally {
				out.close();
				in.close();
				// a partial file is not left behind
				if (!complete) {
					file.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
