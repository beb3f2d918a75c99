/*
 * Holds one planned route for display: its raw route, live and labs JSON payloads plus fastest and
 * cheapest variants, the origin and destination, legs, stations and alternatives, and list state
 * such as expansion and the selected alternative. Each field is a plain set/get pair with no
 * validation or copying, so callers share the stored lists and objects. Only the price has a
 * derived view, built from the stored pence value.
 */
package uk.co.teldera.isubway.model.routeplanner;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.datamanager.StationData;

public class RouteResult {
    private JSONObject routeJson, liveJson, labsJson;
    private SearchableLocation origin, destination;
    private boolean expanded;
    private String summary;
    /**
     * Starts at -1 until setPriceInPence is called; getFormattedPrice does not check for this
     * value.
     */
    private int priceInPence = -1;

    /**
     * The list fields start as null and stay null until their setters run, so readers must handle
     * null; the getters hand back the same list instance that was set.
     */
    private ArrayList<RouteResultLeg> legs = null;
    private ArrayList<StationData> alternatives = null;
    /**
     * Starts at 0 and is never checked against the size of any list held here.
     */
    private int selectedIndex = 0;
    private boolean multiModal = false;
    private ArrayList<StationData> stations = null;
    private int duration;
    private boolean offline;
    private JSONObject fastestJson, cheapestJson;

    public String getSummary() {
        return this.summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    public void setLegs(ArrayList<RouteResultLeg> legs) {
        this.legs = legs;
    }

    public ArrayList<RouteResultLeg> getLegs() {
        return legs;
    }

    public void setAlternatives(ArrayList<StationData> alternatives) {
        this.alternatives = alternatives;
    }

    public ArrayList<StationData> getAlternatives() {
        return this.alternatives;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    public void setRouteJson(JSONObject routeJson) {
        this.routeJson = routeJson;
    }

    public void setLiveJson(JSONObject liveJson) {
        this.liveJson = liveJson;
    }

    public JSONObject getRouteJson() {
        return this.routeJson;
    }

    public JSONObject getLiveJson() {
        return this.liveJson;
    }

    public void setLabsJson(JSONObject labsJson) {
        this.labsJson = labsJson;
    }

    public JSONObject getLabsJson() {
        return labsJson;
    }

    public void setMultiModal(boolean multiModal) {
        this.multiModal = multiModal;
    }

    public boolean isMultiModal() {
        return multiModal;
    }

    public SearchableLocation getOrigin() {
        return this.origin;
    }

    public void setOrigin(SearchableLocation origin) {
        this.origin = origin;
    }

    public SearchableLocation getDestination() {
        return this.destination;
    }

    public void setDestination(SearchableLocation destination) {
        this.destination = destination;
    }

    public void setPriceInPence(int price) {
        this.priceInPence = price;
    }

    public int getPriceInPence() {
        return priceInPence;
    }

    /**
     * Divides the pence by 100 as a double and formats with exactly two decimals after a pound
     * sign, e.g. 250 gives "£2.50" and 5 gives "£0.05". DecimalFormat uses the default locale, so
     * the decimal separator can differ by device.
     */
    public String getFormattedPrice() {
        DecimalFormat df = new DecimalFormat("0.00");
        String strPrice = "\u00A3" + df.format(priceInPence/100d);

        return strPrice;
    }

    public void setStations(ArrayList<StationData> stations) {
        this.stations = stations;
    }

    public ArrayList<StationData> getStations() {
        return stations;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setFastestJson(JSONObject fastestJson) {
        this.fastestJson = fastestJson;
    }

    public JSONObject getFastestJson() {
        return fastestJson;
    }

    public void setCheapestJson(JSONObject cheapestJson) {
        this.cheapestJson = cheapestJson;
    }

    public JSONObject getCheapestJson() {
        return cheapestJson;
    }
}
