package com.google.ads.mediation.admob;

/**
 * Stand-in for Google Mobile Ads' AdMobAdapter (play-services-ads, not served by any registry).
 * Only its class is used, as the key of an ad request's extras.
 */
public class AdMobAdapter {
}
