/*
 * Static helpers that turn route-planner JSON and searchable locations into model values, and pick
 * a single route or fare from result arrays. Coordinates come from the route graph for stations or
 * from "lat,lng" strings. Stop and line codes try an mxd_ key first, then a fallback key. Times,
 * durations and costs are parsed from strings, and bad input either throws or, inside loops, is
 * skipped. getCheapestFare and getFastestRoute each map candidate JSON objects to an integer
 * score, then return the key with the smallest score, or null when none qualified. A child-height
 * value is also kept in its own shared preferences file.
 */
package uk.co.teldera.isubway.utils;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.teldera.isubway.model.OtherStop;
import uk.co.teldera.isubway.model.Place;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.RoutePlannerState;
import uk.co.teldera.isubway.model.datamanager.RouteGraph;
import uk.co.teldera.isubway.model.datamanager.StationData;
import uk.co.teldera.isubway.model.routeplanner.RouteResultLeg;

public class RouteJsonUtils {

    /** Stores the route summary child height. */
    public static void saveChildHeight(int height, Context pContext) {
        // A null context makes this a no-op rather than throwing.
        if (pContext != null) {
            pContext.getSharedPreferences("RouteSummaryChildHeight", Context.MODE_PRIVATE).edit().putInt("ChildHeight", height).apply();
        }
    }

    /** Getting child element height*/
    public static int getChildHeight(Context pContext) {
        // Returns 0 both for a null context and when no height was ever saved.
        int height = 0;
        if (pContext != null) {
            height = pContext.getSharedPreferences("RouteSummaryChildHeight", Context.MODE_PRIVATE).getInt("ChildHeight", 0);
        }
        return height;
    }

    public static LatLng getLatLng(SearchableLocation pLocation) {
        LatLng lLatLng;
        // Stations take their coordinates from the graph at RoutePlannerState.initialIndex as
        // strings; other locations must carry a "lat,lng" string.
        if (pLocation.getType() == SearchableLocation.Type.STATION) {
            int lStationId = pLocation.getId();
            String lLatitude = DataManager.getGraph(RoutePlannerState.initialIndex).getStationLatitude(lStationId);
            String lLongitude = DataManager.getGraph(RoutePlannerState.initialIndex).getStationLongitude(lStationId);
            lLatLng = new LatLng(Double.parseDouble(lLatitude), Double.parseDouble(lLongitude));
        } else {
            // A string without a comma throws on lCoords[1], and a non-numeric part throws
            // NumberFormatException; parseLatLng returns null in those cases instead.
            String[] lCoords = pLocation.getCoordinates().split(",");
            lLatLng = new LatLng(Double.parseDouble(lCoords[0]), Double.parseDouble(lCoords[1]));
        }
        return lLatLng;
    }

    public static Place parsePlace(JSONObject object) {
        String splitSign = "geo:lat";
        // Picks the key style from whether "geo:lat" exists: with it, "geo:lat" and "geo:long" are
        // read, otherwise "geo_lat" and "geo_long"; either coordinate missing becomes 0.
        if (object.has(splitSign)) {
            splitSign = ":";
        } else {
            splitSign = "_";
        }
        Place place = new Place();
        place.setLatitude(object.optDouble("geo" + splitSign + "lat", 0));
        place.setLongitude(object.optDouble("geo" + splitSign + "long", 0));
        place.setName(object.optString("name"));
        return place;
    }

    public static String getGeometryCoords(JSONObject pObject) {
        // Null means the object has no geometry key; a geometry without coords yields an empty
        // string from optString.
        String lPolyLineCoordinates = null;
        if (pObject.has("geometry")) {
            JSONObject lGeometry = pObject.optJSONObject("geometry");
            lPolyLineCoordinates = lGeometry.optString("coords");
        }
        return lPolyLineCoordinates;
    }

    public static String getStopCode(JSONObject pObject) {
        String lStopCode = pObject.optString("mxd_stop_code");
        // optString returns an empty string for a missing key, so both a missing and an empty
        // mxd_stop_code fall back to "code", which may itself be empty.
        if (lStopCode.length() == 0) {
            lStopCode = pObject.optString("code");
        }
        return lStopCode;
    }

