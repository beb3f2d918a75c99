package unnamed;

import android.location.Location;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What a status, departures or station finder screen hands to its next instance across a
 * configuration change.
 */
public class RetainedState {
	public RequestState requestState;
	public TimeState timeMode;
	public String nowStatus;
	public String laterStatus;
	public String weekendStatus;
	public int groupCount;
	public ArrayList<HashMap<String, Object>> departures;
	public int departureCount;
	public int selectedStationId;
	public String[] stationNames;
	public short[] stationIds;
	public ArrayList<NearbyStation> nearbyStations;
	public ArrayList<String> searchResults;
	public ArrayAdapter<String> searchAdapter;
	public NearbyStationAdapter gpsAdapter;
	public Location lastLocation;
	public Bundle arguments;
}
