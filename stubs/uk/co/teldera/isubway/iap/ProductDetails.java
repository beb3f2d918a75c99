// Stands in for the In-app Billing v3 helper's product listing (SkuDetails from the Play Store).
// The billing stand-in IabHelper lists the app's products from its small catalogue.
package uk.co.teldera.isubway.iap;

public class ProductDetails {

    private final String sku;
    private final String name;
    private final String title;
    private final String subtitle;
    private final String description;
    private final String price;

    public ProductDetails(String sku, String name, String title, String subtitle, String description, String price) {
        this.sku = sku;
        this.name = name;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }
}
