package unnamed;

import uk.co.teldera.isubway.model.datamanager.DataManager;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.isubway.model.datamanager.StationData;
import uk.co.teldera.isubway.model.datamanager.TransitNetwork;

/**
 * The old screens' station database, read from the app's current network (DataManager's graph,
 * which each call waits for until it has loaded). Station ids and line numbers are the network's
 * indices.
 */
public class SubwayDatabase {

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
