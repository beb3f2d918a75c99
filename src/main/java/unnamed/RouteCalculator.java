package unnamed;

import java.util.ArrayList;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.datamanager.RouteNode;
import uk.co.teldera.isubway.model.routeplanner.PathFinder;

/**
 * The offline route between two stations, found by the app's PathFinder for the chosen time
 * zone: the fastest route, or with fastest off the one with fewest changes.
 */
public class RouteCalculator {
	private final int fromStationId;
	private final int toStationId;
	private final boolean fastest;

	public RouteCalculator(final int fromStationId, final int toStationId, final boolean fastest, final int routeType) {
		this.fromStationId = fromStationId;
		this.toStationId = toStationId;
		this.fastest = fastest;
	}

	public ArrayList<RouteResult> calculate() {
		final ArrayList<RouteResult> results = new ArrayList<RouteResult>();
		final ArrayList<RouteNode> nodes = new PathFinder(fromStationId, toStationId, fastest,
				SubwayApplication.getInstance().getDatabase().getCurrentTimeZone()).findRoute();
		for (RouteNode node : nodes) {
			results.add(new RouteResult(node.nodeIndex, node.prevLinkIndex));
		}
		return results;
	}
}
