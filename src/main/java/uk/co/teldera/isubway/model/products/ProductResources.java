/*
 * Maps a product identifier to its drawables, its purchased text and its accent colour by exact,
 * case-sensitive comparison, with 'lifetime_saver' and 'discount_lifetime_saver' sharing the same
 * resources. Any other identifier, including null, yields -1. getProductList reads the identifiers
 * from the products string-array resource.
 */
package uk.co.teldera.isubway.model.products;

import android.graphics.Color;

import java.util.Arrays;
import java.util.List;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.newyorksub.R;

public class ProductResources {

    /**
     * Returns a drawable resource id for the not-yet-bought state. Callers need to check for -1
     * before loading it, since unknown names reach the final return.
     */
    public static int getUnpurchasedIconRes(String product) {
        if("walking_routes".equals(product)) {
            return R.drawable.upgrade_walking_checked;
        } else if("first_last".equals(product)) {
            return R.drawable.upgrade_firstlast_default;
        } else if("remove_ads".equals(product)) {
            return R.drawable.upgrade_removeads_default;
        } else if("tube_exits".equals(product)) {
            return R.drawable.upgrade_exits_default;
        }
        if("lifetime_saver".equals(product) || "discount_lifetime_saver".equals(product)) {
            return R.drawable.bulkiap_unpurchased;
        }
        return -1;
    }

    public static int getPurchasedIconRes(String product) {
        if ("walking_routes".equals(product)) {
            return R.drawable.upgrade_walking_checked;
        } else if ("first_last".equals(product)) {
            return R.drawable.upgrade_firstlast_checked;
        } else if ("remove_ads".equals(product)) {
            return R.drawable.upgrade_removeads_checked;
        } else if ("tube_exits".equals(product)) {
            return R.drawable.upgrade_exits_checked;
        }
        if ("lifetime_saver".equals(product) || "discount_lifetime_saver".equals(product)) {
            return R.drawable.bulkiap_purchased;
        }
        return -1;
    }

    /**
     * Resource id of the purchased text for the product, or -1 for an unknown product.
     */
    public static int getPurchasedStringRes(String product) {
        if ("walking_routes".equals(product)) {
            return R.string.iap_walking_routes_purchased;
        } else if ("first_last".equals(product)) {
            return R.string.iap_first_last_purchased;
        } else if ("remove_ads".equals(product)) {
            return R.string.iap_remove_ads_purchased;
        } else if ("tube_exits".equals(product)) {
            return R.string.iap_tube_exits_purchased;
        }
        if ("lifetime_saver".equals(product) || "discount_lifetime_saver".equals(product)) {
            return R.string.iap_bulk_purchased;
        }
        return -1;
    }

    /**
     * Returns an ARGB int from Color.rgb with full alpha; first_last, for example, gives
     * 255,210,1. The -1 fallback is the same int as opaque white, so an unknown product reads as
     * white.
     */
    public static int getProductColor(String product) {
        if ("walking_routes".equals(product)) {
            return Color.rgb(91, 233, 101);
        } else if ("first_last".equals(product)) {
            return Color.rgb(255, 210, 1);
        } else if ("remove_ads".equals(product)) {
            return Color.rgb(254, 103, 199);
        } else if ("tube_exits".equals(product)) {
            return Color.rgb(126, 216, 255);
        }
        if ("lifetime_saver".equals(product) || "discount_lifetime_saver".equals(product)) {
            return Color.rgb(229, 64, 117);
        }
        return -1;
    }

    /**
     * Arrays.asList wraps the resource array in a fixed-size list, so add or remove on the result
     * throws UnsupportedOperationException.
     */
    public static List<String> getProductList() {
        return Arrays.asList(SubwayApplication.getInstance().getResources().getStringArray(R.array.products));
    }

}
