/*
 * Wraps Uber's HTTP estimates API and the ride hand-off behind one shared instance from
 * getInstance. Each request method checks isUberEnabled, stores its callback and trip points in
 * fields, and sends an HttpRequest tagged "time", "price" or "promotion", with this object as
 * listener. onSuccess and onError switch on that tag to parse the JSON or report failure to the
 * stored callback. Because the fields are shared, a new request replaces the callback of the
 * previous one of its kind, and requestRide uses the origin and destination left by the last
 * estimate request. Ride links open in the Uber app when it is installed and in a browser
 * otherwise.
 */
package uk.co.teldera.isubway.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.teldera.analytics.AnalyticsManager;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.comms.HttpRequest;
import uk.co.teldera.isubway.tagmanager.TagContainerManager;
import uk.co.teldera.isubway.utils.Logger;
import uk.co.teldera.newyorksub.R;

/**
 * Class responsible for interacting with the Uber api.
 */
public class UberManager implements HttpRequest.ResponseListener {

    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls still share
     * one object.
     */
    private static UberManager instance;
    /**
     * One callback per request kind. A response goes to whichever callback is stored when it
     * arrives, which may not be the one that made the request.
     */
    private TimeCallback timeCallback;
    private PriceCallback priceCallback;
    private PromotionCallback promotionCallback;
    /**
     * Trip points and nicknames from the last time or price request, reused by requestRide;
     * requestPromotions leaves them unchanged.
     */
    private LatLng origin;
    private LatLng destination;
    private String startNickname;
    private String destinationNickname;

    //holds UberProduct objects
    private ArrayList<UberProduct> products = new ArrayList<>();

    /**
     * Returns the live list, not a copy, so changes through it and sortProducts are seen by every
     * caller; nothing in this class adds to it.
     */
    public ArrayList<UberProduct> getProducts(){
        return products;
    }

    public void clearProducts(){
        products.clear();
    }

    public static synchronized UberManager getInstance() {
        if (instance == null) {
            instance = new UberManager();
        }
        return instance;
    }

    /**
     * Both the local configuration and the remote flag must allow Uber. A missing or empty remote
     * value counts as enabled, as does any value other than "false" with case ignored. Example: a
     * remote "FALSE" disables Uber even when ConfigManager enables it.
     */
    public static boolean isUberEnabled() {
        boolean remoteEnabled = true;
        // A remote "false" value disables Uber regardless of the configuration
        String remoteValue = TagContainerManager.getConfigValue("uberEnabled");
        if (remoteValue != null && remoteValue.length() > 0) {
            remoteEnabled = !remoteValue.equalsIgnoreCase("false");
        }

        return ConfigManager.getInstance().isUberEnabled() && remoteEnabled;
    }

    public static boolean isUberPreferenceSupported() {
        SharedPreferences prefs = SubwayApplication.getAppContext().getSharedPreferences(
                "AboutPreferences", Context.MODE_PRIVATE);
        // Defaults to true when the preference has never been stored.
        return prefs.getBoolean("UberPreferenceSupported", true);
    }

    private static String getAccessToken() {
        return ConfigManager.getInstance().getUberAuthKey();
    }

    private static String getBaseUrl() {
        return SubwayApplication.getAppContext().getString(R.string.uber_base_url);
    }

    private static String getClientId() {
        return ConfigManager.getInstance().getUberClientId();
    }

    /**
     * Sent as the Authorization header value on every API request: the word Token followed by the
     * configured key.
     */
    private static String getAuthHeader() {
        return "Token " + getAccessToken();
    }


