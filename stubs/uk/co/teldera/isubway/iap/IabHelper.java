// Stands in for the Google Play In-app Billing v3 helper (IabHelper), which talks to the Play Store
// billing service. No billing service here: setup succeeds, the inventory lists the queried products
// that the small catalogue below holds (as the Play Store would list them) but owns nothing, and every
// purchase or consumption fails with the billing service unavailable, so nothing is ever purchased.
package uk.co.teldera.isubway.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    boolean setupDone = false;
    boolean subscriptionSupported = false;
    boolean asyncInProgress = false;

    private final Handler handler = new Handler(Looper.getMainLooper());

    // sku, title, description, price
    private static final String[][] CATALOGUE = {
            {"first_last", "First and last trains (NYC Subway)", "See the first and last train times at each station.", "$1.99"},
            {"remove_ads", "Remove adverts (NYC Subway)", "Use the app without adverts.", "$2.99"},
            {"tube_exits", "Carriage exits (NYC Subway)", "See which carriage is best for the exit.", "$1.99"},
            {"lifetime_saver", "Lifetime saver (NYC Subway)", "Unlock every feature for good.", "$4.99"},
            {"discount_lifetime_saver", "Lifetime saver (NYC Subway)", "Unlock the remaining features for good.", "$2.99"},
    };

    /**
     * Both arguments are ignored, where the real helper keeps them to bind to the billing service
     * and verify purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public interface SetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseResult(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * The listener runs before this returns, while the real helper usually reports later, once its
     * service connection is made.
     */
    public void startSetup(SetupFinishedListener listener) {
        setupDone = true;
        listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryListener listener) {
        queryInventoryAsync(true, null, listener);
    }

    /**
     * The real helper throws IllegalStateException when setup is not done or another async
     * operation is running, but this checks neither.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, final QueryInventoryListener listener) {
        final Inventory inventory = new Inventory();
        for (String[] product : CATALOGUE) {
            if (querySkuDetails && moreSkus != null && moreSkus.contains(product[0])) {
                inventory.addSkuDetails(new ProductDetails(product[0], product[0], product[1], "", product[2], product[3]));
            }
        }
        asyncInProgress = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                asyncInProgress = false;
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final PurchaseFinishedListener listener, String extraData) {
        asyncInProgress = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                asyncInProgress = false;
                listener.onPurchaseResult(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null), null);
            }
        });
    }

    /**
     * Always false, where the real helper returns true for its own purchase request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        asyncInProgress = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                asyncInProgress = false;
                listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, null));
            }
        });
    }

    public void dispose() {
        setupDone = false;
    }

    /**
     * The real helper gives negative helper error codes their own messages, but here they fall
     * through to the code plus Unknown.
     */
    public static String describeResponse(int code) {
        String[] descriptions = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        if (code >= 0 && code < descriptions.length) {
            return descriptions[code];
        }
        return code + ":Unknown";
    }
}
