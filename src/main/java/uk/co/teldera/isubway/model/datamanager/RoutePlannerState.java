/*
 * Static holders for the route planner's current results, selection and endpoints, shared by any
 * code that reads or writes them; none are synchronized and every reference field starts null.
 */
package uk.co.teldera.isubway.model.datamanager;

import java.util.ArrayList;

import org.json.JSONObject;

import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.routeplanner.RoutePlannerAlternative;
import uk.co.teldera.isubway.model.routeplanner.RouteResult;

public class RoutePlannerState {
    public static RouteResult currentPlanner;
    public static JSONObject fastestJourney;
    public static ArrayList<RouteResult> onlineRoutes;

    public static ArrayList<RoutePlannerAlternative> alternatives;
    public static int selectedIndex = -1;

    /**
     * Copied once from DataManager.currentIndex when this class is first initialised, so later
     * changes to currentIndex do not update it.
     */
    public static int initialIndex = DataManager.currentIndex;

    public static ArrayList<RouteResult> multiModalRoutes;
    public static JSONObject cheapestJourney;

    public static SearchableLocation fromLocation;
    public static SearchableLocation toLocation;
}