    /**
     * Checks for the presence of the Uber app on the device.
     *
     * @return true if the Uber app is installed.
     */
    public static boolean isUberAppInstalled() {
        // getPackageInfo throws when the package is absent, so reaching the return means it is
        // installed; any exception is read as not installed.
        try {
            SubwayApplication.getAppContext().getPackageManager().getPackageInfo("com.ubercab", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public interface TimeCallback {
        void onTime(UberTimeEstimate min);

        void onTimesUnavailable();
    }

    public interface PriceCallback {
        void onPrices(UberProduct[] prices);

        void onPricesUnavailable();
    }

    public interface PromotionCallback {
        void onPromotion(UberPromotion promotion);

        void onPromotionsUnavailable();
    }

    /**
     * Inner, non-static class, so instances are created through an UberManager, as parseTimes
     * does; estimate holds the API's integer estimate field.
     */
    public class UberTimeEstimate {
        public String localizedDisplayName;
        public int estimate;
        public String displayName;
        public String productId;
    }

    /**
     * One price entry; lowEstimate is kept as text and parsed as an int only when sorting.
     */
    public static class UberProduct {
        public String name;
        public int duration;
        public String lowEstimate;
        public String highEstimate;
        public String displayName;
        public String productId;
        public float distance;
        public float surgeMultiplier;
        public String estimate;
        public String currencyCode;
    }

    public static class UberPromotion {
        public String displayText;
        public String localizedValue;
        public String type;
    }

    /**
     * Stores the origin and its name for a later requestRide, then asks for pickup time estimates
     * there. When Uber is disabled, the callback is told at once and nothing is stored or sent.
     */
    public void requestTimeEstimates(TimeCallback callback, LatLng origin, String originName) {
        if (!isUberEnabled()) {
            callback.onTimesUnavailable();
            return;
        }
        timeCallback = callback;
        this.origin = origin;
        startNickname = originName;
        String req = "estimates/time?start_latitude=" + origin.latitude + "&start_longitude=" + origin.longitude;

        String url = getBaseUrl() + "v1/" + req;
        HttpRequest httpRequest = new HttpRequest(this);
        // setUrl receives the kind tag rather than the address; the full URL goes to execute, and
        // the tag is what onSuccess and onError switch on.
        httpRequest.setUrl("time");

        httpRequest.setAuthorization(getAuthHeader());

        httpRequest.execute(url);

    }

    /**
     * Same flow as requestTimeEstimates, but it also stores the destination and its name, which
     * requestRide later reuses.
     */
    public void requestPriceEstimates(PriceCallback callback, LatLng origin, String originName, LatLng destination, String destName) {
        if (!isUberEnabled()) {
            callback.onPricesUnavailable();
            return;
        }

        priceCallback = callback;
        this.origin = origin;
        startNickname = originName;
        this.destination = destination;
        destinationNickname = destName;

        String req = "estimates/price?start_latitude=" + origin.latitude + "&start_longitude=" + origin.longitude + "&end_latitude=" +
                destination.latitude + "&end_longitude=" + destination.longitude;

        String url = getBaseUrl() + "v1/" + req;
        HttpRequest httpRequest = new HttpRequest(this);
        httpRequest.setUrl("price");

        httpRequest.setAuthorization(getAuthHeader());

        httpRequest.execute(url);
    }

    public void requestPromotions(PromotionCallback callback, LatLng origin) {
        requestPromotions(callback, origin, null);
    }

    /**
     * Without a destination, the end coordinates repeat the origin, so the query always carries
     * both start and end points.
     */
    public void requestPromotions(PromotionCallback callback, LatLng origin, LatLng destination) {
        if (!isUberEnabled()) {
            callback.onPromotionsUnavailable();
            return;
        }

        promotionCallback = callback;

        String req = "promotions?start_latitude=" + origin.latitude + "&start_longitude=" + origin.longitude;
        if (destination != null) {
            req += "&end_latitude=" + destination.latitude + "&end_longitude=" + destination.longitude;
        } else {
            req += "&end_latitude=" + origin.latitude + "&end_longitude=" + origin.longitude;
        }

        String url = getBaseUrl() + "v1/" + req;
        HttpRequest httpRequest = new HttpRequest(this);
        httpRequest.setUrl("promotion");

        httpRequest.setAuthorization(getAuthHeader());

        httpRequest.execute(url);
    }

    @Override
    public void onSuccess(HttpRequest httprequest, String response) {

        // A response with an unknown tag is ignored.
        String url = httprequest.getUrl();
        switch (url) {
            case "time":
                parseTimes(response);
                break;
            case "price":
                parsePrices(response);
                break;
            case "promotion":
                parsePromotions(response);
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(HttpRequest httprequest, Exception e) {
        // A failed request reports unavailable to the callback of the matching kind, if one is
        // stored.
        String url = httprequest.getUrl();
        switch (url) {
            case "time":
                if(this.timeCallback != null) {
                    this.timeCallback.onTimesUnavailable();
                }
                break;
            case "price":
                if(this.priceCallback != null) {
                    this.priceCallback.onPricesUnavailable();
                }
                break;
            case "promotion":
                if(this.promotionCallback != null) {
                    this.promotionCallback.onPromotionsUnavailable();
                }
                break;
            default:
                break;
        }
    }

    private void parseTimes(String json) {
        try {
            JSONObject root = new JSONObject(json);
            // getJSONArray throws when "times" is missing, and the catch below turns that into
            // onTimesUnavailable.
            JSONArray array = root.getJSONArray("times");
            UberTimeEstimate[] times = new UberTimeEstimate[0];

            if (array != null && array.length() > 0) {
                times = new UberTimeEstimate[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    UberTimeEstimate item = new UberTimeEstimate();
                    item.localizedDisplayName = obj.getString("localized_display_name");
                    item.estimate = obj.getInt("estimate");
                    item.displayName = obj.getString("display_name");
                    item.productId = obj.getString("product_id");
                    times[i] = item;
                }
            }

            // Sorts ascending by estimate so the first element is the soonest pickup, and only
            // that one is delivered. Example: estimates 420, 180 and 300 lead to onTime with the
            // 180 entry.
            Arrays.sort(times, new Comparator() {

                @Override
                public int compare(Object o1, Object o2) {
                    return compareTimes((UberTimeEstimate) o1, (UberTimeEstimate) o2);
                }

                public int compareTimes(UberTimeEstimate o1, UberTimeEstimate o2) {
                    if (o2.estimate > o1.estimate)
                        return -1;
                    else if (o1.estimate > o2.estimate)
                        return 1;
                    else
                        return 0;
                }
            });
            if (timeCallback != null){
                if (times.length > 0) {
                    timeCallback.onTime(times[0]);
                } else {
                    timeCallback.onTimesUnavailable();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(timeCallback != null){
                timeCallback.onTimesUnavailable();
            }
        }
    }
    /**
     * Orders products by low estimate, smallest first; used both for parsed prices and for the
     * shared products list.
     */
    private Comparator<UberProduct> priceComparator = new Comparator<UberProduct>() {

        @Override
        public int compare(UberProduct o1, UberProduct o2) {
            return compareProducts(o1, o2);
        }

        /**
         * Sorts products by lowest estimate first.
         * @param o1 the first {@link UberProduct}
         * @param o2 the second {@link UberProduct}
         * @return -1, 0 or 1 depending on o1 and o2's low estimates.
         */
        public int compareProducts(UberProduct o1, UberProduct o2) {

            // Missing, empty or literal "null" low estimates are overwritten with
            // Integer.MAX_VALUE as text, so those products sort after every priced one. The new
            // value is written into the product itself and stays after sorting. Example: "8" and
            // "" compare as 8 and 2147483647, so the "8" product comes first.
            if(o1.lowEstimate == null || o1.lowEstimate.equals("null") || o1.lowEstimate.equals("")) {
                o1.lowEstimate = Integer.toString(Integer.MAX_VALUE);
            }

            if(o2.lowEstimate == null || o2.lowEstimate.equals("null") || o2.lowEstimate.equals("")) {
                o2.lowEstimate = Integer.toString(Integer.MAX_VALUE);
            }
          
            // A value that is not a whole number, such as "8.5", makes parseInt throw
            // NumberFormatException. Inside parsePrices that ends in onPricesUnavailable; from
            // sortProducts it reaches the caller.
            int prodOneLowEstimate = Integer.parseInt(o1.lowEstimate);
            int prodTwoLowEstimate = Integer.parseInt(o2.lowEstimate);

            if (prodTwoLowEstimate > prodOneLowEstimate)
                return -1;
            else if (prodOneLowEstimate > prodTwoLowEstimate)
                return 1;
            else
                return 0;
        }
    };

    private void parsePrices(String json) {
        try {
            JSONObject root = new JSONObject(json);
            JSONArray array = root.getJSONArray("prices");
            UberProduct[] prices = new UberProduct[0];

            if (array != null && array.length() > 0) {
                prices = new UberProduct[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    UberProduct item = new UberProduct();
                    item.name = obj.getString("localized_display_name");
                    item.duration = obj.getInt("duration");
                    item.lowEstimate = obj.getString("low_estimate");
                    item.highEstimate = obj.getString("high_estimate");
                    item.displayName = obj.getString("display_name");
                    item.productId = obj.getString("product_id");
                    item.distance = (float) obj.getDouble("distance");
                    item.surgeMultiplier = (float) obj.getDouble("surge_multiplier");
                    item.estimate = obj.getString("estimate");
                    item.currencyCode = obj.getString("currency_code");
                    prices[i] = item;
                }
            }

            // The whole sorted array is delivered, lowest estimate first. An empty array, or a
            // missing field in any entry, ends in onPricesUnavailable instead.
            Arrays.sort(prices, priceComparator);

            if (priceCallback != null){
                if (prices.length > 0) {
                    priceCallback.onPrices(prices);
                } else {
                    priceCallback.onPricesUnavailable();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(priceCallback != null){
                priceCallback.onPricesUnavailable();
            }
        }
    }


    /**
    * Sort the products in {@link UberManager}'s array {@link UberManager#products}
    * by price.
    */
    public void sortProducts(){
        // Uses the same comparator, so blank low estimates in the list are rewritten to the
        // Integer.MAX_VALUE text while it sorts.
        Collections.sort(products, priceComparator);
    }

    private void parsePromotions(String json) {
        try {
            // Promotion fields are read from the top-level object, not from an array; any missing
            // field sends onPromotionsUnavailable.
            JSONObject root = new JSONObject(json);

            UberPromotion result = new UberPromotion();
            result.displayText = root.getString("display_text");
            result.localizedValue = root.getString("localized_value");
            result.type = root.getString("type");

            if (promotionCallback != null){
                promotionCallback.onPromotion(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(promotionCallback != null) {
                promotionCallback.onPromotionsUnavailable();
            }
        }
    }

    /**
     * Logs which target will open, then builds the app or web link from the stored origin,
     * destination and nicknames. A time estimate is not an UberProduct, so only pickup parameters
     * go into the link.
     */
    public void requestRide(UberTimeEstimate estimate) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Deep-Link Destination", isUberAppInstalled() ? "App" : "Website");
        AnalyticsManager.logFlurryEventWithParams("Station Menu - Uber - Uber clicked", params);

        if (isUberAppInstalled()) {
            openUberAppIntent(buildDeepLink(estimate, origin, startNickname, destination, destinationNickname));
        } else {
            openInBrowser(buildWebLink(estimate, origin, startNickname, destination, destinationNickname));
        }
    }

    /**
     * Uses its arguments rather than the stored fields. Because a product is passed, both links
     * carry the drop-off point, and the app link also names the product.
     */
    public void requestRideForRoute(UberProduct product, LatLng startLng, String startName,
                                                         LatLng endLng, String endName) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Deep-Link Destination", isUberAppInstalled() ? "App" : "Website");
        AnalyticsManager.logFlurryEventWithParams("Route Result - Uber - Uber clicked", params);

        if (isUberAppInstalled()) {
            openUberAppIntent(buildDeepLink(product, startLng, startName, endLng,endName));
        } else {
            openInBrowser(buildWebLink(product, startLng, startName,endLng, endName));
        }
    }

    /**
     * estimate is typed Object so both estimate types fit. Only an UberProduct adds drop-off
     * coordinates, and a drop-off nickname only when destName is not null. Any exception while
     * building, such as a null origin, falls back to the plain mobile site.
     */
    private String buildWebLink(Object estimate, LatLng origin, String originName, LatLng destination, String destName) {
        /*
         * Build a link that will either take users to a web page to sign up, sign in or continue in to the Uber
         * app.
         */
        try {
            // Uri.encode leaves the listed characters as they are and escapes the rest of the
            // nickname.
            String url = "https://m.uber.com/sign-up?client_id=" + getClientId() + "&pickup_latitude=" + origin.latitude +
                    "&pickup_longitude=" + origin.longitude + "&pickup_nickname=" + Uri.encode(originName, "@*+-_.,:!()/~'%");
            if (estimate instanceof UberProduct) {
                url += "&dropoff_latitude=" + destination.latitude + "&dropoff_longitude=" + destination.longitude;
                if (destName != null)
                    url += "&dropoff_nickname=" + Uri.encode(destName, "@*+-_.,:!()/~'%");
            }
            Logger.d("Uber", "Uber web link " + url);
            return url;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "https://m.uber.com";
    }

    private String buildDeepLink(Object estimate, LatLng origin, String originName, LatLng destination, String destName) {
        try {
            String url = "uber://?client_id=" + getClientId() + "&action=setPickup&pickup[latitude]=" + origin.latitude +
                    "&pickup[longitude]=" + origin.longitude + "&pickup[nickname]=" + Uri.encode(originName, "@*+-_.,:!()/~'%");
            if (estimate instanceof UberProduct) {
                url += "&dropoff[latitude]=" + destination.latitude + "&dropoff[longitude]=" + destination.longitude;
                if (destName != null)
                    url += "&dropoff[nickname]=" + Uri.encode(destName, "@*+-_.,:!()/~'%");

                // Only the app link names the product; the web link has no product id.
                url += "&product_id=" + ((UberProduct) estimate).productId;
            }
            Logger.d("Uber", "Uber deep link " + url);
            return url;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // When the full link cannot be built, the fallback opens the app with only the client id.
        return "uber://?client_id=" + getClientId();
    }

    public static void openUberApp() {
        try {
            String url = "uber://?client_id=" + getClientId();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SubwayApplication.getInstance().startActivity(intent);
        } catch (Exception ex) {
            String url = "https://m.uber.com/sign-up?client_id=" + getClientId();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            SubwayApplication.getInstance().startActivity(intent);
        }
    }

    /**
     * A failure to start the browser is logged and swallowed, so the caller gets no signal.
     */
    private void openInBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Logger.d("Uber", "open Uber Web Intent " + url);
            SubwayApplication.getInstance().startActivity(intent);
        } catch (Exception ex) {
            Logger.error("BROWSER INTENT", ex.getMessage());
            ex.printStackTrace();
        }
    }

    private void openUberAppIntent(String url) {
        // getLaunchIntentForPackage returns null when the package has no launchable activity; in
        // that case the same URL is handed to openInBrowser.
        Intent intent = SubwayApplication.getAppContext().getPackageManager().getLaunchIntentForPackage("com.ubercab");
        if (intent != null) {
            intent.setData(Uri.parse(url));
            Logger.d("Uber", "open Uber Intent " + url);
            SubwayApplication.getInstance().getApplicationContext().startActivity(intent);
        } else {
            openInBrowser(url);
        }
    }
}
