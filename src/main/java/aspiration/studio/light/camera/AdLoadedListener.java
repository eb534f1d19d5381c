package aspiration.studio.light.camera;

import com.google.ads.a_2;
import com.google.ads.c_2;

final class AdLoadedListener implements c_2 {
	final MainPageActivity activity;

	AdLoadedListener(MainPageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void a(a_2 ad) {
		// Act only on the activity's own interstitial, and not while the activity is finishing.
		if (ad == activity.interstitialAd && !activity.isFinishing())
			activity.interstitialAd.a();
	}
}
