// Stand-in for the ad service's library, which is not rebuilt: an interstitial that shows nothing.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class InterstitialAd implements Ad {
    private final Activity activity;
    private AdListener listener;

    public InterstitialAd(Activity activity, String adUnitId) {
        // The adUnitId is ignored.
        this.activity = activity;
    }

    /** Like the real service, the ad arrives later: the listener hears of it on the main thread. */
    public void loadAd(AdRequest request) {
        // Always reports success without fetching, and never failure.
        new Handler(activity.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onReceiveAd(InterstitialAd.this);
                }
            }
        });
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Shows the loaded ad. */
    public void show() {
        // Only logs; the real ad opens full-screen.
        Log.i("InterstitialAd", "the interstitial ad would show now");
    }
}
