/*
 * Static helpers that show Google Mobile Ads for a calling activity. adView() sets up the banner
 * already present in that activity's layout: it shows the banner when an ad loads, hides it when
 * loading fails, and for premium users, as reported by Billing.isPremium, destroys it instead of
 * requesting an ad. interstitialShow() creates a fresh interstitial on every call and shows it
 * only once it reports loaded.
 */
package fr.pb.freewifispot;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdMob extends Activity {

	/**
	 * The ad unit id given to every interstitial that interstitialShow creates.
	 */
	protected static final String ID_BANNER = "YOUR_AD_UNIT_ID";

	public static void adView(final Activity mContext) {
		// The calling activity's layout must contain R.id.adView, since the listener is attached
		// to it before any other check.
		final AdView adView = (AdView) mContext.findViewById(R.id.adView);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				adView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int error) {
				adView.setVisibility(View.GONE);
			}
		});

		// Premium users never get an ad request; the banner is destroyed instead.
		if (Billing.isPremium(mContext)) {
			Log.d("Ads", "Premium ! pas de pub");
			if (adView != null) {
				adView.destroy();
			}
		} else {
			// The request carries the app name plus a fixed list of wifi-related keywords for ad
			// targeting.
			AdRequest adRequest = new AdRequest.Builder()
					.addKeyword(mContext.getString(R.string.app_name))
					.addKeyword("hotspot")
					.addKeyword("free wifi")
					.addKeyword("orange")
					.addKeyword("sfr")
					.addKeyword("vodafone")
					.addKeyword("bouygues")
					.addKeyword("free")
					.addKeyword("wi-fi")
					.addKeyword("open")
					.addKeyword("hotspots")
					.addKeyword("wifi manager")
					.addKeyword("SSID")
					.addKeyword("fon")
					.addKeyword("network")
					.addKeyword("wifi")
					.addKeyword("android")
					.build();
			adView.loadAd(adRequest);
			mContext.getCacheDir().deleteOnExit();
		}
	}

	/**
	 * key is added as a second keyword alongside the app name.
	 */
	public static void interstitialShow(final Activity mContext, String key) {
		final InterstitialAd interstitial = new InterstitialAd(mContext);
		interstitial.setAdUnitId(ID_BANNER);

		AdRequest adRequest = new AdRequest.Builder()
				.addKeyword(mContext.getString(R.string.app_name)).addKeyword(key).build();
		interstitial.loadAd(adRequest);
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// The ad is shown only when it reports loaded; a failed load is logged with its
				// error code and nothing is shown.
				if(interstitial.isLoaded()) {
					interstitial.show();
				}
			}

			// Called when an ad request failed.
			@Override
			public void onAdFailedToLoad(int error) {
				Log.d("Ads", "Erreur " + error);
			}
		});
	}
}
