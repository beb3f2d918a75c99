/*
 * Static front for the advertising library that takes ad IDs, back-off and license key from
 * tag-manager values and passes library events to analytics. initialize defers all of this until
 * TagContainerManager is ready, then marks ads ready and calls the ready listener. Buying ad
 * removal sets a static flag, hands purchase data to AdState and notifies the single
 * RemoveAdsListener. The instance exists only to attach a lifecycle observer that reports
 * foreground and background changes to AdState.
 */
package uk.co.teldera.isubway.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.melvovio.advertising.AdManager;
import com.melvovio.advertising.AdState;
import com.melvovio.advertising.EventListener;
import com.melvovio.advertising.InterstitialManager;
import com.melvovio.advertising.MelvovioBanner;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.tagmanager.TagContainerManager;
import uk.co.teldera.isubway.utils.Logger;

public class AdvertManager {
    private static final String TAG = "AdvertManager";

    /**
     * Set only by the deferred initialize callback, so it stays false until the tag container is
     * ready.
     */
    private static boolean adsReady = false;
    private static boolean removeAdsPurchased = false;

    /**
     * Only bindLifecycle needs an instance, because the observer is an inner class.
     */
    private static AdvertManager instance;

    public static AdvertManager getInstance() {
        if (instance == null) {
            instance = new AdvertManager();
        }
        return instance;
    }


    /**
     * Called at most once by initialize, then cleared.
     */
    private static AdsReadyListener adsReadyListener;
    /**
     * Single slot: each setRemoveAdsListener call replaces the previous listener, and null turns
     * the callback off.
     */
    private static RemoveAdsListener removeAdsListener;
    /**
     * Returns at once; the work runs when TagContainerManager reports ready.
     */
    public static void initialize(final Context context) {
        TagContainerManager.runWhenReady(new Runnable() {
            @Override
            public void run() {
                configureAds(context);
                AdManager.setEventListener(new EventListener() {
                    @Override
                    public void onEvent(String event) {
                        AnalyticsManager.logFirebaseEvent(event);
                    }

                    @Override
                    public void onEventWithParams(String event, Bundle params) {
                        AnalyticsManager.logFirebaseEventBundle(event, params);
                    }
                });

                Logger.d(TAG, "calling onAdsReady if possible");
                // Set after configuration and event wiring, so a caller that sees true finds ads
                // configured.
                adsReady = true;
                if (adsReadyListener != null) {
                    adsReadyListener.onAdsReady();
                }
                adsReadyListener = null;
            }
        });
    }

    public static void configureAds(Context context) {

        // Falls back to 60 * 60 * 2 = 7200 when the config has no value.
        AdManager.setBackOffSeconds(TagContainerManager.getConfigInt("adInterstitialBackoffPeriod", 60 * 60 * 2));

        AdManager.setBannerId(TagContainerManager.getSplitTestValue("adMopubBannerId"));
        AdManager.setInterstitialId(TagContainerManager.getSplitTestValue("adMopubInterstitialId"));

        //Load ogury key from gtm, fallback to manifest otherwise
        String oguryKey = TagContainerManager.getSplitTestValue("oguryAppId");
        Logger.d(TAG,"GTM ogury key = "+oguryKey);
        // A null or empty config value counts as missing.
        if(oguryKey!=null && oguryKey.length()>0){
            AdManager.setLicenseKey(oguryKey);
        }else{
            try{
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                // If the manifest has no meta-data the bundle is null; the exception is caught and
                // printed, and the license key stays unset.
                oguryKey = bundle.getString("presage_key");
                Logger.d(TAG,"meta ogury key = "+oguryKey );
                if(oguryKey!=null){
                    AdManager.setLicenseKey(oguryKey);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }


    }

    public static boolean isAdsReady() {
        return adsReady;
    }

    public static void setRemoveAdsListener(RemoveAdsListener listener) {
        Logger.d(TAG, "listenForRemoveAds");
        removeAdsListener = listener;
    }


    public static InterstitialManager getAdvertisingService() {
        return InterstitialManager.getInstance();
    }

    public static MelvovioBanner createBanner(AppCompatActivity activity, RelativeLayout adContainerView) {
        Logger.d(TAG, "createNewBanner");
        return new MelvovioBanner(activity, adContainerView);
    }

    /** Pass lifecycle events to advertising service */
    public void bindLifecycle(androidx.lifecycle.LifecycleOwner owner) {
        // Each call adds a new observer, so binding the same owner twice forwards every event
        // twice.
        owner.getLifecycle().addObserver(new LifecycleObserver());
    }
    private class LifecycleObserver implements androidx.lifecycle.LifecycleObserver {

        @androidx.lifecycle.OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        private void onResume() {
            AdState.getInstance().onAppInForeground();
        }

        @androidx.lifecycle.OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        private void onPause() {
            AdState.getInstance().onAppInBackground();
        }
    }

    public static void destroyAds() {
        AdState.getInstance().onDeepLinkOpened();
    }

    /**
     * The flag is set before notifying, so the listener already sees isRemoveAdsPurchased return
     * true.
     */
    public static void handleRemoveAdsPurchased(Context context) {
        Logger.d(TAG, "removeAdsPurchased");
        removeAdsPurchased = true;
        AdState.getInstance().setPurchaseData(context, "PURCHASE_KEY_PLACEHOLDER");
        if (removeAdsListener != null) {
            removeAdsListener.onAdsRemoved();
        }
    }

    public static boolean isRemoveAdsPurchased() {
        Logger.d(TAG, "isRemoveAdsPurchased [" + removeAdsPurchased + "]");

        return removeAdsPurchased;
    }

    public interface AdsReadyListener {
        void onAdsReady();
    }

    public interface RemoveAdsListener {
        void onAdsRemoved();
    }
}
