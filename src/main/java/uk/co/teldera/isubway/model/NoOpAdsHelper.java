/*
 * Implements the advert contract without showing any adverts, so callers can use one interface
 * whether or not an ad provider is present. Lifecycle and environment calls do nothing, while the
 * query methods return fixed placeholder results.
 */
package uk.co.teldera.isubway.model;

import android.content.Context;

public class NoOpAdsHelper implements AdsHelper {

    @Override
    public void initAds(Context appContext) {

    }

    @Override
    public void setConsent(Context appContext, boolean consent) {

    }

    @Override
    public void loadAd(Context activity, ResultListener resultListener) {

        // A null listener is allowed; otherwise the load is reported as failed at once, on the
        // caller's thread.
        if (resultListener == null) {
            return;
        }
        resultListener.onResult(false);
    }

    @Override
    public void showAd(Context activity) {

    }

    @Override
    public void pauseAd(Context ctx) {

    }

    @Override
    public void resumeAd(Context ctx) {

    }

    @Override
    public void destroyAd(Context ctx) {

    }

    @Override
    public void hideAd(Context ctx) {

    }

    @Override
    public int getAdStatus() {
        // -1 is the status this class always reports; counts and library version are 0, and
        // identifiers are null.
        return -1;
    }

    @Override
    public String getAdUnitId(Context ctx) {
        return null;
    }

    @Override
    public int getAdCount(Context ctx) {
        return 0;
    }

    @Override
    public String getDataCollectionId(Context ctx) {
        return null;
    }

    @Override
    public int getLibraryVersion() {
        return 0;
    }

    @Override
    public int getRolloutNumber(Context ctx) {
        return -1;
    }

    @Override
    public void setServerEnvironment(Context ctx, boolean staging) {

    }

    @Override
    public void applyProductionEnvironment(Context ctx) {

    }

    @Override
    public void applyStagingEnvironment(Context ctx) {

    }
}