    public static String getLineCode(JSONObject pObject) {
        String lLineCode = pObject.optString("mxd_line_code");
        // Same fallback rule as getStopCode, with service_code as the second key.
        if (lLineCode.length() == 0) {
            lLineCode = pObject.optString("service_code");
        }
        return lLineCode;
    }

    public static int getStationId(SearchableLocation pLocation, RouteGraph pGraph) {
        // -1 is returned when a non-station location's coordinates do not split into exactly two
        // parts.
        int lStationId = -1;
        if (pLocation.getType() == SearchableLocation.Type.STATION) {
            lStationId = pLocation.getId();
        } else {
            LatLng latLng = parseLatLng(pLocation.getCoordinates());
            if (latLng != null) {
                lStationId = pGraph.findNearestStation(latLng);
            }
        }
        return lStationId;
    }

    public static LatLng parseLatLng(String pLatLngString) {
        // split drops trailing empty parts, so "40.7," gives one part and returns null, while
        // "40.7,-73.9" gives LatLng(40.7, -73.9); non-numeric parts still throw.
        String[] lCoords = pLatLngString.split(",");
        LatLng latLng = null;
        if (lCoords.length == 2) {
            latLng = new LatLng(Double.parseDouble(lCoords[0]), Double.parseDouble(lCoords[1]));
        }
        return latLng;
    }

    public static StationSearchResult parseStationSearchResult(JSONObject pObject, ArrayList<StationData> pStationData) {
        RouteGraph lGraph = DataManager.getCurrentGraph();
        String lStopCode = getStopCode(pObject);
        // Null is returned when the stop code is empty or not found in the current graph.
        StationSearchResult lStationSearchResult = null;
        if ("newyork".equals("newyork")) {
            if (lStopCode.length() > 0 && lGraph.getStationByStopCode(lStopCode) != null) {
                StationData lStation = lGraph.getStationByStopCode(lStopCode);
                lStationSearchResult = new StationSearchResult(lGraph.getStationName(lStation.id), (short) lStation.id, SearchableLocation.Type.STATION);
                // Appends the station to the caller's list only if contains() finds no equal
                // entry, so repeated stops are added once.
                if (!pStationData.contains(lStation))
                    pStationData.add(lStation);
            }
        } else {
            if (lGraph.getStationByStopCode(lStopCode) != null) {
                StationData lStation = lGraph.getStationByStopCode(lStopCode);
                lStationSearchResult = new StationSearchResult(lGraph.getStationName(lStation.id), (short) lStation.id, SearchableLocation.Type.STATION);
                if (!pStationData.contains(lStation))
                    pStationData.add(lStation);
            }
        }
        return lStationSearchResult;
    }

