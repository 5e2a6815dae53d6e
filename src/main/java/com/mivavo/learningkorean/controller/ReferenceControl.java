/*
 * Reads and writes the app's integer settings in the private SharedPreferences file MY_REF. A key
 * that was never written reads as 0, so the getters treat 0 as unset: the reminder interval falls
 * back to 2, and the speaker flag is stored as 1 or 0.
 */
package com.mivavo.learningkorean.controller;

import android.content.Context;
import android.content.SharedPreferences;

public class ReferenceControl {

	private static final String MY_REF = "MY_REF";

	public static int getIntValue(Context context, String flag) {
		SharedPreferences prefs = context.getSharedPreferences(MY_REF, Context.MODE_PRIVATE);
		return prefs.getInt(flag, 0);
	}

	public static void putIntValue(Context context, String flag, int val) {
		SharedPreferences prefs = context.getSharedPreferences(MY_REF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(flag, val);
		// commit writes to disk before returning, so a read right after sees the new value; it
		// blocks the calling thread while doing so.
		editor.commit();
	}

	private static final String INTERVAL_HAFT_HOUR_REMINDER = "INTERVAL_HAFT_HOUR_REMINDER";
	private static final String SOUND_REMIND = "SOUND_REMIND";
	private static final String SPEAKER_ERROR = "SPEAKER_ERROR";

	/** The reminder interval in half hours, from 1; never stored it is 2 (one hour). */
	public static int getIntervalHaftHourReminder(Context context) {
		int interval = getIntValue(context, INTERVAL_HAFT_HOUR_REMINDER);
		// A stored 0 cannot be told apart from never storing a value, so it also reads back as 2.
		return interval == 0 ? 2 : interval;
	}

	public static void setIntervalHaftHourReminder(Context context, int interval) {
		putIntValue(context, INTERVAL_HAFT_HOUR_REMINDER, interval);
	}

	/** The index of the reminder sound in the sound_remind array; never stored it is 0. */
	public static int getSoundRemind(Context context) {
		return getIntValue(context, SOUND_REMIND);
	}

	public static void setSoundRemind(Context context, int sound) {
		putIntValue(context, SOUND_REMIND, sound);
	}

	public static boolean isSpeakerError(Context context) {
		return getIntValue(context, SPEAKER_ERROR) == 1;
	}

	public static void setSpeakerError(Context context, boolean error) {
		putIntValue(context, SPEAKER_ERROR, error ? 1 : 0);
	}

}
