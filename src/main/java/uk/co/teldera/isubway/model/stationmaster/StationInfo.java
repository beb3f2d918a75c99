/*
 * Wraps a station-information JSON document and exposes building facts, ticketing areas, platforms
 * and map links as strings or small view objects. Every getter walks the tree again from
 * response.station, which may be an object or an array whose first element is used. Each level
 * falls back to an empty object or array when missing, so most getters return empty strings rather
 * than throwing. Ticketing and Platform are inner classes over single JSON objects from the
 * ticketing-array and line-platform-array sections, addressed by position below the matching
 * count.
 */
package uk.co.teldera.isubway.model.stationmaster;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationInfo {

    private JSONObject json;

    public StationInfo(String jsonString) {

        // Any exception from parsing is caught and replaced with an empty object, so every later
        // lookup falls through to its default.
        try {
            json = new JSONObject(jsonString);
        } catch (Exception e) {
            json = new JSONObject();
            e.printStackTrace();
        }

    }

    /**
     * Accepts 'station' as either a single object or an array, taking element 0 of an array. An
     * empty array or a missing 'response' gives a new empty object.
     */
    private JSONObject getStationObject() {
        try {
            Object obj = json.getJSONObject("response").opt("station");
            if(obj instanceof JSONObject) {
                return (JSONObject)obj;
            } else {
                JSONArray jsonArray = (JSONArray)obj;
                if(jsonArray.length() > 0) {
                    return jsonArray.getJSONObject(0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Walks station, then building-array, then building. A missing level gives an empty object, so
     * the building getters below return '' through optString.
     */
    private JSONObject getBuildingObject() {
        try {
            return getStationObject().getJSONObject("building-array").getJSONObject("building");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Unlike the other lookups, this returns null rather than an empty object when building-array
     * is missing.
     */
    public JSONObject getBuildingArray(){
        try {
            return getStationObject().getJSONObject("building-array");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Treats null, an empty string and '--' as blank, so a field sent as '--' counts as having no
     * data.
     */
    public static boolean isBlank(String str) {
        return str == null || str.length() == 0 || str.equalsIgnoreCase("--");
    }

    /**
     * Lowercases the whole string with the UK locale and uppercases only the first character, so
     * 'BAKER STREET' becomes 'Baker street'. Null and empty input are returned unchanged.
     */
    public static String capitalize(String s) {
        if (s == null || s.length() <= 0) {
            return s;
        } else {
            StringBuilder sb = new StringBuilder(s.toLowerCase(Locale.UK));
            char first = sb.charAt(0);
            first = Character.toUpperCase(first);
            sb.setCharAt(0, first);
            return sb.toString();
        }
    }

    /**
     * Description of building
     */
    public String getDescription() {
        return getBuildingObject().optString("description");
    }

    /**
     * Description of history
     */
    public String getHistory() {
        return getBuildingObject().optString("history");
    }

    /**
     * Description of what to look out for
     */
    public String getLookoutFor() {
        return getBuildingObject().optString("lookoutfor");
    }

    /**
     * Description of travel tip
     */
    public String getTravelTip() {
        return getBuildingObject().optString("traveltip");
    }

    /**
     * Description of fun fact
     */
    public String getFunFact() {
        return getBuildingObject().optString("fun_fact");
    }

    /**
     * Access to the station
     */
    public String getAccessIntoStation() {
        return getBuildingObject().optString("access_into_station");
    }

    /**
     * Lift count in the station
     */
    public String getLiftCount() {
        return getBuildingObject().optString("lift_count");
    }

    /**
     * Escalator count in the station
     */
    public String getEscalatorCount() {
        return getBuildingObject().optString("escalator_count");
    }

    /**
     * Information about car park, if any
     */
    public String getCarPark() {
        return getBuildingObject().optString("car_park");
    }

    /**
     * Information about bike parking facilities, if any
     */
    public String getBikeRack() {
        return getBuildingObject().optString("bike_rack");
    }

    /**
     * Information about taxi rank facilities, if any
     */
    public String getTaxiRank() {
        return getBuildingObject().optString("taxi_rank");
    }

    /**
     * Information about toilets
     */
    public String getToilets() {
        return getBuildingObject().optString("toilets");
    }

    /**
     * Extra information about toilets
     */
    public String getToiletsDetails() {
        return getBuildingObject().optString("toilets_details");
    }

    /**
     * Information about shops & businesses
     */
    public String getShopsBusinesses() {
        return getBuildingObject().optString("shops_businesses");
    }

    /**
     * Information about click and collect
     */
    public String getClickCollect() {
        return getBuildingObject().optString("click_collect");
    }

    /**
     * Array of bus route numbers
     */
    public String[] getBuses() {
        // optString gives '' for a missing key, and ''.split(',') yields a one-element array
        // holding '', so missing bus data arrives as length 1, not 0. '12,34' gives {'12','34'}.
        String csv = getBuildingObject().optString("buses");
        if (csv != null) {
            return csv.split(",");
        }
        return new String[0];
    }

    /**
     * A single 'ticketing' object is wrapped into a one-element array, and an array is returned as
     * is. When ticketing-array exists but has no 'ticketing' key, opt returns null and the cast
     * passes null through; only a missing ticketing-array gives an empty array.
     */
    private JSONArray getTicketingArray() {
        try {
            Object obj = getStationObject().getJSONObject("ticketing-array").opt("ticketing");
            if(obj instanceof JSONObject) {
                JSONArray array = new JSONArray();
                array.put(obj);
                return array;
            } else {
                return (JSONArray)obj;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    private JSONObject getTicketingObject(int position) {
        // optJSONObject returns null when position is out of range or the entry is not an object.
        return getTicketingArray().optJSONObject(position);
    }

    /**
     * Get details of ticketing offices etc in the station
     * @param position position
     * @return an object containing various information
     */
    public Ticketing getTicketing(int position) {
        // position should be between 0 and getTicketingCount() - 1; the Ticketing wraps whatever
        // that index holds.
        return new Ticketing(getTicketingObject(position));
    }

    public int getTicketingCount() {
        // The null check covers an absent 'ticketing' key. The array is rebuilt from the JSON for
        // each of the two calls.
        if(getTicketingArray() != null) {
            return getTicketingArray().length();
        }
        return 0;
    }

    /**
     * Only an array or a single object under 'line-platform' is used, the latter wrapped in a
     * one-element array. A missing key, any other value type or a missing line-platform-array
     * yields an empty array.
     */
    private JSONArray getPlatformArray() {
        try {
            JSONObject platformsObject = getStationObject().getJSONObject("line-platform-array");
            if(platformsObject.has("line-platform")){
                Object obj = platformsObject.get("line-platform");
                if(obj instanceof JSONArray) {
                    return (JSONArray)obj;
                } else if(obj instanceof JSONObject) {
                    JSONArray array = new JSONArray();
                    array.put(obj);
                    return array;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }

    private JSONObject getPlatformObject(int position) {
        return getPlatformArray().optJSONObject(position);
    }

    /**
     * Get details of the specified platform
     *
     * @param position position
     * @return an object containing various information
     */
    public Platform getPlatform(int position) {
        // Builds a fresh Platform on each call; position should stay below getPlatformCount().
        return new Platform(getPlatformObject(position));
    }

    /**
     * Number of available platforms
     *
     * @return count
     */
    public int getPlatformCount() {
        if(getPlatformArray() != null) {
            return getPlatformArray().length();
        }
        return 0;
    }

    /**
     * A missing 'maps' object gives an empty object, so both URL getters return ''.
     */
    private JSONObject getMaps() {
        try {
            return getStationObject().getJSONObject("maps");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Three dimensional map url. May be blank
     *
     * @return url
     */
    public String getThreeDimensionalMapUrl() {
        return getMaps().optString("three_dimensional_map_url");
    }

    /**
     * Exit map url. May be blank
     *
     * @return url
     */
    public String getExitMapUrl() {
        return getMaps().optString("exit_map_url");
    }


    /**
     * Inner class over one ticketing-area object. Its getters return the raw strings, '' when
     * absent, with the office name defaulting to 'Main Entrance'.
     */
    public class Ticketing {

        private JSONObject json;

        public Ticketing(JSONObject json) {
            this.json = json;
        }

        public String getTicketOfficeName() {
            return json.optString("ticket_office_name", "Main Entrance");
        }

        public String getGatesRegularCount() {
            return json.optString("gates_regular_count");
        }

        public String getGatesWideCount() {
            return json.optString("gates_wide_count");
        }

        public String getGatesLuggageCount() {
            return json.optString("gates_luggage_count");
        }

        public String getGatesLuggageFlapsCount() {
            return json.optString("gates_luggage_flaps_count");
        }

        public String getAtmCount() {
            return json.optString("atm_count");
        }

        public String getPayphoneCount() {
            return json.optString("payphone_count");
        }

        public String getRegularMachines() {
            return json.optString("regular_machines");
        }

        public String getMiniMachines() {
            return json.optString("mini_machines");
        }

        public String getQuickMachines() {
            return json.optString("quick_machines");
        }

        public String getPaperMachines() {
            return json.optString("paper_machines");
        }

    }

    /**
     * Inner class over one platform object. Text fields return '' when absent, and the four
     * ratings come back as int, 0 when missing or not numeric.
     */
    public class Platform {
        private JSONObject json;

        public Platform(JSONObject json) {
            this.json = json;
        }

        public String getLine() {
            return json.optString("line");
        }

        public String getPlatformName() {
            return json.optString("platform");
        }

        public String getDirection() {
            return json.optString("direction");
        }

        public String getWaitingRoom() {
            return json.optString("waiting__room");
        }

        public String getMobileSignal() {
            return json.optString("mobile_signal");
        }

        public String getWifiAvailable() {
            return json.optString("wifi_available");
        }

        public String getGapUp() {
            return json.optString("gap_up");
        }

        public String getTheGap() {
            return json.optString("the_gap");
        }

        public int getFootRating() {
            return json.optInt("foot_rating");
        }

        public int getLuggageRating() {
            return json.optInt("luggage_rating");
        }

        public int getBuggyRating() {
            return json.optInt("buggy_rating");
        }

        public int getWheelchairRating() {
            return json.optInt("wheelchair_rating");
        }

        public String getLesException() {
            return json.optString("les_exception");
        }

        public String getAccessibilityPlatformsWithoutEscalators() {
            return json.optString("accessibility_platforms_without_escalators");
        }

        public String getAccessibilityStairsInfo() {
            return json.optString("accessibility_stairs_info");
        }

        public String getAccessibilityStairsCount() {
            return json.optString("accessibility_stairs_count");
        }

        public String getTimeToPlatform() {
            return json.optString("time_to_platform");
        }

        public String getGroundLevel() {
            return json.optString("ground_level");
        }
    }

}
