// Stand-in for the old AdMob SDK's banner AdView (com.google.ads, not served): an ad service, so
// it is an empty layout that never receives an ad.
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
    }

    public void loadAd(AdRequest request) {
        // No ad.
    }

    public void destroy() {
        removeAllViews();
    }
}
