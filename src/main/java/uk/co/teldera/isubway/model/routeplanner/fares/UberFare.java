/*
 * Ride-hailing fare whose values stay in the raw JSON entry and are read on demand. getEstimate
 * copies them into a product object with a formatted price range, and getSupplierInfo copies the
 * promotion details. Both read rawJson, so the object must come from Fare.create.
 */
package uk.co.teldera.isubway.model.routeplanner.fares;

import java.util.ArrayList;

import uk.co.teldera.isubway.model.UberManager;

public class UberFare extends Fare {

    public ArrayList<UberManager.UberProduct> estimates = new ArrayList<UberManager.UberProduct>();

    /**
     * A passenger_type of "__PROMOTION__" marks the entry as a promotion, whose details
     * getSupplierInfo reads.
     */
    public boolean isPromotion() {
        return passengerType.equalsIgnoreCase("__PROMOTION__");
    }

    public UberManager.UberPromotion getSupplierInfo() {
        UberManager.UberPromotion promo = new UberManager.UberPromotion();
        promo.displayText = rawJson.optJSONObject("supplier_info").optString("display_text");
        promo.localizedValue = rawJson.optJSONObject("supplier_info").optString("localized_value");
        promo.type = rawJson.optJSONObject("supplier_info").optString("type");
        return promo;
    }

    public UberManager.UberProduct getEstimate() {
        UberManager.UberProduct product = new UberManager.UberProduct();

        product.name = rawJson.optString("passenger_type");
        product.duration = rawJson.optInt("duration");
        // Both amounts are divided by 100 with integer division, which drops any remainder: an
        // estimate_low of 1250 becomes "12".
        product.lowEstimate = "" + (rawJson.optInt("estimate_low") / 100);
        product.highEstimate = "" + (rawJson.optInt("estimate_high") / 100);
        product.displayName = rawJson.optString("passenger_type");
        product.productId = rawJson.optJSONObject("supplier_info").optString("product_id");
        product.distance = (float)rawJson.optDouble("distance");
        product.surgeMultiplier = (float)rawJson.optDouble("surge_multiplier");
        product.currencyCode = rawJson.optString("currency");

        String formattedEstimate = formatEstimate(product.lowEstimate, product.highEstimate, product.currencyCode);

        // A server-supplied estimated_cost string wins, and the locally built range is used only
        // when that key is absent.
        product.estimate = rawJson.optString("estimated_cost", formattedEstimate);

        return product;
    }

    private String formatEstimate(String lowEstimate, String highEstimate, String currencyCode) {
        // Equal bounds collapse to one figure: low "12", high "12" and GBP give "£12", while low
        // "12", high "15" give "£12-15".
        if (lowEstimate.equalsIgnoreCase(highEstimate)) {
            return currencySymbol(currencyCode) + lowEstimate;
        } else {
            return currencySymbol(currencyCode) + lowEstimate + "-" + highEstimate;
        }
    }

    private String currencySymbol(String currencyCode) {
        // Codes other than GBP, USD and EUR get no symbol, so the figure is shown bare.
        String currency = "";
        if (currencyCode.equals("GBP")) currency = "£";
        else if (currencyCode.equals("USD")) currency = "$";
        else if (currencyCode.equals("EUR")) currency = "€";
        return currency;
    }


}
