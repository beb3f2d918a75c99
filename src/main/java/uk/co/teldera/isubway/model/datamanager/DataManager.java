/*
 * Builds one RouteGraph per configured map into a static list and serves them by index. loadGraphs
 * holds a shared string-literal lock for its whole run, and the getters poll under that same lock,
 * so they see either no graphs or all of them, never a partial set.
 */
package uk.co.teldera.isubway.model.datamanager;

import java.util.ArrayList;

import uk.co.teldera.isubway.model.ConfigManager;
import uk.co.teldera.isubway.utils.Logger;

public class DataManager {
    public static int currentIndex = 0;
    private static ArrayList<RouteGraph> graphs = new ArrayList<RouteGraph>();

    public static RouteGraph getGraph(int i) {

        RouteGraph result = null;

        // Spins with no timeout until index i exists, so calling before loadGraphs, or with i at
        // or beyond the map count, never returns.
        while (result == null) {
            synchronized ("") {
                if (graphs.size() > i) {
                    result = graphs.get(i);
                }
            }
        }

        return result;
    }

    public static RouteGraph getCurrentGraph() {

        RouteGraph result = null;

        while (result == null) {
            synchronized ("") {
                if (graphs.size() > currentIndex) {
                    result = graphs.get(currentIndex);
                }
            }
        }

        return result;
    }

    public static void loadGraphs() {

        synchronized ("") {
            int mapCount = ConfigManager.getInstance().getMapCount();
            long start = System.currentTimeMillis();

            for (int i = 0; i < mapCount; i++) {
                RouteGraph routeGraph = new RouteGraph(i);
                // List position equals the constructor argument i; a second loadGraphs call
                // appends another set after the first, and the getters keep returning the first
                // set.
                graphs.add(routeGraph);

                Logger.d("SUBWAYAPP", "Loading DataManager;  stations: "
                        + routeGraph.getStationCount());
            }

            long end = System.currentTimeMillis();
            Logger.d("SUBWAYAPP", "Loading DataManager; Start: " + start);
            Logger.d("SUBWAYAPP", "Loading DataManager;   End: " + end);
            Logger.d("SUBWAYAPP",
                    "Loading DataManager;  Time: " + (end - start));
        }
    }
}
