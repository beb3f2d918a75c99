/*
 * Loads and shows a MoPub interstitial when the interstitial manager reports that a campaign is
 * ready. onCampaignReady first makes sure MoPub is started through MediationInitializer.
 * loadInterstitial then replaces any earlier ad with a new one and loads it. The controller
 * decides whether a loaded ad may be shown, is told when it is shown, and is asked to load through
 * its own path when MoPub fails.
 */
package com.melvovio.advertising;

import android.app.Activity;
import android.os.Bundle;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

class MopubInterstitialAdapter implements InterstitialManager.CampaignListener {

    private static final String TAG = "l";
    /**
     * The constructor throws on null, so this controller is set for the life of the adapter.
     */
    private InterstitialController callback;

    private MoPubInterstitial interstitial;

    MopubInterstitialAdapter(InterstitialController nextAdapterCallback) {
        if (nextAdapterCallback == null) {
            throw new RuntimeException("Interstitial Callback is null");
        }

        this.callback = nextAdapterCallback;
    }

    @Override
    public void onCampaignReady(final Activity activity) {
        Logger.logDebug(TAG, "showCampaign");

        // With no interstitial id, nothing loads and the controller is not called; only a warning
        // event is logged.
        if (AdConfig.getInterstitialId() == null) {
            Analytics.logEvent("WARNING_mopub_interstitial_id_null");
            return;
        }

        MediationInitializer.initialiseMopub(activity, new MediationInitializer.InitialisedListener() {
            @Override
            public void onInitialised() {
                loadInterstitial(activity);
            }
        });
    }

    private void loadInterstitial(final Activity activity) {
        // Only one MoPub interstitial is held at a time. An earlier one is destroyed before it is
        // replaced.
        if (interstitial != null) {
            interstitial.destroy();
        }
        interstitial = new MoPubInterstitial(activity, AdConfig.getInterstitialId());

        if (AdConfig.isTestMode()) {
            interstitial.setTesting(true);
        }

        interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                Logger.logInfo(TAG, "ad loaded");

                // The loaded ad is shown only if the controller allows it at this moment. The call
                // uses the listener's parameter, which shadows the field.
                if (callback.canShowInterstitial()) {
                    interstitial.show();
                }
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                Logger.logInfo(TAG, "ad not available [" + errorCode.toString() + "]");

                if (MopubInterstitialAdapter.this.callback != null) {
                    // On any failure the load is handed to the controller, together with this
                    // adapter.
                    MopubInterstitialAdapter.this.callback.loadInterstitial(activity, MopubInterstitialAdapter.this);
                }

                Bundle bundle = new Bundle();
                // is_online is false only for NO_CONNECTION; every other error code is logged as
                // online.
                bundle.putBoolean("is_online", !errorCode.equals(MoPubErrorCode.NO_CONNECTION));

                Analytics.logEventWithParams("Ads_Interstitial_Failed", bundle);
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {
                Logger.logInfo(TAG, "ad displayed");
                if (callback != null) {
                    callback.onInterstitialShown(activity);
                }
            }

            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {
                Logger.logVerbose(TAG, "OnAdOpened()");
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                Logger.logInfo(TAG, "ad closed");
                // The field is cleared only if it still holds this ad, because a later
                // loadInterstitial may already have replaced it. The dismissed ad is destroyed
                // either way.
                if (MopubInterstitialAdapter.this.interstitial == interstitial) {
                    MopubInterstitialAdapter.this.interstitial = null;
                }
                interstitial.destroy();
            }
        });

        interstitial.load();
    }
}
