/*
 * Deprecated banner helper that shares MelvovioBanner's purchase rule and analytics reporting for
 * MoPub banner callbacks. It also unregisters from AdState and destroys its view on ON_DESTROY,
 * and re-posts a pending Runnable one second after each ON_RESUME.
 */
package com.melvovio.advertising;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

@SuppressWarnings({"WeakerAccess", "unused", "DeprecatedIsStillUsed"})
@Deprecated
public class MelvovioManualBanner implements LifecycleObserver, AdState.StateListener, MoPubView.BannerAdListener {

    // Uses MelvovioBanner's simple name, so both classes log under the same tag.
    private static final String TAG = MelvovioBanner.class.getSimpleName();

    private RelativeLayout container;
    private MoPubView bannerView;
    private ManualBannerListener listener;

    public interface ManualBannerListener {
        void onBannerDisplayed();
        void onBannerRemoved();
    }


    // Reschedules the pending task one second after the app is resumed
    private Handler handler;
    private Runnable pendingRunnable;

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onLifecycleResume() {
        if ((handler != null) && (pendingRunnable != null)) {
            // Removing first keeps only one copy queued, so repeated resumes do not stack runs.
            handler.removeCallbacks(pendingRunnable);
            handler.postDelayed(pendingRunnable, 1000);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void notifyActivityDestroy() {
        Logger.logDebug(TAG,"notifyActivityDestroy");
        // Unregistering keeps AdState from notifying a destroyed activity's banner.
        AdState.getInstance().removeStateListener(this);
        if(bannerView!=null){
            bannerView.destroy();
        }
        // Dropping the pending runnable stops it from running after the activity is gone.
        if ((handler != null) && (pendingRunnable != null)) {
           handler.removeCallbacks(pendingRunnable);
        }
    }

    private void logBannerDisplayed(){
        Logger.logDebug(TAG,"logBannerDisplayed");
        if(listener!=null){
            listener.onBannerDisplayed();
        }
        Bundle params = new Bundle();
        params.putString("consent_status", ConsentManager.getInstance().getConsentStatus());
        Analytics.logEventWithParams("Ads_Banner_Impressed", params);
    }

    @Override
    public void onStateChanged() {
        checkBannerShouldDisplay();
    }

    private void checkBannerShouldDisplay(){
        Logger.logDebug(TAG,"checkBannerShouldDisplay");
        // Same rule as MelvovioBanner: only a recorded purchase removes the banner.
        if(!AdState.getInstance().hasPurchase()) return;
        removeBanner();
    }

    private void removeBanner(){
        Logger.logDebug(TAG,"removeBanner");
        if(container !=null){
            container.removeAllViews();
            // GONE also gives up the container's layout space, and the listener learns of the
            // removal.
            container.setVisibility(View.GONE);
            if(listener!=null){
                listener.onBannerRemoved();
            }
        }
    }

    @Override
    public void onBannerLoaded(MoPubView moPubView) {
        Logger.logDebug(TAG,"onBannerLoaded start");
        // Every successful load counts as one impression and reaches the host's
        // ManualBannerListener.
        logBannerDisplayed();
        Logger.logDebug(TAG,"onBannerLoaded done");
    }

    @Override
    public void onBannerFailed(MoPubView moPubView, MoPubErrorCode moPubErrorCode) {
        Logger.logDebug(TAG,"onBannerFailed reason " + moPubErrorCode.toString());
        Bundle params = new Bundle();
        // is_online is false only for NO_CONNECTION; any other error code counts as online.
        params.putBoolean("is_online", moPubErrorCode != MoPubErrorCode.NO_CONNECTION);
        params.putString("consent_status", ConsentManager.getInstance().getConsentStatus());
        Analytics.logEventWithParams("Ads_Banner_Failed", params);
    }

    @Override
    public void onBannerClicked(MoPubView moPubView) {
        Logger.logDebug(TAG,"onBannerClicked");
    }

    @Override
    public void onBannerExpanded(MoPubView moPubView) {
        Logger.logDebug(TAG,"onBannerExpanded");
    }

    @Override
    public void onBannerCollapsed(MoPubView moPubView) {
        Logger.logDebug(TAG,"onBannerCollapsed");
    }
}
