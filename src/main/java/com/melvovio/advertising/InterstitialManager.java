/*
 * Decides when an interstitial may appear and starts it. showCampaignIfAllowed checks, on a
 * background thread, for a purchase, a pending deep link and saved GDPR consent, then compares the
 * time since LAST_CAMPAIGN_TIME with AdConfig's back-off. Only if all checks pass does it move to
 * the UI thread and call showCampaign, which logs a request and hands the activity to a new
 * MopubInterstitialAdapter. onInterstitialShown stores the show time, which restarts the back-off.
 */
package com.melvovio.advertising;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Date;

public class InterstitialManager implements InterstitialController {

    interface CampaignListener {
        void onCampaignReady(Activity activity);
    }

    private static final String TAG = "j";

    private static InterstitialManager instance;

    //Returns singleton instance
    public static InterstitialManager getInstance(){
        if(instance == null) {
            instance = new InterstitialManager();
        }
        return instance;
    }

    private InterstitialManager(){

    }

    /**
     * Skips the timing and consent checks, and only a recorded purchase stops it; callers that
     * want the back-off use showCampaignIfAllowed.
     */
    public void showCampaign(Activity activity) {
        Logger.logDebug(TAG,"showCampaign");
        if (!AdState.getInstance().hasPurchase()) {

            Bundle params = new Bundle();
            params.putString("consent_status", ConsentManager.getInstance().getConsentStatus());
            Analytics.logEventWithParams("Ads_Interstitial_Request",params);

            MediationInitializer.initialiseInterstitialMediation(activity);

            Logger.logDebug(TAG,"showCampaign Mopub");
            new MopubInterstitialAdapter(this).onCampaignReady(activity);
        }
    }

    public void showCampaignIfAllowed(Activity activity) {
        Logger.logDebug(TAG, "showCampaignIfAllowed");
        // The plain thread keeps the SharedPreferences read off the caller's thread, and
        // runOnUiThread brings the result back before showCampaign touches the activity.
        new Thread() {
            @Override
            public void run() {
                if (shouldShowInterstitial(activity)) {
                    activity.runOnUiThread(() -> showCampaign(activity));
                }
            }
        }.start();
    }


    @Override
    public void loadInterstitial(Activity activity, CampaignListener listener) {
        Logger.logDebug(TAG,"onInterstitialFailed");
    }

    @Override
    public void onInterstitialShown(Context context){
        Logger.logDebug(TAG,"onInterstitialShown");
        saveLastInterstitialTime(context);
        Bundle params = new Bundle();
        params.putString("provider","mopub");
        Analytics.logEventWithParams("Ads_Interstitial_Impressed", params);
    }

    @Override
    public boolean canShowInterstitial() {
        return AdState.getInstance().canShowAds();
    }

    private boolean shouldShowInterstitial(Context context) {
        Logger.logDebug(TAG,"shouldShowInterstitial");
        // A purchase, a pending deep link or missing consent each block the show. A deep link
        // blocks only this one call, because its flag is cleared below.
        if(AdState.getInstance().hasPurchase() || AdState.getInstance().isDeepLinkOpened() || !ConsentManager.getInstance().hasConsent(context)) {
            if(!ConsentManager.getInstance().hasConsent(context)) {
                Logger.logDebug(TAG, "interstitial blocked because no GDPR consent granted");
            }
            if(AdState.getInstance().isDeepLinkOpened()) {
                Logger.logDebug(TAG,"reset supress flag");
                AdState.getInstance().clearDeepLink();
            }
            return false;
        }

        // The preferences file is named after TAG, so renaming TAG would lose the saved time.
        SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        long lastCampaignTime = prefs.getLong("LAST_CAMPAIGN_TIME", 0);
        int interstitialBackOff = getBackOffSeconds();

        // Zero means no time has been saved yet. The current time is stored and false returned, so
        // the first interstitial waits a full back-off period.
        if (lastCampaignTime == 0) {
            Logger.logDebug(TAG,"First launch, giving the user " + interstitialBackOff + " minutes before showing campaign");
            saveLastInterstitialTime(context);
            return false;
        }
        Date now = new Date();
        Date lastCampaignDate = new Date(lastCampaignTime);
        // Whole seconds since the last show. With the default 7200, a show 7199 s ago returns
        // false and one 7200 s ago returns true; if the clock moves backwards, diff is negative
        // and stays blocked.
        long diff = (now.getTime() - lastCampaignDate.getTime()) / 1000;
        Logger.logDebug(TAG, Long.toString(diff) + " seconds since last campaign");
        Logger.logDebug(TAG,interstitialBackOff + " seconds" + ((diff >= interstitialBackOff) ? " passed. Showing campaign" : " not passed. Not showing campaign"));
        return (diff >= interstitialBackOff);
    }

    /**
     * The write runs on its own thread with apply(), so the caller does not wait; a check made
     * straight afterwards may still read the old time.
     */
    private static void saveLastInterstitialTime(Context context) {
        Logger.logDebug(TAG,"saveLastInterstitialTime");
        new Thread() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
                prefs.edit().putLong("LAST_CAMPAIGN_TIME", new Date().getTime()).apply();
            }
        }.start();
    }

    private int getBackOffSeconds() {
        int backOffSeconds = AdConfig.getBackOffSeconds();
        Logger.logDebug(TAG,"getInterstitialBackOff [" + backOffSeconds + "]");
        return backOffSeconds;
    }
}
