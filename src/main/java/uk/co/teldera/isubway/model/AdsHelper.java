/*
 * Declares the contract an advert provider meets: setup and consent, asynchronous loading reported
 * through a boolean callback, display lifecycle calls tied to a context, and queries for status,
 * unit, count, identifiers and rollout. It also covers switching between production and staging
 * servers.
 */
package uk.co.teldera.isubway.model;

import android.content.Context;

public interface AdsHelper {

    /**
     * Receives whether an advert load succeeded.
     */
    public interface ResultListener {
        void onResult(boolean result);
    }

    void initAds(Context appContext);

    void setConsent(Context appContext, boolean consent);

    void loadAd(Context activity, ResultListener resultListener);

    void showAd(Context activity);

    void pauseAd(Context ctx);

    void resumeAd(Context ctx);

    void destroyAd(Context ctx);

    void hideAd(Context ctx);

    int getAdStatus();

    String getAdUnitId(Context ctx);

    int getAdCount(Context ctx);

    String getDataCollectionId(Context ctx);

    int getLibraryVersion();

    int getRolloutNumber(Context ctx);

    void setServerEnvironment(Context ctx, boolean staging);

    void applyProductionEnvironment(Context ctx);

    void applyStagingEnvironment(Context ctx);

}
