package com.androidnetworking.common;

/**
 * Stand-in for Fast Android Networking's Priority (com.amitshekhar.android:android-networking,
 * not served by any registry). Downloads here are not queued, so it changes nothing.
 */
public enum Priority {
	LOW, MEDIUM, HIGH, IMMEDIATE
}
