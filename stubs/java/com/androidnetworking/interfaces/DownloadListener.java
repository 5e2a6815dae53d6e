package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/**
 * Stand-in for Fast Android Networking's DownloadListener (com.amitshekhar.android:
 * android-networking, not served by any registry). Called on the main thread.
 */
public interface DownloadListener {

	void onDownloadComplete();

	void onError(ANError anError);
}
