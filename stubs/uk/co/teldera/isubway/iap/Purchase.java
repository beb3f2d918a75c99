// Stands in for the In-app Billing v3 helper's Purchase (an owned item from the Play Store). The
// billing stand-in IabHelper never creates one: nothing is owned.
package uk.co.teldera.isubway.iap;

public class Purchase {

    private final String itemType;
    private final String sku;

    public Purchase(String itemType, String sku) {
        this.itemType = itemType;
        this.sku = sku;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }
}
