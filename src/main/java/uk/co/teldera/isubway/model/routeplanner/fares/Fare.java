package uk.co.teldera.isubway.model.routeplanner.fares;

import org.json.JSONObject;

public class Fare {


    String passengerType;
    public String supplier;
    public String mode;
    public JSONObject sourceJson;
    JSONObject rawJson;

    public JSONObject route, request;

    /**
     * Picks the subclass by supplier, then by mode, ignoring case. Any other combination, such as
     * an unlisted mode under a matched supplier, gives a plain Fare. f must be non-null; missing
     * keys read as "" or 0.
     */
    public static Fare create(JSONObject request, JSONObject route, JSONObject f) {
        Fare fare = new Fare();
        if (f.optString("supplier").equalsIgnoreCase("TFL")) {
            if (f.optString("mode").equalsIgnoreCase("UNDERGROUND")) {
                fare = new UndergroundFare();
                UndergroundFare uFare = (UndergroundFare)fare;
                uFare.ticketType = f.optString("ticket_type");
                uFare.ticketTime = f.optString("ticket_time");
                uFare.exactCost = f.optInt("exact_cost");
                uFare.passengerType = f.optString("passenger_type");
            } else if (f.optString("mode").equalsIgnoreCase("BUS")) {
                fare = new BusFare();
                BusFare busFare = (BusFare)fare;
                busFare.passengerType = f.optString("passenger_type");
                busFare.ticketType = f.optString("ticket_type");
                busFare.estimatedCost = f.optInt("estimated_cost");
                busFare.duration = f.optInt("duration");
            }
        } else if (f.optString("supplier").equalsIgnoreCase("UBER")) {
            fare = new UberFare();
        } else if (f.optString("mode").equalsIgnoreCase("WALK")) {
            fare = new WalkFare();
            WalkFare wf = (WalkFare)fare;
            wf.duration = f.optInt("duration");
            fare.supplier = f.optString("mode");
        }
        // The common fields are set last for every type, so a fare built here never has a null
        // passengerType, which the subclass checks rely on.
        fare.rawJson = f;
        fare.passengerType = f.optString("passenger_type");
        fare.mode = f.optString("mode");
        fare.supplier = fare instanceof WalkFare ? fare.supplier : f.optString("supplier");
        fare.sourceJson = f;
        fare.request = request;
        fare.route = route;
        return fare;
    }
}
