/*
 * Contract that InterstitialManager implements: loading with a campaign callback, recording a
 * shown interstitial, and the foreground/no-purchase check.
 */
package com.melvovio.advertising;

import android.app.Activity;
import android.content.Context;

interface InterstitialController {

    void loadInterstitial(Activity activity, InterstitialManager.CampaignListener listener);
    void onInterstitialShown(Context context);
    boolean canShowInterstitial();
}
