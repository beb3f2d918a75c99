/*
 * Places a MoPub banner at the bottom of a host RelativeLayout and takes it away once a purchase
 * is recorded. The constructor registers with AdState, starts mediation and passes initSdk as the
 * MoPub initialisation callback. initSdk builds the MoPubView and then loads an ad at once if
 * consent is saved, or waits for onConsentGranted. Load, failure and impression callbacks report
 * to Analytics, and the lifecycle constructor ties teardown to the activity's ON_DESTROY.
 */
package com.melvovio.advertising;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

@SuppressWarnings({"unused", "WeakerAccess"})
public class MelvovioBanner implements LifecycleObserver, AdState.StateListener, ConsentManager.ConsentListener, MoPubView.BannerAdListener {

    @SuppressWarnings("FieldCanBeLocal")
    private static final String TAG = MelvovioBanner.class.getSimpleName();

    // Host-owned layout; removeBanner clears all of its children, not only the banner.
    private RelativeLayout container;
    // Null until initialiseView succeeds and again after destroy; requestAdvert and
    // notifyActivityDestroy check for null.
    private MoPubView bannerView;
    private BannerListener listener;

    public interface BannerListener {
        void onBannerDisplayed();
        void onBannerRemoved();
    }

    @SuppressWarnings("unused")
    public MelvovioBanner(AppCompatActivity activity, RelativeLayout adContainer) {
        // Observing the lifecycle lets ON_DESTROY reach notifyActivityDestroy; with the
        // one-argument constructor, the host must call it itself.
        this(adContainer);
        activity.getLifecycle().addObserver(this);
    }

    public MelvovioBanner(RelativeLayout adContainer) {
        container = adContainer;
        // Registered before the SDK is ready, so a purchase recorded early still clears the
        // container.
        AdState.getInstance().addStateListener(this);
        MediationInitializer.initialiseBannerMediation(adContainer.getContext());
        MediationInitializer.initialiseMopub(adContainer.getContext(), this::initSdk);
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    private void initSdk() {
        Logger.logDebug(TAG, "initSdk");
        initialiseView();
        // Runs after the view is added, so a purchase made before initialisation removes the
        // freshly added banner.
        checkBannerShouldDisplay();
    }

    private void initialiseView() {
        //verify banner id
        if (AdConfig.getBannerId() == null) {
            Analytics.logEvent("WARNING_mopub_banner_id_null");
            return;
        }

        Logger.logDebug(TAG,"initialiseView");
        bannerView = new MoPubView(container.getContext());
        bannerView.setAdUnitId(AdConfig.getBannerId());

        if (AdConfig.isTestMode()) {
            bannerView.setTesting(true);
        }

        bannerView.setBannerAdListener(this);
        bannerView.setAutorefreshEnabled(true);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) bannerView.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = null;
        if (windowManager != null) {
            display = windowManager.getDefaultDisplay();
        }

        if (display != null) {
            display.getMetrics(metrics);
        }

        //set banner layout
        RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        adViewParams.addRule(RelativeLayout.ALIGN_BOTTOM, RelativeLayout.TRUE);
        bannerView.setLayoutParams(adViewParams);

        // The parent check keeps the same view from being added twice. Consent decides whether the
        // first load happens now or from onConsentGranted.
        if (bannerView != null && bannerView.getParent() == null) {
            container.addView(bannerView);

            //check consent, if possible load banner, or wait for consent
            if (ConsentManager.getInstance().hasConsent(bannerView.getContext())) {
                requestAdvert();
            }
            else {
                // ConsentManager never drops this listener, so a grant after destroy can still
                // arrive; requestAdvert then finds bannerView null and does nothing.
                ConsentManager.getInstance().addConsentListener(this);
            }
        }

    }

    @Override
    public void onConsentGranted() {
        Logger.logDebug(TAG,"onGrantedConsent");
        requestAdvert();
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)

    public void notifyActivityDestroy() {
        Logger.logDebug(TAG,"notifyActivityDestroy");
        // Unregistering stops AdState from calling back into a destroyed banner, and nulling
        // bannerView turns later requestAdvert calls into no-ops.
        AdState.getInstance().removeStateListener(this);
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
    }

    private void requestAdvert() {
        Logger.logDebug(TAG,"requestAdvert");
        // Exceptions from logging or loadAd are printed rather than thrown, so a failed request
        // does not reach the caller.
        try {
            if (bannerView != null) {
                logRequestEvent();
                Logger.logDebug(TAG,"requestAdvert loadAd");
                bannerView.loadAd();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void logRequestEvent(){
        Logger.logDebug(TAG,"logRequestEvent");
        Bundle params = new Bundle();
        params.putString("consent_status", ConsentManager.getInstance().getConsentStatus());
        Analytics.logEventWithParams("Ads_Banner_Startup", params);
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
        // Only a recorded purchase hides the banner; being in the background does not.
        if(!AdState.getInstance().hasPurchase()) return;
        removeBanner();
    }

    private void removeBanner(){
        Logger.logDebug(TAG,"removeBanner");
        if(container!=null){
            container.removeAllViews();
            // GONE also gives up the container's layout space.
            container.setVisibility(View.GONE);
            if(listener!=null){
                listener.onBannerRemoved();
            }
        }
    }

    @Override
    public void onBannerLoaded(MoPubView moPubView) {
        Logger.logDebug(TAG,"onBannerLoaded start");
        // Every successful load is reported as an impression and reaches the host's
        // BannerListener.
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
