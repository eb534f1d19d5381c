/*
 * Shows the activity's interstitial ad once it has been received, unless a different ad arrived or
 * the activity is finishing.
 */
package aspiration.studio.light.camera;

import com.google.ads.Ad;
import com.google.ads.AdListener;

final class AdLoadedListener implements AdListener {
	final MainPageActivity activity;

	AdLoadedListener(MainPageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceiveAd(Ad ad) {
		if (ad == activity.interstitialAd && !activity.isFinishing())
			activity.interstitialAd.show();
	}
}
