package mivavo.lib.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mivavo.library.R;

import mivavo.lib.common.AdsUtil;
import mivavo.lib.common.UtilFunction;

/**
 * A screen with ads: a banner in the layout's R.id.lnAdmob and an interstitial shown when the
 * screen finishes, both only when online.
 */
public class BaseActivity extends AppCompatActivity {

	private InterstitialAd interstitial;

	protected void initAds(boolean banner, boolean interstitialAd) {
		if (!UtilFunction.isOnline(this))
			return;
		if (banner)
			AdsUtil.addAdMod(this, (ViewGroup) findViewById(R.id.lnAdmob));
		if (interstitialAd) {
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(getString(R.string.admod_id_full));
			AdRequest adRequest = new AdRequest.Builder()
					.tagForChildDirectedTreatment(false)
					.addNetworkExtrasBundle(AdMobAdapter.class, new Bundle())
					.build();
			interstitial.loadAd(adRequest);
		}
	}

	@Override
	public void finish() {
		// Shown only once it has loaded.
		if (interstitial != null && interstitial.isLoaded())
			interstitial.show();
		super.finish();
	}
}
