package com.androidnetworking.error;

/**
 * Stand-in for Fast Android Networking's ANError (com.amitshekhar.android:android-networking,
 * not served by any registry): why a download failed.
 */
public class ANError extends Exception {

	public ANError(String message) {
		super(message);
	}

	public ANError(Throwable cause) {
		super(cause);
	}
}