    public static Date parseTime(JSONObject pObject) throws Exception {
        Date lStartTime;
        // "time_timezone" is read as a local wall-clock time in the device's default zone, with no
        // offset in the text.
        if (pObject.has("time_timezone")) {
            SimpleDateFormat startTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale
                    .getDefault());
            String startTime = pObject
                    .optString("time_timezone");
            lStartTime = startTimeFormat.parse(startTime);

        } else {
            // Otherwise "time" must end with an RFC 822 offset such as +0000, matched by the Z
            // pattern; a missing key gives an empty string, which makes parse throw.
            SimpleDateFormat startTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale
                    .getDefault());
            startTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String startTime = pObject
                    .optString("time");
            lStartTime = startTimeFormat.parse(startTime);
        }
        return lStartTime;
    }

    public static OtherStop parseOtherStop(JSONObject pObject, String pMode) {
        // Uses the same key-style choice as parsePlace, so a stop without coordinates also gets 0,
        // 0.
        String splitSign = "geo:lat";
        if (pObject.has(splitSign)) {
            splitSign = ":";
        } else {
            splitSign = "_";
        }
        OtherStop stop = new OtherStop();
        stop.setLatitude(pObject.optDouble("geo" + splitSign + "lat", 0));
        stop.setLongitude(pObject.optDouble("geo" + splitSign + "long", 0));
        stop.setName(pObject.optString("name"));
        stop.setCode(getStopCode(pObject));
        stop.setModeType(pMode);
        return stop;
    }

    public static int getDurationMinutes(JSONObject pObject) throws Exception {
        // "duration" holds milliseconds as an integer string; integer division truncates, so
        // "150000" gives 150 seconds and then 2 minutes.
        return Integer.parseInt(pObject
                .getString("duration"))
                / 1000 / 60;
    }

    public static RouteResultLeg.JourneyPlannerResultLegMode parseLegMode(String pModeString) {
        RouteResultLeg.JourneyPlannerResultLegMode lMode = null;
        // Matching is case-sensitive and exact; TRANSIT, UNDERGROUND, SUBWAY and TRAIN all map to
        // Subway, and any unlisted string returns null.
        switch (pModeString) {
            case "WALK":
                lMode = RouteResultLeg.JourneyPlannerResultLegMode.Walking;
                break;
            case "TRANSIT":
                lMode = RouteResultLeg.JourneyPlannerResultLegMode.Subway;
                break;
            case "UNDERGROUND":
                lMode = RouteResultLeg.JourneyPlannerResultLegMode.Subway;
                break;
            case "SUBWAY":
                lMode = RouteResultLeg.JourneyPlannerResultLegMode.Subway;
                break;
            case "BUS":
                lMode = RouteResultLeg.JourneyPlannerResultLegMode.Bus;
                break;
            case "TRAIN":
                lMode = RouteResultLeg.JourneyPlannerResultLegMode.Subway;
                break;
            case "RAIL":
                lMode = RouteResultLeg.JourneyPlannerResultLegMode.Rail;
                break;
            case "BICYCLE":
                lMode = RouteResultLeg.JourneyPlannerResultLegMode.Bicycle;
                break;
            case "CAR":
                lMode = RouteResultLeg.JourneyPlannerResultLegMode.Car;
                break;
            case "WAIT":
                lMode = RouteResultLeg.JourneyPlannerResultLegMode.Wait;
                break;
            case "TRAM":
                lMode = RouteResultLeg.JourneyPlannerResultLegMode.Tram;
                break;
        }

        return lMode;
    }

    public static Boolean isAdultPayAsYouGo(JSONObject pLeg) {

        Boolean isDiscounted = false;
        String lMode = pLeg.optString("mode");
        if (lMode.equalsIgnoreCase("UNDERGROUND")) {
            String lPassengerType = pLeg.optString("passenger_type");
            String lTicketTime = pLeg.optString("ticket_time");
            String lTicketType = pLeg.optString("ticket_type");

            // Underground needs an exact ticket type (any case) and excludes the "Off Peak" ticket
            // time; passenger type is compared ignoring case.
            if (lPassengerType.equalsIgnoreCase("Adult") && !lTicketTime.equalsIgnoreCase("Off Peak") && lTicketType.equalsIgnoreCase("pay as you go")) {
                isDiscounted = true;
            }
        } else {
            String lPassengerType = pLeg.optString("passenger_type");
            String lTicketType = pLeg.optString("ticket_type");

            // Other modes only need the ticket type to contain the lower-case phrase, and the
            // check is case-sensitive.
            if (lPassengerType.equalsIgnoreCase("Adult") && lTicketType.contains("pay as you go")) {
                isDiscounted = true;
            }
        }
        return isDiscounted;
    }

    public static JSONObject getCheapestFare(JSONArray pFares) {
        Map<JSONObject, Integer> lFares = new HashMap<>();
        for (int i = 0; i < pFares.length(); i++) {
            try {
                // Bus and underground fares count only when they are adult pay-as-you-go; fares
                // for other modes always count.
                if (pFares.getJSONObject(i).optString("mode").equalsIgnoreCase("bus") || pFares.getJSONObject(i).optString("mode").equalsIgnoreCase("underground")) {
                    if (!isAdultPayAsYouGo(pFares.getJSONObject(i))) {
                        continue;
                    }
                }
                // Cost keys are tried in order estimated_cost, exact_cost, estimate_low; a fare
                // with none of them is left out, and a non-integer cost throws and is skipped.
                if (pFares.getJSONObject(i).has("estimated_cost")) {
                    String lFare = pFares.getJSONObject(i).getString("estimated_cost");
                    lFares.put(pFares.getJSONObject(i), Integer.parseInt(lFare));
                } else if (pFares.getJSONObject(i).has("exact_cost")) {
                    String lFare = pFares.getJSONObject(i).getString("exact_cost");
                    lFares.put(pFares.getJSONObject(i), Integer.parseInt(lFare));
                } else if (pFares.getJSONObject(i).has("estimate_low")) {
                    String lFare = pFares.getJSONObject(i).getString("estimate_low");
                    lFares.put(pFares.getJSONObject(i), Integer.parseInt(lFare));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Map.Entry<JSONObject, Integer> lCheapestMap = null;
        // A strictly smaller value replaces the current pick, so among equal costs the one met
        // first in HashMap order wins; for costs 250 and 170, the 170 fare is returned.
        for (Map.Entry<JSONObject, Integer> entry : lFares.entrySet()) {
            if (lCheapestMap == null || lCheapestMap.getValue() > entry.getValue()) {
                lCheapestMap = entry;
            }
        }
        if (lCheapestMap != null)
            return lCheapestMap.getKey();
        else
            return null;
    }

    /** Returns the route whose final underground, train or walk leg has the smallest end time. */
    public static JSONObject getFastestRoute(JSONArray pRoutes) {
        Map<JSONObject, Integer> lShortestRoutes = new HashMap<>();
        for (int i = 0; i < pRoutes.length(); i++) {
            JSONObject lRoute = pRoutes.optJSONObject(i);
            try {
                int lRouteTime = 0;
                if (lRoute.has("leg_list")) {
                    JSONArray lLegList = lRoute.optJSONArray("leg_list");
                    boolean isWalkingPath = false;
                    // A route made of one walking leg is never scored, so it cannot be returned.
                    if (lLegList.length() == 1 && lLegList.optJSONObject(0).optString("mode").equalsIgnoreCase("walk")) {
                        isWalkingPath = true;
                    }
                    if (!isWalkingPath) {
                        for (int j = 0; j < lLegList.length(); j++) {
                            JSONObject lLegObject = lLegList.optJSONObject(j);
                            if (lLegObject.optString("mode").equalsIgnoreCase("underground") || lLegObject.optString("mode").equalsIgnoreCase("train") || lLegObject.optString("mode").equalsIgnoreCase("walk")) {
                                // Only the last leg sets the time, and only when its mode is
                                // underground, train or walk; otherwise the time stays 0.
                                if (j == lLegList.length() - 1) {
                                    JSONObject lEndObject = lLegList.optJSONObject(j).optJSONObject("end");
                                    String lRouteTimeString = lEndObject.optString("time_machine");
                                    // time_machine must be an integer string; a parse failure, or
                                    // a last leg without an end object, is caught below and the
                                    // route is skipped.
                                    lRouteTime = Integer.parseInt(lRouteTimeString);
                                }
                            }
                        }
                    }
                }
                // A zero time means no qualifying end time was found, so the route is left out of
                // the comparison.
                if (lRouteTime != 0)
                    lShortestRoutes.put(pRoutes.optJSONObject(i), lRouteTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Map.Entry<JSONObject, Integer> lFastestMap = null;
        for (Map.Entry<JSONObject, Integer> entry : lShortestRoutes.entrySet()) {
            // Lowest end time wins; for values 900 and 840, the 840 route is returned, with ties
            // decided by HashMap iteration order.
            if (lFastestMap == null || entry.getValue() < lFastestMap.getValue()) {
                lFastestMap = entry;
            }
        }
        if (lFastestMap != null)
            return lFastestMap.getKey();
        else
            return null;
    }

}
