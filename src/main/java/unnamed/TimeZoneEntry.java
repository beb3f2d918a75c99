package unnamed;

/**
 * A service time zone the route planner offers: its id (the network's time zone flags) and name.
 */
public class TimeZoneEntry {
	public int id;
	public String name;
}
