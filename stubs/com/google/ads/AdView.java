// Stand-in for the ad service's library, which is not rebuilt: a banner view that fetches nothing.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void loadAd(AdRequest request) {
        // Only logs; the real view fetches and shows a banner.
        Log.i("AdView", "banner ad requested; the stand-in fetches nothing");
    }
}
