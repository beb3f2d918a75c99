/*
 * Finds a route between two station ids by asking the graph that DataManager holds for the index
 * in RoutePlannerState, using the stairs flag and mode given at construction.
 */
package uk.co.teldera.isubway.model.routeplanner;

import java.util.ArrayList;
import java.util.Arrays;

import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.RouteNode;
import uk.co.teldera.isubway.model.datamanager.RoutePlannerState;
import uk.co.teldera.isubway.utils.Logger;

public class PathFinder {

    private int fromId, toId, mode;
    private boolean avoidStairs;

    public PathFinder(int fromId, int toId, boolean avoidStairs, int mode) {
        this.fromId = fromId;
        this.toId = toId;
        this.avoidStairs = avoidStairs;
        this.mode = mode;
    }

    public ArrayList<RouteNode> findRoute() {
        ArrayList<RouteNode> emptyResult = new ArrayList<>(0);

        ArrayList<RouteNode> routeArray = null;
        RouteNode[] routeNodes;

        // A null graph or a null node array from findRouteNodes raises NullPointerException here,
        // which is logged and turned into an empty list, so findRoute never returns null.
        try {
            routeNodes = DataManager.getGraph(RoutePlannerState.initialIndex).findRouteNodes(fromId, toId, avoidStairs, mode);
            routeArray = new ArrayList<>(Arrays.asList(routeNodes));
        } catch (java.lang.NullPointerException npe) {
            Logger.debug("PathFinder", "Failed to load route.");
            return emptyResult;
        }

        return routeArray;
    }
}
