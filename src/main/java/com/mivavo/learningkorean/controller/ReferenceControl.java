package com.mivavo.learningkorean.controller;

import android.content.Context;
import android.content.SharedPreferences;

public class ReferenceControl {

	private static final String MY_REF = "MY_REF";

	public static int getIntValue(Context context, String flag) {
		SharedPreferences prefs = context.getSharedPreferences(MY_REF, Context.MODE_PRIVATE);
		// A flag never written reads as 0.
		return prefs.getInt(flag, 0);
	}

	public static void putIntValue(Context context, String flag, int val) {
		SharedPreferences prefs = context.getSharedPreferences(MY_REF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(flag, val);
		// commit writes before returning, blocking the caller until the write is done.
		editor.commit();
	}

}
