package unnamed;

import java.util.ArrayList;

import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.isubway.model.datamanager.ServiceTimeZone;
import uk.co.teldera.isubway.model.datamanager.StationData;
import uk.co.teldera.isubway.model.datamanager.TransitNetwork;

/**
 * The old screens' station database, read from the app's current network (DataManager's graph,
 * which each call waits for until it has loaded). Station ids and line numbers are the network's
 * indices.
 */
public class SubwayDatabase {
	/**
	 * The route planner's view of the network: per node (a station on one route of a line) its
	 * station and route, per link its minutes, end nodes and direction code.
	 */
	public short[] stationCodes;
	public byte[] stationLineOffsets;
	public short[] segmentTimes;
	public short[] segmentStarts;
	public short[] segmentEnds;
	public short[] segmentDirections;
	public TimeZoneEntry[] entries;
	private int currentTimeZone;

	/**
	 * The station and route the old screens hand on; -1 and null when none.
	 */
	public int currentStation = -1;
	public int selectedIndex = -1;
	public ArrayList<RouteResult> routeResults;
	public RouteResponse liveRoute;

	public SubwayDatabase() {
		final TransitNetwork network = network();
		stationCodes = network.getNodeStations();
		stationLineOffsets = network.getNodeLines();
		segmentTimes = network.getLinkWeights();
		segmentStarts = network.getLinkStarts();
		segmentEnds = network.getLinkEnds();
		segmentDirections = network.getLinkDirections();
		final ServiceTimeZone[] zones = network.getTimeZones();
		entries = new TimeZoneEntry[zones.length];
		for (int i = 0; i < zones.length; i++) {
			entries[i] = new TimeZoneEntry();
			entries[i].id = zones[i].flags;
			entries[i].name = zones[i].getTimeZoneName();
		}
		currentTimeZone = network.getDefaultTimezoneId();
	}

	public void reset() {
		currentStation = -1;
		selectedIndex = -1;
		routeResults = null;
		liveRoute = null;
	}

	public int getCurrentTimeZone() {
		return currentTimeZone;
	}

	public void setCurrentTimeZone(final int timeZone) {
		currentTimeZone = timeZone;
	}

	public String getStationCode(final int stationId) {
		return network().getStationCode(stationId);
	}

	/**
	 * The line of a node.
	 */
	public short getLineCode(final int node) {
		return network().getNodeLineId((short) node);
	}

	public Line getLine(final int line) {
		return network().lineAt(line);
	}

	public String getDirectionName(final short code) {
		return network().getDirectionName(code);
	}

	private TransitNetwork network() {
		return DataManager.getCurrentGraph();
	}

	public int getStationCount() {
		return network().getStationCount();
	}

	public String getStationName(final int stationId) {
		return network().getStationName(stationId);
	}

	/**
	 * The name of the station with the route server's code, or null when none has it.
	 */
	public String getStationNameByCode(final String code) {
		final StationData station = network().getStationByStopCode(code);
		return station == null ? null : station.name;
	}

	public String getStationLatitude(final int stationId) {
		return network().getStationLatitude(stationId);
	}

	public String getStationLongitude(final int stationId) {
		return network().getStationLongitude(stationId);
	}

	public int getStationX(final int stationId) {
		return network().getStationX(stationId);
	}

	public int getStationY(final int stationId) {
		return network().getStationY(stationId);
	}

	/**
	 * The line numbers serving the station, in ascending order.
	 */
	public short[] getLineIds(final int stationId) {
		return network().getLineIdsAtStation(stationId, false);
	}

	public int getLineCount() {
		return network().getLineCount();
	}

	public String getLineName(final int line) {
		return network().getLineName(line);
	}

	public LineInfo getLineInfo(final short line) {
		final Line data = network().lineAt(line);
		final LineInfo info = new LineInfo();
		info.name = data.name;
		info.index = line;
		info.lineId = data.id;
		info.colour = data.colour;
		info.normalText = data.darkText;
		return info;
	}
}
