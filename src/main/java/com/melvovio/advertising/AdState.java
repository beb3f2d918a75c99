/*
 * Lazily created singleton holding three process-wide flags: app in background, purchase recorded,
 * and opened from a deep link. Banners register as StateListeners and are notified only from
 * setPurchaseData. InterstitialManager reads the flags directly before it shows anything.
 */
package com.melvovio.advertising;

import android.content.Context;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class AdState {

    private static final String logTag = "h";

    private static AdState instance;

    //Returns singleton instance
    public static AdState getInstance(){
        if(instance == null){
            instance = new AdState();
        }
        return instance;
    }

    private boolean appInBackground = false;
    private boolean hasPurchased = false;
    private boolean deepLinkOpened = false;

    boolean canShowAds(){
        // Ads are allowed only in the foreground with no purchase; for example, background=false
        // and purchased=false gives true.
        return !appInBackground && !hasPurchased;
    }

    boolean hasPurchase(){
        return hasPurchased;
    }

    public void onAppInBackground(){
        Logger.logDebug(logTag, "onAppInBackground");
        appInBackground = true;
    }

    public void onAppInForeground(){
        Logger.logDebug(logTag,"onAppInForeground");
        appInBackground = false;
    }

    public void setPurchaseData(Context context, String purchaseData){
        Logger.logDebug(logTag,"setAdvertisingInAppPurchaseState data[" + purchaseData + "]");
        // Any non-null, non-empty string counts as a purchase. The flag is only ever set to true,
        // so a later null or "" does not bring ads back.
        if(purchaseData != null && purchaseData.length() > 0){
            hasPurchased = true;
            MediationInitializer.disableThirdParties(context);
        }
        // Listeners are notified even when the data was empty, so each one re-checks hasPurchase
        // itself.
        notifyStateListeners();
    }

    public void onDeepLinkOpened() {
        Logger.logDebug(logTag, "onAppOpenedFromDeepLink");
        deepLinkOpened = true;
    }

    boolean isDeepLinkOpened(){
        return deepLinkOpened;
    }

    /**
     * InterstitialManager calls this, so one deep link suppresses only one interstitial check.
     */
    void clearDeepLink(){
        deepLinkOpened = false;
    }

    private final ArrayList<StateListener> stateListeners = new ArrayList<>();

    private void notifyStateListeners() {
        Logger.logDebug(logTag,"notifyListenersOfStateChange");
        for (StateListener listener : stateListeners) {
            // Null entries are skipped because addStateListener accepts null.
            if (listener != null) {
                listener.onStateChanged();
            }
        }
    }

    void addStateListener(StateListener listener){
        Logger.logDebug(logTag, "addStateListener");
        stateListeners.add(listener);
    }

    void removeStateListener(StateListener listener){
        Logger.logDebug(logTag, "removeStateListener");
        stateListeners.remove(listener);
    }

    interface StateListener {
        void onStateChanged();
    }
}
