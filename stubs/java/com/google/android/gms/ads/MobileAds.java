package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' MobileAds (play-services-ads, not served by any registry).
 * There is no ad service: initialising does nothing.
 */
public class MobileAds {

	public static void initialize(Context context, String applicationCode) {
	}
}
