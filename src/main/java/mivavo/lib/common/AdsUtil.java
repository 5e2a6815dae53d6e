package mivavo.lib.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mivavo.library.R;

public class AdsUtil {

	/** Adds a banner to the container, when there is one. */
	public static void addAdMod(Activity activity, ViewGroup container) {
		if (container == null)
			return;
		AdView adView = new AdView(activity);
		adView.setAdUnitId(activity.getString(R.string.admod_id_banner));
		container.addView(adView);
		AdRequest adRequest = new AdRequest.Builder()
				.tagForChildDirectedTreatment(false)
				.addNetworkExtrasBundle(AdMobAdapter.class, new Bundle())
				.build();
		adView.loadAd(adRequest);
	}
}
