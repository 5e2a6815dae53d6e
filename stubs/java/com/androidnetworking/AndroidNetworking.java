package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

/**
 * Stand-in for Fast Android Networking's AndroidNetworking (com.amitshekhar.android:
 * android-networking, not served by any registry): only file downloads, which need no
 * initialise call.
 */
public class AndroidNetworking {

	public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
		return new ANRequest.DownloadBuilder(url, dirPath, fileName);
	}
}
