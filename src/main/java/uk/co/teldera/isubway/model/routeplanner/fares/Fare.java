/*
 * Builds a fare object from one fare entry of a route-planner JSON response, choosing a subclass
 * by supplier and mode and then filling the fields every fare shares. Each branch sets its
 * subclass fields first. The shared tail then sets mode, passenger type, supplier and both JSON
 * references, so subclasses that read rawJson rely on create having run.
 */
package uk.co.teldera.isubway.model.routeplanner.fares;

import org.json.JSONObject;

public class Fare {


    String passengerType;
    public String supplier;
    public String mode;
    public JSONObject sourceJson;
    /**
     * Holds the same object as sourceJson; package-private so subclasses such as UberFare can read
     * extra keys from it.
     */
    JSONObject rawJson;

    public JSONObject route, request;

    /**
     * Picks the subclass by supplier, then by mode, ignoring case. Any other combination, such as
     * an unlisted mode under a matched supplier, gives a plain Fare. fareJson must be non-null;
     * missing keys read as "" or 0.
     */
    public static Fare create(JSONObject request, JSONObject route, JSONObject fareJson) {
        Fare fare = new Fare();
        if (fareJson.optString("supplier").equalsIgnoreCase("TFL")) {
            if (fareJson.optString("mode").equalsIgnoreCase("UNDERGROUND")) {
                fare = new UndergroundFare();
                UndergroundFare uFare = (UndergroundFare)fare;
                uFare.ticketType = fareJson.optString("ticket_type");
                uFare.ticketTime = fareJson.optString("ticket_time");
                uFare.exactCost = fareJson.optInt("exact_cost");
                uFare.passengerType = fareJson.optString("passenger_type");
            } else if (fareJson.optString("mode").equalsIgnoreCase("BUS")) {
                fare = new BusFare();
                BusFare busFare = (BusFare)fare;
                busFare.passengerType = fareJson.optString("passenger_type");
                busFare.ticketType = fareJson.optString("ticket_type");
                busFare.estimatedCost = fareJson.optInt("estimated_cost");
                busFare.duration = fareJson.optInt("duration");
            }
        } else if (fareJson.optString("supplier").equalsIgnoreCase("UBER")) {
            fare = new UberFare();
        } else if (fareJson.optString("mode").equalsIgnoreCase("WALK")) {
            fare = new WalkFare();
            WalkFare wf = (WalkFare)fare;
            wf.duration = fareJson.optInt("duration");
            // For a walking fare the supplier becomes the mode text, such as "walk", and the
            // WalkFare check below keeps it instead of overwriting it with the supplier key.
            fare.supplier = fareJson.optString("mode");
        }
        fare.rawJson = fareJson;
        // This runs for every result, so even a plain Fare or an UberFare gets the passenger type
        // that isAdult, isPromotion and isPayAsYouGoAdult read.
        fare.passengerType = fareJson.optString("passenger_type");
        fare.mode = fareJson.optString("mode");
        fare.supplier = fare instanceof WalkFare ? fare.supplier : fareJson.optString("supplier");
        fare.sourceJson = fareJson;
        fare.request = request;
        fare.route = route;
        return fare;
    }
}
