package com.androidnetworking.interfaces;

/**
 * Stand-in for Fast Android Networking's DownloadProgressListener (com.amitshekhar.android:
 * android-networking, not served by any registry). Called on the main thread; totalBytes is -1
 * when the server does not say.
 */
public interface DownloadProgressListener {

	void onProgress(long bytesDownloaded, long totalBytes);
}
