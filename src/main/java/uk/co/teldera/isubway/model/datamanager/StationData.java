/*
 * Maps a stations.dat record onto the fields the app reads. Several fields copy one source:
 * railCode equals code, shortName equals name, mapX and mapY equal x and y, and nightService
 * equals hasNightService. nameIndex is the only field that can change.
 */
package uk.co.teldera.isubway.model.datamanager;

/**
 * One record of stations.dat. The coordinates travel in the two telephone fields, and the
 * station's flags in the record's boolean fields.
 */
public class StationData {

	public final int id;
	public final short[] nodes;                                             // node indices
	public final String code;
	public final String railCode;
	public final String name;
	public final String shortName;
	public final String longName;
	public int nameIndex;                                                   // byte offset in strings.dat
	public final int x;
	public final int y;
	public final int mapX;
	public final int mapY;
	public final int zone;
	public final String latitude;
	public final String longitude;
	public final boolean enabled;
	public final boolean searchable;
	public final boolean hasStationInfo;
	public final boolean lift;
	public final boolean isOpen;
	public final boolean isRailStation;
	public final boolean stepFree;
	public final boolean nightService;
	public final boolean hasNightService;
	public final boolean hasTram;

	public StationData(short id, short[] nodes, String code, String name, short x, short y, short zone,
			boolean selectableTo, boolean isInterchange, boolean isHub, boolean atIsland, boolean enterExitOnly,
			boolean cross, boolean goldGuard, boolean noCircle, boolean noQuiet, String telephone,
			String telephoneUrl, String description, boolean isAddressResource, boolean isNullLocation)
	{
		this.id = id;
		this.nodes = nodes;
		this.code = code;
		this.railCode = code;
		this.name = name;
		this.shortName = name;
		this.longName = description;
		// -1 means no offset has been assigned yet.
		this.nameIndex = -1;
		this.x = x;
		this.y = y;
		this.mapX = x;
		this.mapY = y;
		this.zone = zone;
		this.latitude = telephone;
		this.longitude = telephoneUrl;
		// enabled, searchable, hasStationInfo and lift all come from selectableTo, so they are
		// always equal.
		this.enabled = selectableTo;
		this.searchable = selectableTo;
		this.hasStationInfo = selectableTo;
		this.lift = selectableTo;
		// Inverse of enterExitOnly.
		this.isOpen = !enterExitOnly;
		this.isRailStation = isHub;
		this.stepFree = atIsland;
		this.nightService = goldGuard;
		this.hasNightService = goldGuard;
		this.hasTram = cross;
	}
}
