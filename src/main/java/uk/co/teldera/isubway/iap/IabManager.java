/*
 * Wraps an IabHelper in a lazily created singleton that runs in-app billing and passes its results
 * to registered IabListener objects. setup must run first: every public billing call returns
 * quietly while the helper is null, and dispose returns the manager to that state. queryInventory
 * stores the returned Inventory and writes the current time into the "Cache" preferences for each
 * owned SKU; a purchase writes a time for the bought SKU the same way. isFeaturePurchased2 answers
 * from the stored Inventory when one exists, and otherwise treats any cached time under seven days
 * old as owned.
 */
package uk.co.teldera.isubway.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.products.Product;
import uk.co.teldera.isubway.utils.Logger;

public class IabManager {

    /**
     * Created on the first getInstance call; dispose releases only the helper, not this instance.
     */
    private static IabManager instance;
    private IabHelper helper;
    private ArrayList<String> skus = new ArrayList<>();
    /**
     * Latest query result, which is null until a query returns and is set back to null when a
     * query returns none, sending ownership checks to the cache.
     */
    private Inventory inventory;
    /**
     * SKU of the most recent purchase call, used to name the product when the flow reports no
     * Purchase.
     */
    private String purchasingSku;

    private IabHelper.QueryInventoryListener inventoryListener = new IabHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            Logger.d("IabManager", "Inventory Response " + result);

            // After dispose the helper is null, so late callbacks are dropped without touching
            // state or listeners.
            if (helper == null) return;

            if (inventory != null) {
                try {
                    for (String sku : inventory.getOwnedSkus()) {
                        // The key is the decimal text of the hash of "Cache" plus the SKU;
                        // isFeaturePurchased2 and clearCachedPurchase build the same key, so all
                        // three must change together.
                        SubwayApplication.getInstance().getSharedPreferences("Cache", Context.MODE_PRIVATE).edit().putLong("" + ("Cache" + sku).hashCode(), new Date().getTime()).apply();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Assigned even when null, so a failed query also discards an earlier inventory.
            IabManager.this.inventory = inventory;

            // Listeners get the raw response code for every query, success included, through
            // onPurchaseError, and must check the code themselves.
            notifyPurchaseError(result.responseCode);
        }
    };
    private IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseResult(IabResult result, Purchase purchase) {

            if (helper == null) return;

            String sku = purchasingSku;
            if (purchase != null) {
                String purchaseSku = purchase.getSku();
                sku = purchaseSku;
                Logger.d("IabManager", purchase.getSku() + " Feature Purchase Response " + result);
                SubwayApplication.getInstance().getSharedPreferences("Cache", Context.MODE_PRIVATE).edit().putLong("" + ("Cache" + purchaseSku).hashCode(), new Date().getTime()).apply();
            }

            // Without a purchase object, for example on failure or cancel, the SKU is the one
            // requested, so listeners can name the product that failed.
            notifyPurchased(sku, result.responseCode);
        }
    };

    /**
     * Kept in registration order without duplicates. The notify loops iterate this list directly,
     * so callbacks must not add or remove listeners while it is being walked.
     */
    private ArrayList<IabListener> listeners = new ArrayList<>();

    private IabManager() {
    }

    public static IabManager getInstance() {
        if (instance == null) {
            instance = new IabManager();
        }
        return instance;
    }

    public void addListener(IabListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(IabListener listener) {
        listeners.remove(listener);
    }

    private void notifySetupError(int code) {
        for (IabListener listener : listeners) {
            listener.onSetupError(code);
        }
    }

    private void notifyPurchaseError(int code) {
        for (IabListener listener : listeners) {
            listener.onPurchaseError(code);
        }
    }

    private void notifyPurchased(String sku, int code) {
        for (IabListener listener : listeners) {
            listener.onPurchased(sku, code);
        }
    }

    /**
     * Starts asynchronous setup. The setup result reaches listeners through onSetupError whatever
     * its code, and isSetupDone reads the helper's own completion flag.
     */
    public void setup(final Context context, final String key) {

        helper = new IabHelper(context, key);
        helper.startSetup(new IabHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                Logger.d("IabManager", "In-app Billing Setup Response " + result);

                if (helper == null) return;

                notifySetupError(result.responseCode);
            }
        });
    }

    public void queryInventory(List<String> skulist) {
        if (helper == null) return;
        helper.queryInventoryAsync(true, skulist, inventoryListener);
    }

    public void purchase(String sku, Activity activity, int code) {
        if (helper == null) return;
        // Stored before launching so the listener can still name the SKU if the flow ends without
        // a Purchase.
        purchasingSku = sku;
        helper.launchPurchaseFlow(activity, sku, code, purchaseListener, "");
    }

    /**
     * Passes the purchase activity's result to the helper, which completes the flow started by
     * purchase and then calls purchaseListener.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (helper == null) return;
        helper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * True for any SKU once either lifetime SKU is owned.
     */
    public boolean isUnlocked(String sku) {
        return hasLifetimeAccess() || isFeaturePurchased2(sku);
    }

    public boolean hasLifetimeAccess() {
        return isFeaturePurchased2("lifetime_saver") || isFeaturePurchased2("discount_lifetime_saver");
    }

    public boolean isFeaturePurchased2(String sku) {
        boolean purchased = false;

        Logger.d("IabManager", "isFeaturePurchased(" + sku + ") called");

        // With no inventory, ownership falls back to the cached time. A time written three days
        // ago counts as owned, one eight days old does not, and a missing key reads as 0, far
        // outside the window.
        if (inventory == null) {
            try{
                long time = SubwayApplication.getInstance().getSharedPreferences("Cache", Context.MODE_PRIVATE).getLong("" + ("Cache" + sku).hashCode(), 0);
                if (time > (new Date().getTime() - TimeUnit.DAYS.toMillis(7))) {
                    // A cached time later than now, for example after the device clock was moved
                    // back, is not counted.
                    if (time < new Date().getTime()) {
                        purchased = true;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Logger.d("IabManager", "Owned List:");
            // Once an inventory is loaded it is the only source: cached times are ignored even
            // when the SKU is absent from it.
            for (String skuItem : inventory.getOwnedSkus()) {
                Logger.d("IabManager", skuItem);
                if (skuItem.equals(sku)) {
                    purchased = true;
                    break;
                }
            }
        }


        return purchased;
    }

    /**
     * Removes only the cached time; an inventory that is already loaded still reports the SKU as
     * owned.
     */
    public void clearCachedPurchase(String sku) {
        SharedPreferences.Editor editor = SubwayApplication.getInstance().getSharedPreferences("Cache", Context.MODE_PRIVATE).edit();
        editor.remove("" + ("Cache" + sku).hashCode());
        editor.apply();
    }

    /**
     * Returns null when no inventory is loaded or when the inventory holds no details for the SKU.
     */
    public Product getProductDetails(String sku) {
        if (inventory != null) {
            ProductDetails details = inventory.getSkuDetails(sku);
            if (details != null) {
                return new Product(details);
            }
        }
        return null;
    }

    public boolean isSetupDone() {
        return helper != null && helper.setupDone;
    }

    public boolean isBusy() {
        return helper != null && helper.asyncInProgress;
    }

    public boolean isSubscriptionSupported() {
        return helper != null && helper.subscriptionSupported;
    }

    public void dispose() {
        if (helper != null) {
            helper.dispose();
            helper = null;
        }
    }

    public IabHelper getHelper() {
        return helper;
    }

    public interface IabListener {

        void onSetupError(int resultCode);

        void onPurchased(String sku, int resultCode);

        void onPurchaseError(int resultCode);

    }

}
