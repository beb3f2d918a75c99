/*
 * Adapts TransitNetwork to the app: nodes are RouteNode objects, data files are read from the
 * app's assets, and stations can be found by distance from a LatLng. The overridden findRoute
 * forwards to findRouteNodes, which calls the superclass search and returns its nodes typed as
 * RouteNode, so callers of either method get parcelable nodes.
 */
package uk.co.teldera.isubway.model.datamanager;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.geocode.LocationHelper;

public class RouteGraph extends TransitNetwork {

    /**
     * findRouteNodes casts each returned node to RouteNode, which relies on the nodes coming from
     * this factory.
     */
    @Override
    protected RouteNodeBase newRouteNode(short nodeIndex) {
        return new RouteNode(nodeIndex);
    }

    @Override
    public RouteNodeBase[] findRoute(int startStation, int endStation,
            boolean walking, int lineMask) {
        return RouteGraph.this.findRouteNodes(startStation, endStation,
                walking, lineMask);
    }

    public RouteGraph(int version) {
        super(version);
    }

    public RouteNode[] findRouteNodes(int startStation, int endStation,
            boolean walking, int lineMask) {
        // Calling super.findRoute skips the override above; calling findRoute here would recurse
        // without end.
        RouteNodeBase[] routeNodes = super.findRoute(startStation, endStation,
                walking, lineMask);

        if (routeNodes == null) {
            return null;
        }

        RouteNode[] routeNodesRet = new RouteNode[routeNodes.length];
        for (int i = 0; i < routeNodes.length; ++i) {
            routeNodesRet[i] = (RouteNode) routeNodes[i];
        }
        return routeNodesRet;
    }

    @Override
    protected InputStream openFile(String filename) throws IOException {
		// Names are resolved inside the app's assets; a missing file raises IOException to the
		// caller.
		return SubwayApplication.getAppContext().getAssets().open(filename);
    }

    public int findNearestStation(LatLng point) {
        // -1 is returned when no enabled station exists; the strict comparison below keeps the
        // first of two equally distant stations.
        int destStationId = -1;
        int closestDistance = Integer.MAX_VALUE;
        double latitude = point.latitude;
        double longitude = point.longitude;

        for (Integer index : getStationIds()) {

             if (!findStationById(index).enabled) {
                continue;
             }

            int distance = LocationHelper
                    .distanceMeters(latitude, longitude,
                            Double.parseDouble(getStation(index).latitude), Double
                                    .parseDouble(getStation(index).longitude));

            if (distance < closestDistance) {
                closestDistance = distance;
                destStationId = index;
            }
        }

        return destStationId;
    }

    public ArrayList<Integer> findNearestStations(LatLng point, int limit) {
        ArrayList<Integer> destStations = new ArrayList<Integer>(limit);
        ArrayList<Integer> destDistances = new ArrayList<Integer>(limit);

        // Both lists are prefilled with limit placeholder slots (station 0, distance
        // Integer.MAX_VALUE), so with fewer stations than limit the tail of the result holds
        // station 0.
        for (int i = 0; i < limit; ++i) {
            destDistances.add(i, Integer.MAX_VALUE);
            destStations.add(i, 0);
        }

        double latitude = point.latitude;
        double longitude = point.longitude;

        for (Integer index : getStationIds()) {

            // Unlike findNearestStation, disabled stations are included and the result holds each
            // station's id field rather than the iteration key.
            StationData currentDestination = getStation(index);

            int distance = LocationHelper.distanceMeters(latitude, longitude,
                    Double.parseDouble(currentDestination.latitude),
                    Double.parseDouble(currentDestination.longitude));

            int count = 0;
            while (count < limit) {
                if (distance < destDistances.get(count)) {
                    // Insert before the first farther slot, then drop the entry pushed to index
                    // limit: with limit 2 and distances 5 and MAX, a distance of 3 gives 3, 5, MAX
                    // and then 3, 5.
                    destStations.add(count, currentDestination.id);
                    destDistances.add(count, distance);
                    destStations.remove(limit);
                    destDistances.remove(limit);
                    break;
                } else {
                    count++;
                }
            }
        }
        return destStations;
    }
}
