package uk.co.teldera.isubway.iap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a block of information about in-app items. The Inventory object will contain
 * all the information you need to display an updated list of products for sale, or to determine
 * what products are currently owned.
 */
public class Inventory {

    /**
     * Keyed by SKU. Adding details for a SKU already present replaces the earlier entry.
     */
    private Map<String, ProductDetails> skuDetails = new HashMap<>();
    /**
     * One purchase per SKU; a later addPurchase for the same SKU replaces the earlier one.
     */
    private Map<String, Purchase> purchases = new HashMap<>();

    Inventory() {
    }

    /**
     * Returns the listing details for an in-app product.
     */
    public ProductDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /**
     * Returns purchase information for a given product, or null if there is no purchase.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * Returns the SKUs of all owned products.
     */
    List<String> getOwnedSkus() {
        // Returns a copy, so callers may change the list freely. Order is not defined.
        return new ArrayList<>(purchases.keySet());
    }

    /**
     * Returns the SKUs of owned products of the given item type.
     */
    List<String> getSkusByType(String type) {
        List<String> skuList = new ArrayList<>();
        for (Purchase purchase : purchases.values()) {
            // Each purchase must have a non-null item type, or this throws.
            if (purchase.getItemType().equals(type)) {
                skuList.add(purchase.getSku());
            }
        }
        return skuList;
    }

    void addSkuDetails(ProductDetails productDetails) {
        skuDetails.put(productDetails.getSku(), productDetails);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
