/*
 * Holds one in-app product's display data, filled either through setters or by copying from
 * ProductDetails. The title setter trims a trailing parenthesised suffix, and purchase state is
 * set separately through setPurchased.
 */
package uk.co.teldera.isubway.model.products;

import android.graphics.drawable.Drawable;

import uk.co.teldera.isubway.iap.ProductDetails;

public class Product {

    private String name;
    private String title;
    private String subtitle;
    private String description;
    private String price;
    private Drawable icon;
    private boolean purchased = false;

    /**
     * The no-argument constructor leaves every text field null until the setters run.
     */
    public Product() {
    }

    /**
     * Copies name, title, subtitle, description and price. The icon and the purchased flag keep their
     * defaults.
     */
    public Product(ProductDetails skuDetails) {
        setName(skuDetails.getName());
        setTitle(skuDetails.getTitle());
        setSubtitle(skuDetails.getSubtitle());
        setDescription(skuDetails.getDescription());
        setPrice(skuDetails.getPrice());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Drop the trailing " (...)" suffix from the title
        int end = title.lastIndexOf('(');
        // end - 1 also drops the space before '(': in 'Remove Ads (Pack)' the '(' is at index 11,
        // so substring(0, 10) gives 'Remove Ads'. Because lastIndexOf is used, only the final
        // bracket group is cut.
        if (end > -1) {
            this.title = title.substring(0, end - 1);
        } else {
            this.title = title;
        }
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

}
