package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What a status or departures screen hands to its next instance across a configuration change.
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
}
